/*
 * Fetches current conditions and a five-day daily forecast from the Open-Meteo forecast API for a
 * WGS84 coordinate. It parses the UTF-8 body into a DashboardWeatherObservation. currentWeather
 * reuses currentObservation and keeps only its weather part.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.WeatherSnapshot
import com.telnovel.tesla.network.HttpMethod
import com.telnovel.tesla.network.HttpRequest
import com.telnovel.tesla.network.HttpTransport
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import java.util.Locale

internal class OpenMeteoDashboardWeatherProvider(
    private val transport: HttpTransport = UrlConnectionHttpTransport(
        connectTimeoutMillis = 6_000,
        readTimeoutMillis = 12_000,
        followRedirects = false,
    ),
) : DashboardWeatherProvider {
    override suspend fun currentObservation(coordinate: MapCoordinate): DashboardWeatherObservation {
        // Throws IllegalArgumentException for invalid or non-WGS84 coordinates, so callers must
        // convert first.
        require(coordinate.isValid && coordinate.system == CoordinateSystem.WGS84)
        // Locale.US keeps a dot decimal separator; three decimals round 31.23456 to "31.235".
        val latitude = String.format(Locale.US, "%.3f", coordinate.latitude)
        val longitude = String.format(Locale.US, "%.3f", coordinate.longitude)
        val url = buildString {
            // When an override base URL is set, it replaces the public host while keeping the same
            // path and query.
            append(com.telnovel.tesla.app.ApiServerSelection.baseUrlOverride() ?: "https://api.open-meteo.com").append("/v1/forecast")
            append("?latitude=").append(latitude)
            append("&longitude=").append(longitude)
            append("&current=temperature_2m,weather_code,is_day,cloud_cover,precipitation,snowfall,relative_humidity_2m,pressure_msl,wind_speed_10m,wind_direction_10m")
            append("&temperature_unit=celsius")
            append("&daily=weather_code,temperature_2m_max,temperature_2m_min")
            append("&timezone=auto&timeformat=unixtime&forecast_days=5")
        }
        val response = transport.execute(HttpRequest(method = HttpMethod.GET, url = url))
        // Any non-2xx status throws IllegalStateException carrying the code.
        check(response.statusCode in 200..299) { "Weather HTTP ${response.statusCode}" }
        return DashboardWeatherObservation.fromOpenMeteo(
            coordinate = MapCoordinate(latitude.toDouble(), longitude.toDouble(), CoordinateSystem.WGS84),
            response = response.bodyUtf8,
        )
    }

    override suspend fun currentWeather(coordinate: MapCoordinate): WeatherSnapshot =
        currentObservation(coordinate).weather
}
