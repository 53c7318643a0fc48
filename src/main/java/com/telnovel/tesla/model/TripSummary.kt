/*
 * Holds one trip's result as an immutable value: times, endpoints, distance, battery and energy
 * figures, metric availability, toll and driving details.
 */
package com.telnovel.tesla.model

import java.time.Instant

/**
 * Figures are nullable so trips with missing data still build; toll is required, driving is
 * optional.
 */
data class TripSummary(
    val tripId: String,
    val origin: String,
    val status: String,
    val startedAt: Instant?,
    val endedAt: Instant?,
    val start: TripEndpoint?,
    val end: TripEndpoint?,
    val distanceKilometers: Double?,
    val durationSeconds: Double?,
    val averageSpeedKilometersPerHour: Double?,
    val startBatteryPercent: Double?,
    val endBatteryPercent: Double?,
    val batteryUsedPercentagePoints: Double?,
    val energyUsedKilowattHours: Double?,
    val averageConsumptionKilowattHoursPer100Kilometers: Double?,
    val rangeAchievementRate: Double?,
    val availability: Map<String, MetricAvailability>,
    val toll: TripToll,
    val driving: TripDrivingSummary?,
)
