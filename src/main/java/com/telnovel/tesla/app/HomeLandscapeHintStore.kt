/*
 * Keeps the landscape hint presentation count, clamped to 0..5, in private shared preferences or,
 * without a context, in memory.
 */
package com.telnovel.tesla.app

import android.content.Context

class HomeLandscapeHintStore(context: Context?) {
    private val preferences = context?.applicationContext?.getSharedPreferences(
        "maodou_home_driving_hints",
        Context.MODE_PRIVATE,
    )

    // Used when there are no preferences to persist to.
    private var previewPresentationCount = 0

    fun readPresentationCount(): Int =
        (preferences?.getInt(PresentationCountKey, 0) ?: previewPresentationCount)
            .coerceIn(0, 5)

    fun recordPresentation(): Int {
        // Capped at 5, so once five presentations are stored each call returns 5 again; apply
        // writes asynchronously.
        val next = (readPresentationCount() + 1)
            .coerceAtMost(5)
        preferences?.edit()?.putInt(PresentationCountKey, next)?.apply()
        // Also set when persisting, though reads then come from preferences.
        previewPresentationCount = next
        return next
    }

    private companion object {
        const val PresentationCountKey = "landscape_connected_hint_presentation_count_v1"
    }
}
