/*
 * Turns a duration in seconds into a short hours, minutes and seconds string for one locale. The
 * constructor chooses either ICU's narrow MeasureFormat or, for a few language tags, fixed unit
 * suffixes and a separator, and format() splits and rounds the value before rendering its non-zero
 * parts.
 */
package com.telnovel.tesla.app

import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.floor

internal class OtherVehicleDriveDurationFormatter(locale: Locale) {
    private data class Notation(
        val hours: String,
        val minutes: String,
        val seconds: String,
        val separator: String
    )

    private val narrow = MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.NARROW)
    private val numbers = NumberFormat.getIntegerInstance(locale).apply { isGroupingUsed = false }
    /**
     * Any other tag leaves this null, so format() uses the narrow ICU formatter.
     */
    private val notation = when (normalizeLanguageTag(locale.toLanguageTag())) {
        "zh-Hant" -> Notation("時", "分", "秒", "")
        "ja" -> Notation("時間", "分", "秒", "")
        "de" -> Notation("h", "min", "s", " ")
        "nb" -> Notation("\u202ft", "\u202fmin", "\u202fs", ", ")
        "tr" -> Notation("sa", "d", "sn", " ")
        else -> null
    }

    fun format(seconds: Double): String {
        // Fractions are cut off, so 59.9 counts as 59 seconds.
        val total = floor(seconds).toLong()
        val minutes = total / 60L
        val remainingSeconds = total % 60L
        // Past the first hour, durations that are not whole hours are rounded to minutes and seconds are dropped.
        val roundToMinutes = minutes >= 60L && total % 3600L != 0L
        // For example, 3690 s is 61 minutes plus 30 seconds, which rounds up to 62 minutes and
        // shows as 1 hour 2 minutes.
        val adjustedMinutes = minutes + if (roundToMinutes && remainingSeconds >= 30L) 1L else 0L
        // Zero parts are dropped, so 3600 s shows only the hour, and 0 s keeps a single
        // zero-seconds part.
        val values = listOf(
            Measure(adjustedMinutes / 60L, MeasureUnit.HOUR),
            Measure(adjustedMinutes % 60L, MeasureUnit.MINUTE),
            Measure(if (roundToMinutes) 0L else remainingSeconds, MeasureUnit.SECOND)
        ).filter { it.number.toLong() > 0L }.ifEmpty { listOf(Measure(0, MeasureUnit.SECOND)) }
        val customNotation = notation ?: return narrow.formatMeasures(*values.toTypedArray())
        return values.joinToString(customNotation.separator) { value ->
            val suffix = when (value.unit) {
                MeasureUnit.HOUR -> customNotation.hours
                MeasureUnit.MINUTE -> customNotation.minutes
                else -> customNotation.seconds
            }
            // Grouping is off, so large hour counts print without digit separators.
            numbers.format(value.number).toString() + suffix
        }
    }
}
