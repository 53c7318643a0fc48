/*
 * Bundles one trip history snapshot into an immutable value: period and offset, an aggregate
 * summary, three nullable result collections, and loading, error, staleness, fetch-time and paging
 * flags.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.TripAggregate
import com.telnovel.tesla.model.TripBucket
import com.telnovel.tesla.model.TripPeriod
import com.telnovel.tesla.model.TripSummary
import java.time.Instant

/**
 * As a data class, changes are made by copying with new field values, and two states with equal
 * fields compare equal.
 */
data class TripHistoryFeatureState(
    val period: TripPeriod,
    val offset: Int,
    val summary: TripAggregate,
    val dayItems: List<TripSummary>?,
    val weeklyRows: WeeklyTripRows?,
    val buckets: List<TripBucket>?,
    val isLoading: Boolean,
    val errorMessage: String?,
    val stale: Boolean,
    val fetchedAt: Instant?,
    val responseAvailable: Boolean,
    val hasMore: Boolean,
)
