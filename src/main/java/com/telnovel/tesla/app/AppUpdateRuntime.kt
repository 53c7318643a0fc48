package com.telnovel.tesla.app

import com.telnovel.tesla.network.AppConfigJsonCodec
import com.telnovel.tesla.network.JsonDecodeResult
import java.net.URI

/**
 * Needs a host, no user info and at most 2,048 characters; "market" links pass only when store is
 * true. Parse errors give false.
 */
fun allowedUpdateURL(value: String, store: Boolean = false): Boolean = runCatching {
    val uri = URI(value)
    value.length <= 2_048 && uri.userInfo == null && !uri.host.isNullOrBlank() &&
        (uri.scheme == "https" || store && uri.scheme == "market")
}.getOrDefault(false)

fun decodeAppUpdate(json: String): AppUpdateDecision? {
    val root = (AppConfigJsonCodec.decode(json) as? JsonDecodeResult.Success)?.value
        ?: return null
    // ok must be exactly true; mode "none" means no update is offered.
    if (root["ok"] != true || root["mode"] == "none") return null
    val mode = root["mode"] as? String ?: return null
    val title = root["title"] as? String ?: return null
    val subtitle = root["subtitle"] as? String ?: return null
    val method = root["update_method"] as? String ?: return null
    val url = root["update_url"] as? String ?: return null
    if (mode !in setOf("force", "optional") || title.isBlank() || title.length > 100 ||
        subtitle.isBlank() || subtitle.length > 2_000 || method !in setOf("store", "apk") ||
        !allowedUpdateURL(url, method == "store")
    ) return null
    // The return inside let exits decodeAppUpdate, so a present but invalid apk object rejects the
    // whole decision.
    val apk = (root["apk"] as? Map<*, *>)?.let {
        val apkURL = it["url"] as? String ?: return null
        val sha = it["sha256"] as? String ?: return null
        val bytes = (it["bytes"] as? Number)?.toLong() ?: return null
        val versionCode = (it["version_code"] as? Number)?.toLong() ?: return null
        val packageName = it["package_name"] as? String ?: return null
        if (!allowedUpdateURL(apkURL) || !Regex("[a-f0-9]{64}").matches(sha) ||
            bytes !in 1L..1_073_741_824L || versionCode !in 1L..2_100_000_000L ||
            packageName != "com.telnovel.tesla"
        ) return null
        UpdateAPK(apkURL, sha, bytes, versionCode, packageName)
    }
    // The "apk" method requires an apk object; "store" may omit it.
    if (method == "apk" && apk == null) return null
    val storePackage = root["store_package"] as? String
    // Must be dotted, e.g. "com.example.app"; a single segment is rejected.
    if (storePackage != null && !Regex("""[a-zA-Z][\w]*(?:\.[\w]+)+""").matches(storePackage)) return null
    return AppUpdateDecision(mode, title, subtitle, method, url, apk, storePackage)
}
