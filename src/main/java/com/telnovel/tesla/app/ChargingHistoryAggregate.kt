/*
 * Optional totals for a history period; each field may be absent.
 */
package com.telnovel.tesla.app

internal data class ChargingHistoryAggregate(
    val sessionCount: Int?,
    val totalKilowattHours: Double?,
    val totalDurationSeconds: Long?,
    val addedRangeKilometers: Double?,
    val averagePowerKilowatts: Double?,
)
