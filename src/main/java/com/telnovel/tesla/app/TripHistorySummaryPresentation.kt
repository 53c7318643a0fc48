/*
 * Holds one trip-history summary: five display metrics plus the raw distance, battery-point and
 * duration numbers behind them.
 */
package com.telnovel.tesla.app

internal data class TripHistorySummaryPresentation(
    val distance: TripSummaryMetric,
    val battery: TripSummaryMetric,
    val duration: TripSummaryMetric,
    val averageSpeed: TripSummaryMetric,
    val toll: TripSummaryMetric,
    val distanceKilometers: Double,
    val batteryUsedPercentagePoints: Double,
    val durationSeconds: Double,
)
