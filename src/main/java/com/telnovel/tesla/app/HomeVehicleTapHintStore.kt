/*
 * Tracks whether the vehicle tap hint has been seen, keeping an in-memory flag backed by private
 * shared preferences so the answer survives restarts.
 */
package com.telnovel.tesla.app

import android.content.Context

internal class HomeVehicleTapHintStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "maodou_home_driving_hints",
        Context.MODE_PRIVATE
    )
    private var seen = preferences.getBoolean(SeenKey, false)

    /**
     * Rereads preferences while the cached flag is false, so another instance's write is still
     * seen.
     */
    fun hasSeen(): Boolean = seen || preferences.getBoolean(SeenKey, false)

    fun recordSeen() {
        if (seen) return
        // Skips the write when storage already holds true.
        if (!hasSeen()) {
            preferences.edit()
                .putBoolean(SeenKey, true)
                .apply()
        }
        seen = true
    }

    private companion object {
        const val SeenKey = "vehicle_tap_hint_seen_v1"
    }
}
