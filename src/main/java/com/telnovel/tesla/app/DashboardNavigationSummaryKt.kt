/*
 * Builds the titled readouts for active navigation. It returns an empty list unless navigation is
 * flagged active, some guidance source is running (demo presentation, a navigation session,
 * vehicle navigation or Baidu map guidance) and the preferred navigation snapshot is active.
 * Readouts are added in a fixed order: remaining time, remaining distance, arrival time and
 * arrival battery. Each one is added only when its value exists. DashboardNavigationReadout holds
 * one title and value pair.
 */
@file:JvmName("DashboardNavigationSummaryKt")

package com.telnovel.tesla.app

import com.telnovel.tesla.model.NavigationSnapshot
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot
import java.time.ZoneId
import java.time.format.DateTimeFormatter

fun dashboardNavigationReadouts(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
): List<DashboardNavigationReadout> {
    val guidanceActive = snapshot.presentationSource == PresentationSource.DEMO ||
        snapshot.navigationSession.active || snapshot.vehicleNavigation.active ||
        snapshot.navigationMap?.baiduGuidanceActive == true
    if (!snapshot.navigationActive || !guidanceActive) return emptyList()
    val navigation = snapshot.preferredNavigation.takeIf(NavigationSnapshot::active) ?: return emptyList()
    return buildList {
        // Negative, NaN or infinite seconds are dropped. Minutes round up, so 61 s gives 2
        // minutes. 150 minutes gives 2 hours 30 minutes, and 120 gives the hour part alone.
        navigation.remainingSeconds?.takeIf(Double::isFinite)?.takeIf { it >= 0 }?.let { seconds ->
            val minutes = kotlin.math.ceil(seconds / 60.0).toInt()
            val text = if (minutes < 60) "$minutes\u5206\u949f"
            else {
                val remainder = minutes % 60
                if (remainder == 0) "${minutes / 60}\u5c0f\u65f6" else "${minutes / 60}\u5c0f\u65f6${remainder}\u5206"
            }
            add(DashboardNavigationReadout("\u5269\u4f59\u65f6\u95f4", text))
        }
        // The unit-aware text comes from dualDialRemainingDistanceText, and a null result adds no
        // readout.
        navigation.remainingMeters?.let { meters ->
            dualDialRemainingDistanceText(meters, speedUnit)?.let {
                add(DashboardNavigationReadout("\u5269\u4f59\u8ddd\u79bb", it))
            }
        }
        navigation.arrivalAt?.let {
            add(DashboardNavigationReadout(
                "\u5230\u8fbe\u65f6\u95f4",
                DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(it),
            ))
        }
        // Shown only when the vehicle battery display is enabled, and values are capped, so 104
        // shows as 100%.
        if (snapshot.vehicleBatteryDisplayEnabled) navigation.arrivalBatteryPercent?.let {
            add(DashboardNavigationReadout("\u5230\u8fbe\u7535\u91cf", "${it.coerceAtMost(100)}%"))
        }
    }
}

data class DashboardNavigationReadout(val title: String, val value: String)

internal data class DashboardNavigationPrompt(
    val title: String,
    val subtitle: String,
    val enabled: Boolean,
    val waitingForFreshGps: Boolean,
)
