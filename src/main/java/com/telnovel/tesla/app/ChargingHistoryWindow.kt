/*
 * Identifies a history window by period, offset, first day and time zone; isToday holds only for
 * day period at offset 0.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ChargingPeriod
import java.time.LocalDate
import java.time.ZoneId

data class ChargingHistoryWindow(
    val period: ChargingPeriod,
    val offset: Int,
    val firstDay: LocalDate,
    val timeZone: ZoneId,
) {
    val isToday: Boolean get() = period == ChargingPeriod.DAY && offset == 0
}
