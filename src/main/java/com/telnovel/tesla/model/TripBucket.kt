/*
 * Pairs a string key and optional start and end instants with one trip aggregate.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class TripBucket(
    val key: String,
    val startAt: Instant?,
    val endAt: Instant?,
    val summary: TripAggregate,
)
