/*
 * Holds one weather reading in which every value may be missing; fields after updatedAt default to
 * null or an empty forecast, so callers can build it from partial data.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class WeatherSnapshot(
    val temperatureCelsius: Double?,
    val conditionCode: String?,
    val updatedAt: Instant?,
    val timeZoneIdentifier: String? = null,
    val utcOffsetSeconds: Int? = null,
    val isNight: Boolean? = null,
    val cityName: String? = null,
    val dailyForecast: List<DailyWeatherForecastSnapshot> = emptyList(),
    val observationCoordinate: MapCoordinate? = null,
    val atmosphere: WeatherAtmosphereSnapshot? = null
)
