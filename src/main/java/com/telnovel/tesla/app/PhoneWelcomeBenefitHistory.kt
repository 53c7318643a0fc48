/*
 * Records in a private preferences file whether the phone welcome benefit is done, keyed by the
 * core base URL.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.content.SharedPreferences

class PhoneWelcomeBenefitHistory(
    context: Context,
    private val coreBaseUrl: String
) {
    private val preferences: SharedPreferences = context.getSharedPreferences(
        "phone-welcome-benefit",
        Context.MODE_PRIVATE
    )

    val completed: Boolean
        get() = preferences.getBoolean(coreBaseUrl, false)

    fun complete() {
        // Skips the write when the flag is already true; apply saves asynchronously.
        if (!completed) {
            preferences.edit().putBoolean(coreBaseUrl, true).apply()
        }
    }
}
