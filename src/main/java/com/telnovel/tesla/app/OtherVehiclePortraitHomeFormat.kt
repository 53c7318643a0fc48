/*
 * Formats text for other vehicles: series titles, distances, speeds and durations. Missing or
 * invalid numbers become a dash, and the miles-per-hour preference switches to imperial units.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.SpeedUnitPreference
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlin.math.roundToLong

fun otherVehicleSeriesTitle(brand: String, series: String?): String =
    series?.trim().orEmpty().let { value ->
        when {
            value.isEmpty() -> brand
            // A series that already starts with the brand, such as "Tesla Model 3" for brand
            // "Tesla", is kept as is so the brand is not repeated.
            value.startsWith(brand, ignoreCase = true) -> value
            else -> "$brand $value"
        }
    }

fun otherVehicleSummaryDistance(kilometers: Double?, unit: SpeedUnitPreference): String {
    // Null, NaN, infinite or negative values show as a dash.
    val kilometers = kilometers
        ?.takeIf { it.isFinite() && it >= 0.0 }
        ?: return "—"
    val imperial = unit == SpeedUnitPreference.MILES_PER_HOUR
    val value = if (imperial) kilometers * 0.6213711922 else kilometers
    // Metric distances above 10 km are truncated, so 12.9 km shows as "12 km".
    if (!imperial && kilometers > 10.0) return "${kilometers.toLong()} km"
    val base = if (imperial) 5_280L else 1_000L
    // Distances under one mile or kilometre are shown in feet or metres: 0.4 km gives "400 m".
    val short = (value * base).roundToLong()
    if (short < base) return "$short ${if (imperial) "ft" else "m"}"
    // Values above one get one decimal and others none, so 5.26 mi shows as "5.3 mi".
    val scale = if (value > 1.0) 1 else 0
    val number = BigDecimal(value)
        .setScale(scale, RoundingMode.HALF_EVEN)
        .toPlainString()
    return "$number ${if (imperial) "mi" else "km"}"
}

fun otherVehicleDrivingSpeed(
    kilometersPerHour: Double?,
    unit: SpeedUnitPreference,
    locale: Locale,
): String {
    val kilometersPerHour = kilometersPerHour?.takeIf { it.isFinite() && it >= 0.0 } ?: return "—"
    val imperial = unit == SpeedUnitPreference.MILES_PER_HOUR
    val value = if (imperial) kilometersPerHour * 0.6213711922 else kilometersPerHour
    // Math.rint rounds halves to even before printing; 100 km/h in mph gives "62 mph".
    return String.format(
        locale,
        "%.0f %s",
        Math.rint(value),
        if (imperial) "mph" else "km/h",
    )
}

fun otherVehicleSummaryDuration(
    seconds: Double?,
    locale: Locale,
    format: String = "%,d h %d m",
): String {
    // Negative or NaN seconds, and minute counts too large for a Long, give a dash.
    val minutes = seconds
        ?.takeIf { it >= 0.0 }
        ?.div(60.0)
        ?.takeIf { it < Long.MAX_VALUE.toDouble() }
        ?.toLong()
        ?: return "—"
    // With the default format, 3,725 s is 62 whole minutes and shows as "1 h 2 m".
    return String.format(locale, format, minutes / 60, minutes % 60)
}
