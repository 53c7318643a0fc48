/*
 * Holds one day's forecast: its timestamp, Celsius minimum and maximum, and condition key.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class DailyWeatherForecastSnapshot(
    val timestamp: Instant,
    val minimumCelsius: Double,
    val maximumCelsius: Double,
    val conditionCode: String,
)
