/*
 * Turns a maneuver's type, speed and remaining distance into two things: when and for how long its
 * icon pulses, and the distance label shown in metric or imperial units.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.SpeedUnitPreference
import java.util.Locale
import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * Only the listed types stay still. Any other string, including unrecognised ones, makes the icon
 * breathe.
 */
internal fun navigationManeuverBreathes(type: String): Boolean = type !in setOf(
    "unknown", "none", "straight", "main_road", "continue", "waypoint",
)

/**
 * This is the distance in metres covered in 60 seconds at the current speed, clamped to 200–2000.
 * For example, 72 km/h is 20 m/s, which gives 1200.
 */
internal fun navigationManeuverBreathingTrigger(speedKilometersPerHour: Double): Double =
    (speedKilometersPerHour.coerceAtLeast(0.0) / 3.6 * 60.0).coerceIn(200.0, 2000.0)

/**
 * The result runs from 1100 when the turn is reached to 3600 at or beyond the activation distance.
 * For example, 600 remaining of 1200 gives a ratio of 0.5 and a result of 2350.
 */
internal fun navigationManeuverBreathingDuration(remainingMeters: Double, activationMeters: Double): Int =
    (1100 + (remainingMeters / activationMeters.coerceAtLeast(1.0)).coerceIn(0.0, 1.0) * 2500).toInt()

internal fun navigationManeuverDistanceText(distanceMeters: Double, speedUnit: SpeedUnitPreference): String {
    if (!distanceMeters.isFinite()) return ""
    val meters = distanceMeters.coerceAtLeast(0.0)
    if (meters < 30.0) return "现在"
    if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) {
        // Distances under 200 m are floored to 10 m and those under 1000 m to 100 m. Distances of
        // 10 km or more show whole kilometres. Between those, floored tenths are used, so 2345 m
        // gives 23 and then "2.3km".
        return if (meters < 1_000.0) "${(floor(meters / if (meters < 200.0) 10.0 else 100.0) * (if (meters < 200.0) 10.0 else 100.0)).toLong()}m"
        else if (meters >= 10_000.0) "${floor(meters / 1_000.0).toLong()}km"
        else {
            val tenths = floor(meters / 100.0).toLong()
            "${tenths / 10}.${tenths % 10}km"
        }
    }
    val feet = meters * 3.280839895
    // Under 1000 ft, feet are rounded to the nearest 10. Otherwise miles are shown to one decimal,
    // and Locale.ROOT keeps the decimal point as a dot.
    return if (feet < 1_000.0) "${((feet / 10.0).roundToLong() * 10)} FT"
    else String.format(Locale.ROOT, "%.1f MI", meters / 1_609.344)
}
