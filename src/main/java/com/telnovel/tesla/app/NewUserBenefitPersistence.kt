/*
 * Keeps new-user benefit progress flags in the shared app settings preferences, recording the
 * first launch and authorization completion.
 */
package com.telnovel.tesla.app

import android.content.Context

class NewUserBenefitPersistence(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "maodou_android_settings",
        Context.MODE_PRIVATE,
    )

    /** Returns whether a previous app launch was already recorded. */
    fun recordAppOpening(): Boolean {
        // Returns the value read before writing, so the first launch gets false and every later
        // launch gets true.
        val previouslyOpened = preferences.getBoolean(AppOpenedKey, false)
        if (!previouslyOpened) {
            // apply writes to disk asynchronously, but the in-memory preferences hold true at once
            // for later reads.
            preferences.edit().putBoolean(AppOpenedKey, true).apply()
        }
        return previouslyOpened
    }

    fun hasCompletedAuthorization(): Boolean =
        preferences.getBoolean(AuthorizationCompletedKey, false)

    /** Marks authorization as completed and clears the pending flag. */
    fun markAuthorizationCompleted() {
        // The completion flag and the removal of the pending key go in one edit, so they are
        // applied together.
        preferences.edit()
            .putBoolean(AuthorizationCompletedKey, true)
            .remove("new_user_benefit_authorization_pending")
            .apply()
    }

    private companion object {
        const val AppOpenedKey = "new_user_benefit_app_previously_opened"
        const val AuthorizationCompletedKey = "new_user_benefit_authorization_completed"
    }
}
