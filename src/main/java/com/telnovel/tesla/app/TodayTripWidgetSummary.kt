/*
 * Holds one day's widget figures: distance, toll status and amount, incomplete toll count, weekly
 * distances and a stale flag.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.TollAggregateStatus

internal data class TodayTripWidgetSummary(
    val date: TodayTripWidgetDate,
    val distanceKm: Double?,
    val tollStatus: TollAggregateStatus,
    val tollYuan: Double?,
    val tollIncomplete: Int,
    val weekTotalKm: Double?,
    val weeklyKm: List<Double?>,
    val stale: Boolean,
)
