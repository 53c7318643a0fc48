/*
 * Formats instants as short locale-aware time and date strings for one fixed locale, time zone and
 * hour cycle. Both formatters are built once, at construction, from ICU skeletons and share the
 * converted time zone.
 */
package com.telnovel.tesla.app

import android.icu.text.SimpleDateFormat
import android.icu.util.TimeZone
import android.text.format.DateFormat

import java.time.Instant
import java.time.ZoneId
import java.util.Date
import java.util.Locale

internal class OtherVehicleClockFormatter(
    locale: Locale,
    zone: ZoneId,
    uses24HourTime: Boolean,
) {
    private val timeZone = TimeZone.getTimeZone(zone.id)
    /**
     * The skeleton picks only the fields and the hour cycle, and the locale decides their order
     * and separators.
     */
    private val time = formatter(if (uses24HourTime) "Hm" else "hm", locale)
    private val date = formatter("EEEMMMd", locale)

    fun timeText(instant: Instant): String =
        time.format(Date.from(instant))

    fun dateText(instant: Instant): String =
        date.format(Date.from(instant))

    private fun formatter(skeleton: String, locale: Locale): SimpleDateFormat =
        SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, skeleton), locale).apply {
            timeZone = this@OtherVehicleClockFormatter.timeZone
        }
}
