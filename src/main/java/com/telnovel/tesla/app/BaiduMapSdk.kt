/*
 * Starts the Baidu map SDK once per process with a trimmed key, but only after the current legal
 * policy has been accepted. It reports whether maps can be used with the given key.
 */
package com.telnovel.tesla.app

import android.content.Context
import com.baidu.mapapi.SDKInitializer

object BaiduMapSdk {
    private var initializedKey: String? = null

    /**
     * This is synchronized so that two callers cannot both run initialization.
     */
    @Synchronized
    fun isReady(context: Context, remoteKey: String): Boolean {
        val key = remoteKey.trim()
        if (key.isEmpty()) return false
        if (!AndroidLegalConsentStore(context).hasAcceptedCurrentPolicy()) return false
        // The SDK can only be initialized once; later calls just compare keys
        initializedKey?.let { return it == key }
        return runCatching {
            val applicationContext = context.applicationContext
            SDKInitializer.setAgreePrivacy(applicationContext, true)
            SDKInitializer.setApiKey(key)
            SDKInitializer.initialize(applicationContext)
            initializedKey = key
            // If initialization throws, initializedKey stays null and a later call tries again.
            true
        }.getOrDefault(false)
    }
}
