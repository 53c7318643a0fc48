package com.telnovel.tesla.app

import com.telnovel.tesla.R
import com.telnovel.tesla.model.DashboardNavigationPhase
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot
import java.util.Locale
import kotlin.math.abs

internal fun musicDualDialNavigationPresentation(
    snapshot: ThemeDataSnapshot,
    routeRemainingMeters: Double?,
    previewEnabled: Boolean,
    speedUnit: SpeedUnitPreference
): MusicDualDialNavigationPresentation {
    // Preview ignores the snapshot and always shows a fixed right turn 300 m ahead.
    if (previewEnabled) {
        val maneuverDistanceText = musicDualDialManeuverDistanceText(300.0, speedUnit)
        return MusicDualDialNavigationPresentation(
            symbol = MusicDualDialNavigationSymbol.PROJECT_ASSET,
            fallbackVectorRes = R.drawable.navigation_maneuver_turn_right,
            distanceText = maneuverDistanceText,
            descriptionText = "导航指引 右转 $maneuverDistanceText"
        )
    }
    // A maneuver without artwork, or with a NaN, infinite or negative distance, is treated as
    // absent.
    val activeMapManeuver = snapshot.mapManeuver?.takeIf {
        it.artwork != null && it.remainingMeters.isFinite() && it.remainingMeters >= 0
    }
    val routeDistanceReady = routeRemainingMeters?.isFinite() == true && routeRemainingMeters >= 0
    val navigationWaitingForFreshGps = snapshot.navigationWaitingForFreshGps
    // A missing navigation map counts as following the route.
    val routePhaseReady = snapshot.navigationMap?.let { it.phase == DashboardNavigationPhase.FOLLOWING } ?: true
    // The gear readout takes precedence over route distance, but only while following with fresh
    // GPS and no usable maneuver.
    if (snapshot.navigationActive && !navigationWaitingForFreshGps && routePhaseReady && activeMapManeuver == null) {
        // Gears outside P/R/N/D count as missing: the center falls back to "P" and the last flag
        // is false.
        val gear = snapshot.gear?.uppercase()?.takeIf { it in setOf("P", "R", "N", "D") }
        return MusicDualDialNavigationPresentation(
            symbol = MusicDualDialNavigationSymbol.GEAR,
            fallbackVectorRes = null,
            distanceText = "档位",
            descriptionText = "档位 ${gear ?: "暂无数据"}",
            centerText = gear ?: "P",
            gear != null
        )
    }
    if (activeMapManeuver != null) {
        val maneuverIcon = navigationManeuverFallbackResource(activeMapManeuver.artwork)
        val maneuverDistanceText = musicDualDialManeuverDistanceText(activeMapManeuver.remainingMeters, speedUnit)
        return MusicDualDialNavigationPresentation(
            symbol = MusicDualDialNavigationSymbol.PROJECT_ASSET,
            fallbackVectorRes = maneuverIcon,
            distanceText = maneuverDistanceText,
            descriptionText = "导航指引 ${activeMapManeuver.instruction} $maneuverDistanceText".trim(),
            manemapArtwork = activeMapManeuver.artwork
        )
    }
    val remainingText = if (routeDistanceReady) {
        // The zero fallback is never used, because routeDistanceReady already implies a non-null
        // value.
        musicDualDialRemainingDistanceText((routeRemainingMeters ?: 0.0) / 1000.0, speedUnit)
    } else if (navigationWaitingForFreshGps) {
        "请行驶到出口"
    } else if (snapshot.vehicleGearDisplayEnabled) {
        "请在车机导航"
    } else {
        "请设置导航"
    }
    return MusicDualDialNavigationPresentation(
        symbol = when {
            // Waiting is checked before route distance here, the reverse of the text order, so a
            // ready distance can show with the preparing symbol.
            navigationWaitingForFreshGps -> MusicDualDialNavigationSymbol.PREPARING_PAPERPLANE_CIRCLE_VECTOR
            routeDistanceReady -> MusicDualDialNavigationSymbol.ROUTE_VECTOR
            else -> MusicDualDialNavigationSymbol.PROMPT_PAPERPLANE_VECTOR
        },
        fallbackVectorRes = when {
            navigationWaitingForFreshGps -> R.drawable.dashboard_navigation_preparing_vector
            routeDistanceReady -> R.drawable.blue_orbit_distance_vector
            else -> R.drawable.navigation_prompt_paperplane_vector
        },
        distanceText = remainingText,
        descriptionText = if (routeDistanceReady) {
            "导航指引 当前路线，$remainingText"
        } else {
            "导航指引 $remainingText"
        }
    )
}

internal fun musicDualDialPreviewPowerKilowatts(
    speedKilometersPerHour: Double?,
    accelerationMetersPerSecondSquared: Double?
): Double {
    // With no inputs at all, preview shows a fixed 3 kW.
    if (speedKilometersPerHour == null && accelerationMetersPerSecondSquared == null) {
        return 3.0
    }
    val speed = speedKilometersPerHour?.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
    val acceleration = accelerationMetersPerSecondSquared?.takeIf { it.isFinite() } ?: 0.0
    return when {
        // Braking past -0.2 m/s² gives negative power at 18 kW per m/s², e.g. -2 → -36, floored at
        // -100. Otherwise 0.6 per km/h, e.g. 100 → 60, capped at 300.
        acceleration < -0.2 -> -(abs(acceleration) * 18.0).coerceAtMost(100.0)
        else -> (speed * 0.6).coerceAtMost(300.0)
    }
}

internal fun musicDualDialTripDistanceText(
    kilometers: Double,
    speedUnit: SpeedUnitPreference
): String {
    val convertedDistance = musicDualDialConvertDistance(kilometers, speedUnit)
    // Locale.ROOT keeps a dot decimal, e.g. 9.46 → "9.5km" and 12.3 → "12km".
    val formatPattern = if (convertedDistance < 10.0) "%.1f%s" else "%.0f%s"
    return formatPattern.format(
        Locale.ROOT,
        convertedDistance,
        musicDualDialDistanceUnit(speedUnit)
    )
}

internal fun musicDualDialRemainingDistanceText(
    kilometers: Double,
    speedUnit: SpeedUnitPreference
): String {
    val convertedDistance = musicDualDialConvertDistance(kilometers, speedUnit)
    val metricUnit = speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR
    val switchThreshold = if (metricUnit) 1_000.0 else 5_280.0
    // Rounds to metres or feet (5280 per mile), so 0.9996 km becomes 1000 and switches to "1 km",
    // while 0.5 km stays "500 m".
    val switchPointUnits = kotlin.math.round(convertedDistance * switchThreshold)
    return if (switchPointUnits >= switchThreshold) {
        // Values that round up to exactly one unit show as whole "1", not "1.0".
        if (convertedDistance > 1.0) {
            String.format(
                Locale.ROOT,
                "%.1f %s",
                convertedDistance,
                musicDualDialDistanceUnit(speedUnit)
            )
        } else {
            "${kotlin.math.round(convertedDistance).toInt()} ${musicDualDialDistanceUnit(speedUnit)}"
        }
    } else {
        "${switchPointUnits.toInt()} ${if (metricUnit) "m" else "ft"}"
    }
}

internal fun musicDualDialManeuverDistanceText(
    meters: Double,
    speedUnit: SpeedUnitPreference
): String {
    return navigationManeuverDistanceText(meters, speedUnit)
}

private fun musicDualDialConvertDistance(
    value: Double,
    speedUnit: SpeedUnitPreference
): Double {
    // Any preference other than kilometres per hour is converted to miles.
    return if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) value else value * 0.621_371_192_2
}

private fun musicDualDialDistanceUnit(
    speedUnit: SpeedUnitPreference
): String {
    return if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) "km" else "mi"
}

internal fun musicDualDialManeuverIcon(
    type: String
): Int? = dashboardManeuverFallbackIcon(type)
