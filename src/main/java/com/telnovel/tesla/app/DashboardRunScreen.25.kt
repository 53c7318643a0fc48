/*
 * Works out which kinds of live data a dashboard theme needs, tracks the system battery saver
 * state for Compose, and converts speeds and ranges between kilometres and miles.
 * dashboardRequirements turns a theme id and the user's screen-info toggles into a set of data
 * requirements. dashboardRuntimeRequirements builds on that set, always adding signals and adding
 * navigation while phone navigation is active. The composable helpers keep their state in
 * remembered objects keyed on the application context. The preview feeds a fixed demo snapshot
 * into the run content.
 */
package com.telnovel.tesla.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.telnovel.tesla.data.PreviewThemeDataRepository
import com.telnovel.tesla.model.BuiltInDashboardThemes
import com.telnovel.tesla.model.MediaSnapshot
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.ScreenInfoPreferences
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataRequirement.CLOCK
import com.telnovel.tesla.model.ThemeDataRequirement.CURRENT_TRIP
import com.telnovel.tesla.model.ThemeDataRequirement.LOCATION
import com.telnovel.tesla.model.ThemeDataRequirement.MEDIA
import com.telnovel.tesla.model.ThemeDataRequirement.NAVIGATION
import com.telnovel.tesla.model.ThemeDataRequirement.SIGNALS
import com.telnovel.tesla.model.ThemeDataRequirement.SPEED
import com.telnovel.tesla.model.ThemeDataRequirement.VEHICLE
import com.telnovel.tesla.model.ThemeDataRequirement.WEATHER
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.time.Instant
import kotlin.math.roundToInt

/**
 * Known ids map to fixed or toggle-driven sets. A null or unknown id falls to the else branch,
 * which takes every requirement except LOCATION_LOCALITY and PHONE_BATTERY.
 */
fun dashboardRequirements(themeId: String?, screenInfo: ScreenInfoPreferences): Set<ThemeDataRequirement> {
    val requirements = mutableSetOf<ThemeDataRequirement>()
    when (themeId) {
        "simple" -> {
            requirements += SPEED
            requirements += SIGNALS
            requirements += WEATHER
            // One vehicle feed serves all three toggles. For example, battery off, range
            // achievement off and gear on still adds VEHICLE, and all three off leaves it out.
            if (screenInfo.battery || screenInfo.rangeAchievement || screenInfo.gear) {
                requirements += VEHICLE
            }
            if (screenInfo.clock) {
                requirements += CLOCK
            }
            if (screenInfo.altitude) {
                requirements += LOCATION
            }
        }
        "red-ring-dashboard" -> requirements += redRingDashboardRequirements
        "blue-orbit-dashboard" -> requirements += blueOrbitDashboardRequirements
        "golden-dunes" -> requirements += goldenDunesDashboardRequirements
        "ivory-scale" -> requirements += ivoryScaleDashboardRequirements
        "ravine" -> requirements += ravineDashboardRequirements
        "dual-dial-dashboard" -> requirements += setOf(SPEED, VEHICLE, CURRENT_TRIP, LOCATION, NAVIGATION)
        "lunar-rover" -> requirements += setOf(SPEED, VEHICLE, LOCATION, NAVIGATION)
        "navigation-dashboard" -> {
            requirements += setOf(SPEED, LOCATION, VEHICLE, NAVIGATION, SIGNALS)
            // The music card is the only optional extra for this theme. With it off, no media data
            // is requested.
            if (screenInfo.musicCard) {
                requirements += MEDIA
            }
        }
        "neon-horizon" -> requirements += neonHorizonRequirements
        "neon-terrain" -> requirements += neonTerrainRequirements
        "lightspeed" -> requirements += lightspeedDashboardRequirements
        "music-dual-dial-dashboard" -> requirements += musicDualDialDashboardRequirements
        "native-music" -> requirements += nativeMusicDashboardRequirements
        else -> requirements += ThemeDataRequirement.entries - ThemeDataRequirement.LOCATION_LOCALITY - ThemeDataRequirement.PHONE_BATTERY
    }
    // Because the result is a set, a requirement added twice appears only once.
    return requirements
}

fun dashboardRuntimeRequirements(
    themeId: String?,
    screenInfo: ScreenInfoPreferences,
    phoneNavigationActive: Boolean = false
): Set<ThemeDataRequirement> = buildSet {
    // The theme's own set is the base, so every theme-specific rule above still applies at
    // runtime.
    addAll(dashboardRequirements(themeId, screenInfo))
    // SIGNALS is added for every theme, even ones whose base set lacks it. For example,
    // "lunar-rover" becomes SPEED, VEHICLE, LOCATION, NAVIGATION, SIGNALS.
    add(ThemeDataRequirement.SIGNALS)
    if (phoneNavigationActive) add(ThemeDataRequirement.NAVIGATION)
}

@Composable
private fun rememberDashboardPowerSaveMode(): Boolean {
    val context = LocalContext.current.applicationContext
    val powerManager = remember(context) { context.getSystemService(PowerManager::class.java) }
    // The initial value is read right away, so the first frame is correct before any broadcast
    // arrives. A missing PowerManager counts as saver off.
    val active = remember(powerManager) { mutableStateOf(powerManager?.isPowerSaveMode == true) }
    DisposableEffect(context, powerManager) {
        // Without a manager there is nothing to watch, so no receiver is registered and disposal
        // does nothing.
        if (powerManager == null) return@DisposableEffect onDispose { }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The current mode is re-read from the manager on each broadcast, so the state
                // always matches the system value.
                active.value = powerManager.isPowerSaveMode
            }
        }
        // The ContextCompat call chooses the right registration form for the API level. The
        // power-save broadcast comes from the system, so it still arrives with the not-exported
        // flag.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Unregistering when the effect leaves or its keys change stops the receiver from
        // outliving the composition.
        onDispose { context.unregisterReceiver(receiver) }
    }
    return active.value
}

/**
 * Follows the baseContext chain until it reaches an Activity. It returns null when the chain ends
 * in a context that is neither an Activity nor a ContextWrapper.
 */
private tailrec fun Context.findDashboardActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findDashboardActivity()
    else -> null
}

fun convertSpeed(kilometersPerHour: Double, speedUnit: SpeedUnitPreference): Double = when (speedUnit) {
    SpeedUnitPreference.KILOMETERS_PER_HOUR -> kilometersPerHour
    // Multiplies by the km-to-mile factor, so 100 km/h becomes about 62.14 mph.
    SpeedUnitPreference.MILES_PER_HOUR -> kilometersPerHour * 0.6213711922
}

private fun speedUnitLabel(speedUnit: SpeedUnitPreference): String = when (speedUnit) {
    SpeedUnitPreference.KILOMETERS_PER_HOUR -> "km/h"
    SpeedUnitPreference.MILES_PER_HOUR -> "mph"
}

private fun formatVehicleRange(kilometers: Double, unit: SpeedUnitPreference): String = when (unit) {
    SpeedUnitPreference.KILOMETERS_PER_HOUR -> "${kilometers.roundToInt()} km"
    // For example, 386 km × 0.6213711922 ≈ 239.85, which is shown as "240 mi". roundToInt throws
    // on NaN input.
    SpeedUnitPreference.MILES_PER_HOUR -> "${(kilometers * 0.6213711922).roundToInt()} mi"
}

@Composable
private fun DashboardRunPreview() {
    // remember keeps the demo snapshot the same across recompositions. Its fixed instants keep the
    // displayed time steady.
    val snapshot = remember {
        PreviewThemeDataRepository().themeData.value.copy(
            source = PresentationSource.DEMO,
            vehicleConnected = true,
            phoneConnected = true,
            batteryPercent = 78,
            rangeKilometers = 386.0,
            gear = "D",
            media = MediaSnapshot("告白气球", "周杰伦", isPlaying = true),
            updatedAt = Instant.parse("2026-09-22T06:28:00Z"),
            capturedAt = Instant.parse("2026-09-22T06:28:00Z")
        )
    }
    MaodouTheme {
        // The READY phase with every screen-info toggle on shows the navigation dashboard with all
        // optional cards. Only the first built-in theme is passed in the themes list.
        DashboardRunContent(
            state = DashboardRunUiState(
                phase = DashboardRunPhase.READY,
                themeId = "navigation-dashboard",
                themes = listOf(BuiltInDashboardThemes.all.first()),
                themeData = snapshot,
                speedUnit = SpeedUnitPreference.KILOMETERS_PER_HOUR,
                screenInfo = ScreenInfoPreferences(
                    true,
                    true,
                    true,
                    true,
                    true,
                    true,
                    true,
                    listOf("altitude", "battery", "gear", "clock", "range_achievement")
                )
            ),
            onAction = {}
        )
    }
}
