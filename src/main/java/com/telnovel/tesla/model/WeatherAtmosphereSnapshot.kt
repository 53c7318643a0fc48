package com.telnovel.tesla.model

import java.time.Instant

/**
 * 天气与时间上下文快照。
 */
data class WeatherAtmosphereSnapshot(
    val timestamp: Instant? = null,
    val timeOfDay: Double? = null,
    val sunElevation: Double? = null,
    val nightAmount: Double? = null,
    val cloudCoverage: Double? = null,
    val cloudDensity: Double? = null,
    val precipitationIntensity: Double? = null,
    val snowfallIntensity: Double? = null,
    val thunderIntensity: Double? = null,
    val humidity: Double? = null,
    val pressure: Double? = null,
    val windSpeed: Double? = null,
    val windDirection: Double? = null,
)
