/*
 * Keeps a boolean flag in Compose state that is seeded once from SharedPreferences, and offers a
 * click handler that flips it, saves it and gives haptic feedback. State and storage agree only
 * while every change goes through that handler. The placeholder composable shows the theme name on
 * a black full-screen box.
 */
package com.telnovel.tesla.app

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.DashboardTheme
import com.telnovel.tesla.ui.components.MaodouText

// Helpers for the battery-percent toggle in the vehicle info panel and the
// placeholder screen shown when a theme's renderer is not yet available.

private const val PrefBatteryPercent = "vehicle_info_battery_percent"

private fun readBatteryPercent(state: MutableState<Boolean>): Boolean = state.value

private fun writeBatteryPercent(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * A missing key yields false, and preferences are read only here, so later writes made elsewhere
 * never reach this state.
 */
private fun createBatteryPercentState(preferences: SharedPreferences): MutableState<Boolean> =
    mutableStateOf(preferences.getBoolean(PrefBatteryPercent, false))

private fun SemanticsPropertyReceiver.onBatteryPercentSemantics() = Unit

private fun onBatteryPercentClick(
    preferences: SharedPreferences,
    hapticFeedback: HapticFeedback,
    state: MutableState<Boolean>,
) {
    // The flip must come before the save so that the next line reads the new value: true flips to
    // false and false is stored.
    writeBatteryPercent(state, !readBatteryPercent(state))
    // apply() commits the edit asynchronously, so the click handler does not wait on disk.
    preferences.edit().putBoolean(PrefBatteryPercent, readBatteryPercent(state)).apply()
    hapticFeedback.performHapticFeedback(HapticFeedbackType.ContextClick)
}

@Composable
private fun UnsupportedRendererState(theme: DashboardTheme) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // The two text lines sit centered as a group with 8dp between them.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MaodouText(
                theme.displayName,
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // At 0.62 alpha the notice reads as secondary to the full-white theme name above it.
            MaodouText(
                "该主题的 Android 渲染器尚未完成",
                color = Color.White.copy(alpha = 0.62f),
                fontSize = 14.sp,
            )
        }
    }
}
