package com.telnovel.tesla.app

import android.content.SharedPreferences

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import kotlinx.coroutines.flow.FlowCollector

/**
 * Persists the show-weather setting and gives context-click haptics only for a real transition.
 */
private class OtherVehicleMediaCardFlowCollector(
    private val preferences: SharedPreferences,
    private val haptics: HapticFeedback,
) : FlowCollector<Boolean> {
    /**
     * A missing key reads as false, so an initial false emission is neither written nor felt.
     */
    override suspend fun emit(value: Boolean) {
        // An unchanged value is neither written nor confirmed with a haptic.
        if (value != preferences.getBoolean("show_weather", false)) {
            // `apply` updates the in-memory value at once, so the next emission compares against
            // it.
            preferences.edit().putBoolean("show_weather", value).apply()
            haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
        }
    }
}
