/*
 * Bundles one trip summary with its driving events and a stale flag.
 */
package com.telnovel.tesla.model

data class TripDetail(
    val summary: TripSummary,
    val drivingEvents: List<TripDrivingEvent>,
    val stale: Boolean,
)
