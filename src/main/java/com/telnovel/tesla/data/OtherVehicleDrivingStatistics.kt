/*
 * Projection result: today and Monday-based week summaries plus seven daily distances, tagged with
 * brand, date and zone.
 */
package com.telnovel.tesla.data

import java.time.LocalDate

data class OtherVehicleDrivingStatistics(
    val brand: String,
    val date: LocalDate,
    val zoneId: String,
    val today: OtherVehicleDrivingSummary,
    val week: OtherVehicleDrivingSummary,
    val weekDays: List<OtherVehicleDrivingDay>,
)
