/*
 * Holds an availability state, two counts and an optional reason.
 */
package com.telnovel.tesla.model

data class MetricAvailability(
    val state: MetricAvailabilityState,
    val availableCount: Int,
    val tripCount: Int,
    val reason: String?
)
