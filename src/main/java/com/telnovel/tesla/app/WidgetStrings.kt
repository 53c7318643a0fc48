/*
 * Builds widget display text from a trip summary, using the context's first locale and the chosen
 * speed unit. distance converts kilometres with tripConvertedValue, rounds to a whole number and
 * falls back to an em dash. periods and toll build on distanceWithUnit and text, and both are
 * recomputed on each access.
 */
package com.telnovel.tesla.app

import android.content.Context
import com.telnovel.tesla.R
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.TollAggregateStatus
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

internal class WidgetStrings(
    private val context: Context,
    private val speedUnit: SpeedUnitPreference,
    private val summary: TodayTripWidgetSummary?,
) {
    val locale: Locale = context.resources.configuration.locales[0]
    val unit = tripDistanceUnit(speedUnit)
    private val separator = " \u00b7 "
    private val missing = "\u2014"
    fun text(id: Int, vararg arguments: Any): String = context.getString(id, *arguments)
    /**
     * The converted value is rounded before formatting, so 12.6 shows as "13" with the locale's
     * grouping.
     */
    fun distance(kilometers: Double?): String = tripConvertedValue(kilometers, speedUnit)
        ?.let { NumberFormat.getIntegerInstance(locale).format(it.roundToLong()) }
        ?: missing
    /**
     * A null distance yields the bare dash with no unit appended.
     */
    fun distanceWithUnit(kilometers: Double?): String = if (kilometers == null) {
        missing
    } else {
        text(R.string.today_trip_widget_value_unit, distance(kilometers), unit)
    }
    val periods: String
        get() = text(
            R.string.today_trip_widget_periods,
            distanceWithUnit(summary?.weekTotalKm),
            distanceWithUnit(summary?.distanceKm),
        )
    val toll: String
        get() {
            val data = summary
                ?: return text(R.string.today_trip_widget_toll_unavailable)
            val value = data.tollYuan
            // A pending status wins over any amount. Any status other than complete or partial, or
            // a missing amount, shows the unavailable text.
            val base = if (
                data.tollStatus == TollAggregateStatus.PENDING
            ) {
                text(R.string.today_trip_widget_toll_pending)
            } else if (data.tollStatus !in setOf(TollAggregateStatus.COMPLETE, TollAggregateStatus.PARTIAL) ||
                value == null
            ) {
                text(R.string.today_trip_widget_toll_unavailable)
            } else {
                // A value within 0.005 of a whole number shows no decimals, so 12.004 becomes
                // "12", while 12.3 becomes "12.30".
                val fixed = abs(value - Math.rint(value)) < 0.005
                val format = NumberFormat.getNumberInstance(locale).apply {
                    minimumFractionDigits = if (fixed) 0 else 2
                    maximumFractionDigits = minimumFractionDigits
                }
                val amount = text(R.string.today_trip_widget_toll_amount, format.format(value))
                // The incomplete count, pluralized, is appended only for a partial status with a
                // positive count.
                if (
                    data.tollStatus == TollAggregateStatus.PARTIAL &&
                    data.tollIncomplete > 0
                ) {
                    amount + separator + context.resources.getQuantityString(
                        R.plurals.today_trip_widget_toll_incomplete,
                        data.tollIncomplete,
                        data.tollIncomplete,
                    )
                } else {
                    amount
                }
            }
            // A stale summary puts the cached label before whichever base text was chosen,
            // including pending and unavailable.
            return if (data.stale) {
                text(R.string.today_trip_widget_cached) + separator + base
            } else {
                base
            }
        }
}
