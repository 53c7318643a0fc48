/*
 * One drive's start time, distance, moving time and top speed.
 */
package com.telnovel.tesla.data

import java.time.Instant

data class OtherVehicleDrive(
    val startDate: Instant,
    val distanceKilometers: Double,
    val movingDurationSeconds: Double,
    val topSpeedKilometersPerHour: Double,
)
