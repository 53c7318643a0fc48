/*
 * Summarizes tolls over trips: an overall status, an optional total in yuan, and trip counts per
 * state.
 */
package com.telnovel.tesla.model

data class TollAggregate(
    val status: TollAggregateStatus,
    val totalTollYuan: Double?,
    val tripCount: Int,
    val completedCount: Int,
    val pendingCount: Int,
    val retryableCount: Int,
    val unavailableCount: Int
)
