/*
 * Turns raw trip values into display strings for the trip screens and for shared trip text.
 * Distances and speeds arrive in kilometres or km/h. tripConvertedValue drops non-finite input and
 * converts to miles when the unit preference asks for it; the text helpers then add the matching
 * unit label. Other helpers format tolls by status, timestamps, endpoint names gated by a setting,
 * energy and durations, using "--" for absent values. Number formatting follows the device's
 * default locale.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.TripToll
import com.telnovel.tesla.model.VehicleSettingsState

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlin.math.roundToInt

/** 公里换算为英里的系数。 */
internal const val TRIP_KILOMETERS_TO_MILES = 0.6213711922

/**
 * Built once when the file is first loaded, so it keeps the locale and zone in effect at that
 * moment even if they change later.
 */
private val tripShareDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    .withLocale(java.util.Locale.getDefault())
    .withZone(ZoneId.systemDefault())

/**
 * A completed toll is rounded up to whole yuan, so 12.01 gives "¥13" and 12.0 gives "¥12". A
 * negative, NaN or infinite amount yields null, as does zero when hideZero is set. Any
 * unrecognised status also yields null.
 */
internal fun tripTollValueText(toll: TripToll, hideZero: Boolean = false): String? = when (toll.status) {
    "completed" -> toll.amountYuan
        ?.takeIf(Double::isFinite)
        ?.takeIf { it >= 0.0 }
        ?.takeIf { !hideZero || it != 0.0 }
        ?.let { "¥${BigDecimal(it).setScale(0, RoundingMode.CEILING).toPlainString()}" }
    "pending" -> "计算中"
    "retryable" -> "稍后重试"
    "unavailable" -> "暂不可用"
    else -> null
}

internal fun tripShareDateTime(value: Instant?): String =
    value?.let(tripShareDateFormatter::format) ?: "--"

/**
 * When the setting is off, the fallback label is shown even if a real name exists; when it is on,
 * a null or blank name becomes the unknown-place text.
 */
internal fun tripShareEndpoint(value: String?, enabled: Boolean, fallback: String): String = when {
    !enabled -> fallback
    value.isNullOrBlank() -> "未知地点"
    else -> value
}

internal fun tripShareEnergy(value: Double?): String = value?.let {
    "${tripShareDecimal(it, 2)} kWh"
} ?: "--"

internal fun tripShareDuration(value: Double?): String {
    // Null, NaN and infinite input give "--"; a negative duration is clamped to zero.
    val safe = value.takeIf { it?.isFinite() == true }?.coerceAtLeast(0.0) ?: return "--"
    // Seconds are rounded to the nearest minute, and the hour part is omitted below one hour. For
    // example, 5430 s is 90.5 min, which rounds to 91 and gives "1小时31分".
    val minutes = (safe / 60.0).roundToInt()
    val hours = minutes / 60
    val residualMinutes = minutes % 60
    return buildString {
        if (hours > 0) append(hours).append("小时")
        append(residualMinutes).append("分")
    }
}

/**
 * Uses the default locale, so the decimal separator may be a comma.
 */
internal fun tripShareDecimal(value: Double, digits: Int): String =
    String.format(java.util.Locale.getDefault(), "%.${digits}f", value)

/**
 * In Ready state the setting counts as on only while its field is not being saved. Loading and
 * Error fall back to the previous value, and are false when there is none.
 */
internal fun VehicleSettingsState.tripPlaceNamesEnabled(): Boolean = when (this) {
    is VehicleSettingsState.Ready -> value.tripPlaceNamesEnabled &&
        ServerSettingField.TRIP_PLACE_NAMES.wireKey !in savingFields
    is VehicleSettingsState.Loading -> previous?.tripPlaceNamesEnabled == true
    is VehicleSettingsState.Error -> previous?.tripPlaceNamesEnabled == true
    VehicleSettingsState.NotLoaded -> false
}

internal fun tripConvertedValue(
    value: Double?,
    speedUnit: SpeedUnitPreference,
): Double? {
    // A non-finite input returns null, which callers render as "--". With the miles setting, 100
    // km becomes about 62.14.
    val kilometers = value?.takeIf(Double::isFinite) ?: return null
    return when (speedUnit) {
        SpeedUnitPreference.KILOMETERS_PER_HOUR -> kilometers
        SpeedUnitPreference.MILES_PER_HOUR -> kilometers * TRIP_KILOMETERS_TO_MILES
    }
}

internal fun tripDistanceUnit(speedUnit: SpeedUnitPreference): String = when (speedUnit) {
    SpeedUnitPreference.KILOMETERS_PER_HOUR -> "km"
    SpeedUnitPreference.MILES_PER_HOUR -> "mi"
}

internal fun tripSpeedUnit(speedUnit: SpeedUnitPreference): String = when (speedUnit) {
    SpeedUnitPreference.KILOMETERS_PER_HOUR -> "km/h"
    SpeedUnitPreference.MILES_PER_HOUR -> "mph"
}

internal fun tripDistanceText(
    value: Double?,
    speedUnit: SpeedUnitPreference,
): String = tripConvertedValue(value, speedUnit)
    ?.let { "${tripDisplayNumber(it)} ${tripDistanceUnit(speedUnit)}" }
    ?: "--"

internal fun tripSpeedText(
    value: Double?,
    speedUnit: SpeedUnitPreference,
): String = tripConvertedValue(value, speedUnit)
    ?.let { "${String.format(java.util.Locale.getDefault(), "%.0f", it)} ${tripSpeedUnit(speedUnit)}" }
    ?: "--"

/**
 * Values below 10, negatives included, keep one decimal and larger ones are whole numbers: 9.96
 * gives "10.0" and 12.4 gives "12".
 */
internal fun tripDisplayNumber(value: Double): String = if (value < 10.0) {
    String.format(java.util.Locale.getDefault(), "%.1f", value)
} else {
    String.format(java.util.Locale.getDefault(), "%.0f", value)
}
