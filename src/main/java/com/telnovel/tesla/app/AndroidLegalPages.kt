package com.telnovel.tesla.app

import java.net.URI
import java.util.Locale

internal object AndroidLegalPages {
    const val PolicyVersion = "android-2026-11-12"
    const val Terms = "https://legal.example/static/android/terms.html"
    const val Privacy = "https://legal.example/static/android/privacy.html"
    const val Membership = "https://legal.example/static/android/membership.html"
    const val Acknowledgements = "https://legal.example/static/android/acknowledgements.html"

    fun resolve(config: AppConfigSnapshot, document: String, fallback: String = ""): String {
        // An unknown document name throws IllegalStateException through error.
        val defaultValue = when (document) {
            "terms" -> Terms
            "privacy" -> Privacy
            "membership" -> Membership
            "acknowledgements" -> Acknowledgements
            else -> error("Unknown legal document: $document")
        }
        // Example: for "privacy" with a non-String config value and an empty fallback, both
        // candidates become null and Privacy is returned.
        return safeUrl(config.value("android_${document}_url") as? String)
            ?: safeUrl(fallback)
            ?: defaultValue
    }

    // Accepts only https URLs with a host and no user info that do not point at other platforms' legal pages.
    private fun safeUrl(value: String?): String? = runCatching {
        val trimmed = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // A malformed URI throws, and runCatching turns that into null.
        val uri = URI(trimmed)
        // Normalizing collapses dot segments, so "/a/../static/ios/x" still matches the ios
        // prefix.
        val path = uri.normalize().path.orEmpty().lowercase(Locale.ROOT)
        val unsupported = path.startsWith("/static/harmonyos/") ||
            path.startsWith("/static/ios/") ||
            path.matches(Regex("""^/static/(terms|privacy|membership|acknowledgements)\.html/?$"""))
        if (!"https".equals(uri.scheme, ignoreCase = true) ||
            uri.host.isNullOrBlank() ||
            uri.rawUserInfo != null ||
            unsupported
        ) {
            return null
        }
        trimmed
    }.getOrNull()
}
