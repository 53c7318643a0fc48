/*
 * Pairs a calendar date with the zone it was read in, and derives that week's Monday.
 */
package com.telnovel.tesla.app

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

data class TodayTripWidgetDate(val date: LocalDate, val zone: ZoneId) {
    /**
     * A Monday maps to itself; a Sunday maps six days back.
     */
    val monday: LocalDate get() = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

    companion object {
        fun current(): TodayTripWidgetDate {
            val zone = ZoneId.systemDefault()
            return TodayTripWidgetDate(LocalDate.now(zone), zone)
        }
    }
}
