/*
 * Describes the current trip's start, distance and duration, each possibly unknown, plus a stale
 * flag.
 */
package com.telnovel.tesla.data

import java.time.Instant

data class DashboardCurrentTrip(
    val startedAt: Instant?,
    val startOdometerKilometers: Double?,
    val distanceKilometers: Double?,
    val durationSeconds: Double?,
    val stale: Boolean
)
