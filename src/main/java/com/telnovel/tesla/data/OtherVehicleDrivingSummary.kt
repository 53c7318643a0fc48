/*
 * Totals for a set of drives; average speed is zero when the moving duration is zero.
 */
package com.telnovel.tesla.data

data class OtherVehicleDrivingSummary(
    val distanceKilometers: Double,
    val movingDurationSeconds: Double,
    val averageSpeedKilometersPerHour: Double,
    val driveCount: Int,
    val maximumSpeedKilometersPerHour: Double,
)
