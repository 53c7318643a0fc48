/*
 * Reads typed settings out of an AppConfigSnapshot: it extracts a URL's host, parses the leading
 * number of a string for AppConfigSnapshot.double, and decides membership purchase, the
 * authorization trial and web package URLs. The trial switch depends on the snapshot's source, but
 * the trial length does not.
 */
package com.telnovel.tesla.app

import java.net.URI
import kotlin.math.roundToInt

private const val BundledAppConfigAssetName = "config.json"
private const val AppConfigPreferencesName = "maodou_app_config"
private const val LegacyAppConfigCacheKey = "app_config"
private const val ProductionRefreshIntervalMilliseconds = 15L * 60L * 1_000L
internal const val AndroidBaiduMapCredentialKey = "baidu_map_android_ak"

internal fun configurationHost(url: String): String =
    runCatching { URI(url).host.orEmpty() }
        .getOrDefault("")
        .ifBlank { "unknown" }

private val IosNumberPrefix = Regex("^[\\s]*[+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][+-]?\\d+)?")

// Parses only the leading numeric prefix; a zero result from text other than "0"/"0.0" falls back to the default.
internal fun parseIosConfigDouble(value: String, defaultValue: Double): Double {
    // For example "3px" gives 3.0, while "abc" has no numeric prefix and gives the default.
    val prefix = IosNumberPrefix.find(value)?.value?.trim()?.let { it.toDoubleOrNull() }
    val result = prefix ?: 0.0
    return if (result == 0.0 && value != "0" && value != "0.0") defaultValue else result
}

internal fun AppConfigSnapshot.membershipPurchaseEnabled(): Boolean =
    boolean("android_membership_purchase_enabled", true)

internal fun AppConfigSnapshot.authorizationTrialEnabled(): Boolean {
    // Any source other than REMOTE turns the trial off; a REMOTE snapshot with no trial object
    // turns it on.
    if (source != AppConfigSource.REMOTE) return false
    val trial = objectValue("authorization_membership_trial") ?: return true
    // Only a Boolean false turns it off, so the string "false" or the number 0 leave the trial on.
    return trial["enabled"] != false
}

internal fun AppConfigSnapshot.authorizationTrialMinutes(): Int {
    val trial = objectValue("authorization_membership_trial").orEmpty()
    // Minutes may be a number or a numeric string; 90.4 rounds to 90, 0.3 rounds to 0 and is
    // raised to 1, and the cap is 365 × 1_440.
    val minutes = (trial["duration_minutes"] as? Number)?.toDouble()
        ?: (trial["duration_minutes"] as? String)?.toDoubleOrNull()
    if (minutes != null && minutes.isFinite() && minutes > 0.0) {
        return minutes.roundToInt().coerceIn(1, 525_600)
    }
    // Days are used only when minutes are absent or not positive; 2.9 truncates to 2, values below
    // 1 give 3, and 400 is capped at 365.
    val days = ((trial["duration_days"] as? Number)?.toInt()
        ?: (trial["duration_days"] as? String)?.toIntOrNull())
        ?.takeIf { it > 0 }
        ?.coerceAtMost(365)
        ?: 3
    return days * 1_440
}

/**
 * The id must equal packageId exactly, so a numeric id never matches; a blank or missing URL gives
 * null.
 */
internal fun AppConfigSnapshot.webPackageUrl(packageId: String): String? =
    objectList("webs")
        .firstOrNull { item -> item["id"] == packageId }
        ?.get("url")
        ?.toString()
        ?.trim()
        ?.takeIf { item -> item.isNotBlank() }
