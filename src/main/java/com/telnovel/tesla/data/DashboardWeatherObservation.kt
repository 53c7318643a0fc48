/*
 * Pairs a map coordinate with the weather decoded for it, optionally keeping the raw response
 * text; the Open-Meteo factory decodes the response and stores it beside the result.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.WeatherSnapshot

data class DashboardWeatherObservation(
    val coordinate: MapCoordinate,
    val weather: WeatherSnapshot,
    val sourceResponse: String? = null,
) {
    companion object {
        fun fromOpenMeteo(
            coordinate: MapCoordinate,
            response: String,
        ): DashboardWeatherObservation {
            // Only a valid WGS84 coordinate is accepted; anything else throws
            // IllegalArgumentException before decoding starts.
            require(coordinate.isValid && coordinate.system == CoordinateSystem.WGS84)
            return DashboardWeatherObservation(
                coordinate = coordinate,
                weather = decodeDashboardWeather(response),
                sourceResponse = response,
            )
        }
    }
}
