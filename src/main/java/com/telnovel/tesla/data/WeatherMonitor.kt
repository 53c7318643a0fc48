/*
 * Starts weather monitoring for a non-null generation and does nothing for null.
 */
package com.telnovel.tesla.data

internal class WeatherMonitor(
    private val repository: LiveThemeDataRepository,
) {
    suspend operator fun invoke(value: Long?) {
        if (value != null) {
            repository.monitorWeather(repository.weatherProvider, value)
        }
    }
}
