/*
 * Holds summed metrics for a set of trips: a count, nullable numeric totals, per-metric
 * availability keyed by string, and a toll aggregate.
 */
package com.telnovel.tesla.model

data class TripAggregate(
    val schemaVersion: Int,
    val recordingState: String,
    val recordingReason: String?,
    val tripCount: Int,
    val distanceKilometers: Double?,
    val durationSeconds: Double?,
    val averageSpeedKilometersPerHour: Double?,
    val batteryUsedPercentagePoints: Double?,
    val energyUsedKilowattHours: Double?,
    val availability: Map<String, MetricAvailability>,
    val toll: TollAggregate,
)
