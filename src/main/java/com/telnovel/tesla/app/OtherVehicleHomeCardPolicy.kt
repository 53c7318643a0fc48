package com.telnovel.tesla.app

import com.telnovel.tesla.model.DailyWeatherForecastSnapshot
import com.telnovel.tesla.model.WeatherSnapshot
import com.telnovel.tesla.model.forecastFor

import java.time.Instant
import java.util.Locale
import kotlin.math.round

/**
 * Chinese weather word keyed by the weather condition name.
 */
internal val homeWeatherDescriptions: Map<String, String> = mapOf(
    "clear" to "晴朗",
    "partlyCloudy" to "多云",
    "overcast" to "阴天",
    "fog" to "雾",
    "drizzle" to "毛毛雨",
    "rain" to "雨",
    "freezingRain" to "冻雨",
    "snow" to "雪",
    "showers" to "阵雨",
    "thunderstorm" to "雷雨",
)

/**
 * Returns at most `maximumRows` forecast days for the other-vehicle home weather summary, or none
 * when the current temperature is missing or not finite.
 */
internal fun otherVehicleHomeForecast(
    weather: WeatherSnapshot?,
    now: Instant,
    maximumRows: Int,
): List<DailyWeatherForecastSnapshot> {
    // A null snapshot, null temperature, NaN or infinity all fail here, hiding every row.
    if (weather?.temperatureCelsius?.isFinite() != true) return emptyList()

    // Negative row counts become zero, since `take` throws on a negative argument.
    return weather.forecastFor(now).take(maximumRows.coerceAtLeast(0))
}

internal fun otherVehicleHomeWeatherDegrees(celsius: Double, metric: Boolean, locale: Locale): String {
    // Round after converting the displayed unit; rounding the Celsius value first can shift
    // Fahrenheit by a whole degree. `%.0f` renders the rounded value without fraction digits.
    val degrees = if (metric) celsius else celsius * 1.8 + 32.0

    // kotlin.math.round sends halves to even: 22.5 °C shows 22°, while 21.5 °C imperial gives
    // 70.7, shown as 71°.
    return String.format(locale, "%.0f°", round(degrees))
}
