/*
 * Supplies current weather for a coordinate; the default observation call wraps that result with
 * the same coordinate and no raw response.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.WeatherSnapshot

interface DashboardWeatherProvider {
    suspend fun currentWeather(coordinate: MapCoordinate): WeatherSnapshot

    suspend fun currentObservation(coordinate: MapCoordinate): DashboardWeatherObservation =
        DashboardWeatherObservation(
            coordinate = coordinate,
            weather = currentWeather(coordinate),
        )
}
