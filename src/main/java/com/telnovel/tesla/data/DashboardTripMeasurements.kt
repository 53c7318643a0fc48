/*
 * Holds trip distances and duration, each of which may be null.
 */
package com.telnovel.tesla.data

data class DashboardTripMeasurements(
    val distanceKilometers: Double?,
    val durationSeconds: Double?,
    val activeDistanceKilometers: Double?,
)
