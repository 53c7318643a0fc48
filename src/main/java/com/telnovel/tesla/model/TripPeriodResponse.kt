/*
 * Trip data for one period: recording status, an overall aggregate and its buckets, with a
 * staleness flag and a fetch time that may be null.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class TripPeriodResponse(
    val schemaVersion: Int,
    val period: TripPeriod,
    val recordingStatus: TripRecordingStatus,
    val summary: TripAggregate,
    val buckets: List<TripBucket>,
    val stale: Boolean,
    val fetchedAt: Instant?,
)
