/*
 * Hands out one cached profile directory per API environment, each stored under one key in a
 * shared private preferences file, and resolves the active slot and storage scope through it.
 */
package com.telnovel.tesla.app

import android.content.Context

internal object TeslaAuthorizationProfiles {
    private val directories = mutableMapOf<String, TeslaAuthorizationProfileDirectory>()

    @Synchronized
    fun directory(context: Context): TeslaAuthorizationProfileDirectory {
        val appContext = context.applicationContext
        val environment = ApiServerSelection.environmentName(appContext)
        // The cache is keyed by environment name, so switching servers gives a separate directory
        // and stored value; synchronization keeps concurrent callers from building two for the
        // same environment.
        return directories.getOrPut(environment) {
            val preferences = appContext.getSharedPreferences("maodou_tesla_authorization_profiles", Context.MODE_PRIVATE)
            TeslaAuthorizationProfileDirectory(
                object : TeslaProfilePreferences {
                    override fun read(): String? = preferences.getString(environment, null)
                    override fun write(value: String?) {
                        // Writes are committed synchronously, a false result throws
                        // IllegalStateException, and passing null removes the key.
                        check(preferences.edit().putString(environment, value).commit()) {
                            "tesla_profile_save_failed"
                        }
                    }
                },
            )
        }
    }

    fun activeSlot(context: Context): String =
        directory(context).activeSlot(PhoneAccountRuntime.current(context).sessionUserId())

    fun storageScope(context: Context, slot: String): String? =
        directory(context).storageScope(slot)
}
