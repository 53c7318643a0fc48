/*
 * A trip's driving summary: a status and event counts, plus three scores that may each be null.
 */
package com.telnovel.tesla.model

data class TripDrivingSummary(
    val status: String,
    val counts: DrivingEventCounts,
    val drivingScore: Double?,
    val smoothnessScore: Double?,
    val brakingScore: Double?,
)
