/*
 * Speed limit in km/h (nullable), with its source, update time and validity flag.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class RoadSpeedLimitSnapshot(
    val kilometersPerHour: Int?,
    val source: String,
    val updatedAt: Instant?,
    val valid: Boolean,
)
