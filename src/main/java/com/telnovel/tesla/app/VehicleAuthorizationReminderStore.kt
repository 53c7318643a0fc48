/*
 * Persists one "reminder shown" flag in app-private shared preferences, so it survives app
 * restarts.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.content.SharedPreferences

/** Remembers whether the authorization permissions reminder has already been shown. */
internal class VehicleAuthorizationReminderStore(context: Context) {
    /**
     * Using the application context keeps this store from holding a shorter-lived context.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        "maodou_vehicle_authorization_reminder_v1",
        Context.MODE_PRIVATE
    )

    /**
     * Reports false until markShown has written the flag.
     */
    fun hasShown(): Boolean = preferences.getBoolean(ReminderShownKey, false)

    /**
     * Writes only once; apply() saves in the background but updates the in-memory value at once,
     * so hasShown() is true right after.
     */
    fun markShown() {
        if (!hasShown()) {
            preferences.edit().putBoolean(ReminderShownKey, true).apply()
        }
    }

    private companion object {
        const val ReminderShownKey = "TFKTeslaAuthorizationPermissionsReminderShown"
    }
}
