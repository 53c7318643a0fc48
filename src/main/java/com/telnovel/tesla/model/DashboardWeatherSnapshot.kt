/*
 * Keeps the snapshot's daily forecasts dated from local today through four more days, with both
 * temperatures in -100..100 °C, minimum not above maximum, and a known condition key. Only the
 * first entry for each local day is kept, and the result is sorted by timestamp.
 */
package com.telnovel.tesla.model

import java.time.Instant

fun WeatherSnapshot.forecastFor(now: Instant): List<DailyWeatherForecastSnapshot> {
    // A missing offset, or one beyond ±86400 seconds, falls back to UTC.
    val offset = utcOffsetSeconds?.takeIf { it in -OFFSET_RANGE_SECONDS..OFFSET_RANGE_SECONDS } ?: 0
    fun localDay(instant: Instant): Long =
        Math.floorDiv(instant.epochSecond + offset, DAY_SECONDS)
    val today = localDay(now)
    return dailyForecast
        .filter { forecast ->
            val day = localDay(forecast.timestamp)
            day in today..(today + 4) &&
                forecast.minimumCelsius in TEMPERATURE_RANGE &&
                forecast.minimumCelsius <= forecast.maximumCelsius &&
                forecast.maximumCelsius in TEMPERATURE_RANGE &&
                DashboardWeatherCondition.fromKey(forecast.conditionCode) != null
        }
        .distinctBy { localDay(it.timestamp) }
        .sortedBy { it.timestamp }
}

private const val DAY_SECONDS = 86_400L
private const val OFFSET_RANGE_SECONDS = 86_400
private val TEMPERATURE_RANGE = -100.0..100.0
