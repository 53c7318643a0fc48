/*
 * Reads the night map style entry from remote config into a descriptor. It returns null whenever a
 * field is missing, has the wrong type or fails validation.
 */
package com.telnovel.tesla.app

import java.net.URI

data class BaiduMapStyleDescriptor(
    val url: String,
    val sha256: String,
    val bytes: Long
) {
    companion object {
        internal fun fromConfig(config: AppConfigSnapshot): BaiduMapStyleDescriptor? {
            val value = config.objectValue("dashboard_map_night_style") ?: return null
            val hash = value["sha256"] as? String ?: return null
            val size = value["bytes"] as? Number ?: return null
            // Any Number is accepted and truncated, so 2048.9 becomes 2048.
            val byteCount = size.toLong()
            val styleUrl = value["url"] as? String ?: return null
            val uri = runCatching { URI(styleUrl) }.getOrNull() ?: return null
            // Accept only a valid hash, a bounded size and a plain https URL
            if (!hash.matches(StyleSHA) || byteCount !in 1024L..8_388_608L) return null
            // URLs with user info or a fragment are rejected, and so is any scheme other than
            // https.
            if (
                uri.scheme != "https" ||
                uri.host.isNullOrBlank() ||
                uri.rawUserInfo != null ||
                uri.rawFragment != null
            ) {
                return null
            }
            // The original URL string is stored, not the parsed URI.
            return BaiduMapStyleDescriptor(styleUrl, hash, byteCount)
        }
    }
}
