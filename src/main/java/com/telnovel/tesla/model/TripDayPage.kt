/*
 * Holds one page of trip summaries with their aggregate, recording status, optional next cursor,
 * stale flag and fetch time.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class TripDayPage(
    val schemaVersion: Int,
    val recordingStatus: TripRecordingStatus,
    val summary: TripAggregate,
    val items: List<TripSummary>,
    val nextCursor: String?,
    val stale: Boolean,
    val fetchedAt: Instant?,
)
