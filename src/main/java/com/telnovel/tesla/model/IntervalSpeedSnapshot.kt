/*
 * Holds integer km/h speeds and remaining meters with a source, update time and validity flag;
 * only the average may be null.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class IntervalSpeedSnapshot(
    val kilometersPerHour: Int,
    val averageKilometersPerHour: Int?,
    val remainingMeters: Int,
    val source: String,
    val updatedAt: Instant,
    val valid: Boolean,
)
