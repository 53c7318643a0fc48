/*
 * Pins the baidu_map_android_ak entry to the first non-blank trimmed string seen, cached per
 * instance under a lock, so later snapshots reuse it.
 */
package com.telnovel.tesla.app

internal class LaunchBaiduMapCredential {
    private var key: String? = null

    @Synchronized
    fun applyTo(snapshot: AppConfigSnapshot): AppConfigSnapshot {
        val configured = snapshot.value("baidu_map_android_ak")
        val cachedKey = key ?: (configured as? String)
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.also { key = it }
        if (cachedKey != null) {
            return snapshot.copy(values = snapshot.values + ("baidu_map_android_ak" to cachedKey))
        }
        // With no key cached, a non-string or null value is removed, while a blank string is left
        // unchanged.
        if (configured !is String && snapshot.values.containsKey("baidu_map_android_ak")) {
            return snapshot.copy(values = snapshot.values - "baidu_map_android_ak")
        }
        return snapshot
    }
}
