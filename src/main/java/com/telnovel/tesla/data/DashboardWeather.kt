/*
 * Turns a weather JSON response into a WeatherSnapshot, and turns a stored GPS fix into the
 * coordinate used for weather. decodeDashboardWeather checks the unit labels and required fields,
 * throwing on bad input. Optional values are dropped to null or skipped instead. It hands the
 * current block to decodeAtmosphere and the daily block to decodeDailyWeather, and both map
 * numeric codes through dashboardWeatherCondition. withTime adds sun-based lighting to an
 * atmosphere snapshot later, using the UTC offset the decoder kept. weatherCoordinate accepts only
 * a recent fix in a GPS system.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.DailyWeatherForecastSnapshot
import com.telnovel.tesla.model.DashboardWeatherCondition
import com.telnovel.tesla.model.GeoPointSnapshot
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.WeatherAtmosphereSnapshot
import com.telnovel.tesla.model.WeatherSnapshot

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale

import org.json.JSONObject

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

const val DashboardWeatherMovementThresholdMeters = 2_500.0

/**
 * Compared against the lowercased system name, so "GPS" and "WGS84" also match.
 */
private val DashboardFreshGpsSystems = setOf("wgs84", "gps")
/**
 * Negative, so a fix stamped up to 5 seconds after now still counts as recent.
 */
private const val DashboardWeatherMostRecentGpsMs = -5_000L
private const val DashboardWeatherMaximumGpsAgeMs = 60_000L

/**
 * Throws on malformed JSON, a missing "current" or "current_units" object, an error flag,
 * unexpected unit labels, or a missing or out-of-range temperature or time.
 */
internal fun decodeDashboardWeather(json: String): WeatherSnapshot {
    val root = JSONObject(json)
    require(!root.optBoolean("error", false))
    val units = root.getJSONObject("current_units")
    require(
        units.optString("temperature_2m") == "°C" &&
            units.optString("time") == "unixtime",
    )
    val current = root.getJSONObject("current")
    val temperature = (current.opt("temperature_2m") as? Number)?.toDouble()?.takeIf {
        it.isFinite() && it in -100.0..100.0
    }
    require(temperature != null)
    val oneSecond = 1.0
    val maxTimestamp = 253_402_300_799.0
    // The time must be a whole number of seconds inside the range, so a value like 1.5 is
    // rejected.
    val timestamp = (current.opt("time") as? Number)?.toDouble()?.takeIf {
        it.isFinite() &&
            it in oneSecond..maxTimestamp &&
            it.rem(oneSecond) == 0.0
    }
    require(timestamp != null)
    // The weather code is optional, so an invalid one only leaves the condition null.
    val code = (current.opt("weather_code") as? Number)?.toDouble()?.takeIf {
        it.isFinite() &&
            it in 0.0..99.0 &&
            it.rem(oneSecond) == 0.0
    }?.toInt()
    // The offset is kept only if it is a whole number of seconds within one day either way,
    // because withTime adds it directly to the clock.
    val offset = (root.opt("utc_offset_seconds") as? Number)?.toDouble()?.takeIf {
        it.isFinite() &&
            it.rem(oneSecond) == 0.0 &&
            it in -86_400.0..86_400.0
    }?.toInt()
    val daylight = (current.opt("is_day") as? Number)?.toDouble()
    val condition = dashboardWeatherCondition(code)
    val updatedAt = Instant.ofEpochSecond(timestamp.toLong())
    // A timezone name that ZoneId cannot parse is dropped, not thrown.
    val reportedTimezone = root.optString("timezone").takeIf {
        it.isNotBlank() && runCatching { ZoneId.of(it) }.isSuccess
    }
    // Only exactly 0 or 1 sets the flag; anything else, or a missing value, leaves it unknown.
    val nightPhase = when (daylight) {
        0.0 -> true
        1.0 -> false
        else -> null
    }
    val dailyForecast = decodeDailyWeather(root)
    val atmosphere = decodeAtmosphere(current = current, units = units, condition = condition)
    return WeatherSnapshot(
        temperatureCelsius = temperature,
        conditionCode = condition?.key,
        updatedAt = updatedAt,
        timeZoneIdentifier = reportedTimezone,
        utcOffsetSeconds = offset,
        isNight = nightPhase,
        dailyForecast = dailyForecast,
        atmosphere = atmosphere,
    )
}

/**
 * Codes that are not listed, including those inside 0..99, give null. The daily decoder then skips
 * that day, and the atmosphere fields that depend on the condition become null.
 */
private fun dashboardWeatherCondition(code: Int?): DashboardWeatherCondition? = when (code) {
    0 -> DashboardWeatherCondition.CLEAR
    1, 2 -> DashboardWeatherCondition.PARTLY_CLOUDY
    3 -> DashboardWeatherCondition.OVERCAST
    45, 48 -> DashboardWeatherCondition.FOG
    51, 53, 55, 56, 57 -> DashboardWeatherCondition.DRIZZLE
    61, 63, 65 -> DashboardWeatherCondition.RAIN
    66, 67 -> DashboardWeatherCondition.FREEZING_RAIN
    71, 73, 75, 77, 85, 86 -> DashboardWeatherCondition.SNOW
    80, 81, 82 -> DashboardWeatherCondition.SHOWERS
    95, 96, 99 -> DashboardWeatherCondition.THUNDERSTORM
    else -> null
}

/**
 * Returns null when the value is missing or not a number, when its unit label differs, or when it
 * falls outside 0..maximum. NaN and infinity fail the range check.
 */
private fun decodeAtmosphereMeasurement(
    current: JSONObject,
    units: JSONObject,
    key: String,
    unit: String,
    maximum: Double = Double.MAX_VALUE,
): Double? {
    val value = (current.opt(key) as? Number)?.toDouble() ?: return null
    return value.takeIf { units.optString(key) == unit && it in 0.0..maximum }
}

private fun decodeAtmosphere(
    current: JSONObject,
    units: JSONObject,
    condition: DashboardWeatherCondition?,
): WeatherAtmosphereSnapshot {
    val cloudPercent = decodeAtmosphereMeasurement(
        current = current,
        units = units,
        key = "cloud_cover",
        unit = "%",
        maximum = 100.0,
    )
    // Cloud cover and humidity are scaled from percent to 0..1, so 75 % becomes 0.75.
    val cloud = cloudPercent?.div(100.0)
    val humidityPercent = decodeAtmosphereMeasurement(
        current = current,
        units = units,
        key = "relative_humidity_2m",
        unit = "%",
        maximum = 100.0,
    )
    val humidity = humidityPercent?.div(100.0)
    // Rainfall of 8 mm or more gives full intensity; 2 mm gives 0.25.
    val rainfall = decodeAtmosphereMeasurement(
        current = current,
        units = units,
        key = "precipitation",
        unit = "mm",
    )?.div(8.0)
        ?.coerceAtMost(1.0)
    // For snow, both precipitation and snowfall must be present. Example: 1.5 cm snowfall gives
    // 0.25, and 4 mm precipitation gives 0.5 × 0.6 = 0.3, so the result is 0.3. Other known
    // conditions give 0, and an unknown condition gives null.
    val snow = when (condition) {
        DashboardWeatherCondition.SNOW ->
            rainfall?.let { precipitation ->
                decodeAtmosphereMeasurement(
                    current = current,
                    units = units,
                    key = "snowfall",
                    unit = "cm",
                )?.div(6.0)?.coerceAtMost(1.0)?.let { max(it, precipitation * 0.6) }
            }
        null -> null
        else -> 0.0
    }
    val storm = when (condition) {
        // During a thunderstorm, intensity is at least 0.55 even with light rain.
        DashboardWeatherCondition.THUNDERSTORM -> rainfall?.coerceAtLeast(0.55)
        null -> null
        else -> 0.0
    }
    val conditionCoverage = when (condition) {
        null -> null
        DashboardWeatherCondition.CLEAR -> 0.0
        DashboardWeatherCondition.PARTLY_CLOUDY -> 0.12
        DashboardWeatherCondition.OVERCAST -> 0.38
        DashboardWeatherCondition.FOG -> 0.62
        DashboardWeatherCondition.SNOW -> 0.36
        DashboardWeatherCondition.THUNDERSTORM -> 0.72
        else -> 0.45
    }
    // Density needs all four inputs. Example: cloud 0.5, humidity 0.8, rainfall 0.25 and RAIN
    // (0.45) give 0.34 + 0.096 + 0.05 + 0.45 = 0.936.
    val coverage = if (
        cloud != null &&
        humidity != null &&
        rainfall != null &&
        conditionCoverage != null
    ) {
        (cloud * 0.68 + humidity * 0.12 + rainfall * 0.20 + conditionCoverage).coerceAtMost(1.0)
    } else {
        null
    }
    val pressure = decodeAtmosphereMeasurement(
        current = current,
        units = units,
        key = "pressure_msl",
        unit = "hPa",
    )?.div(1_013.25)?.coerceIn(0.86, 1.14)
    val wind = decodeAtmosphereMeasurement(
        current = current,
        units = units,
        key = "wind_speed_10m",
        unit = "km/h",
    )?.div(75.0)?.coerceAtMost(1.0)
    val windDirection = decodeAtmosphereMeasurement(
        current = current,
        units = units,
        key = "wind_direction_10m",
        unit = "°",
        maximum = 360.0,
    )?.let { degrees -> Math.toRadians(degrees) }
    return WeatherAtmosphereSnapshot(
        cloudCoverage = cloud,
        cloudDensity = coverage,
        precipitationIntensity = rainfall,
        snowfallIntensity = snow,
        thunderIntensity = storm,
        humidity = humidity,
        pressure = pressure,
        windSpeed = wind,
        windDirection = windDirection,
    )
}

// Approximates the sun's altitude from local solar time to derive time-of-day lighting.
internal fun WeatherAtmosphereSnapshot.withTime(
    now: Instant,
    coordinate: MapCoordinate,
    offsetSeconds: Int?,
): WeatherAtmosphereSnapshot {
    // Without an offset, only the timestamp changes, and the lighting fields keep their previous
    // values.
    if (offsetSeconds == null) return copy(timestamp = now)
    // Shifting the instant by the offset and reading it as UTC gives local wall-clock time.
    val local = now
        .plusSeconds(offsetSeconds.toLong())
        .atOffset(ZoneOffset.UTC)
    val localSecond = local.toLocalTime().toSecondOfDay()
    val year = ((local.dayOfYear - 81) * 2.0 * PI) / 364.0
    // This is an equation-of-time correction in minutes, which depends on the day of the year.
    val equation = 9.87 * sin(2.0 * year) - 7.53 * cos(year) - 1.5 * sin(year)
    // 240 seconds of offset per degree gives the zone's reference meridian, so 3600 s gives 15°.
    val centralLongitude = offsetSeconds / 240.0
    // solarHour is hours from solar noon. Each degree east of the meridian moves solar time 4
    // minutes later.
    val solarHour = localSecond / 3_600.0 +
        (4.0 * (coordinate.longitude - centralLongitude) + equation) / 60.0 -
        12.0
    val hourAngle = (solarHour * PI) / 12.0
    val solarDeclination = 0.4095 * sin(local.dayOfYear * 0.0172 - 1.39)
    val latitude = Math.toRadians(coordinate.latitude)
    val solarAltitude = asin(
        (
            sin(latitude) * sin(solarDeclination) +
                cos(latitude) * cos(solarDeclination) * cos(hourAngle)
            ).coerceIn(-1.0, 1.0),
    )
    // Altitude is mapped linearly from -12° (0) to 0° (1). A smoothstep then eases darkness.
    // Example: -9° gives daylight 0.25 and darkness 0.84375.
    val daylight = ((Math.toDegrees(solarAltitude) + 12.0) / 12.0).coerceIn(0.0, 1.0)
    val nightDarkness = 1.0 - daylight * daylight * (3.0 - 2.0 * daylight)
    // Fractional seconds are added so that timeOfDay advances smoothly; 18:00 gives 0.75.
    val timelineSecond = localSecond + now.nano / 1_000_000_000.0
    return copy(
        timestamp = now,
        timeOfDay = timelineSecond / 86_400.0,
        sunElevation = solarAltitude,
        nightAmount = nightDarkness,
    )
}

/**
 * Returns an empty list if any required block, array or unit label is missing. Otherwise it reads
 * at most 32 entries, indexed by the time array.
 */
private fun decodeDailyWeather(root: JSONObject): List<DailyWeatherForecastSnapshot> {
    val units = root.optJSONObject("daily_units") ?: return emptyList()
    val validUnits = units.optString("time") == "unixtime" &&
        units.optString("temperature_2m_min") == "°C" &&
        units.optString("temperature_2m_max") == "°C"
    if (!validUnits) return emptyList()
    val daily = root.optJSONObject("daily") ?: return emptyList()
    val times = daily.optJSONArray("time") ?: return emptyList()
    val lows = daily.optJSONArray("temperature_2m_min") ?: return emptyList()
    val highs = daily.optJSONArray("temperature_2m_max") ?: return emptyList()
    val codes = daily.optJSONArray("weather_code") ?: return emptyList()
    val count = minOf(times.length(), 32)
    return buildList(count) {
        repeat(count) { index ->
            val timestamp = (times.opt(index) as? Number)?.toDouble() ?: return@repeat
            val low = (lows.opt(index) as? Number)?.toDouble() ?: return@repeat
            val high = (highs.opt(index) as? Number)?.toDouble() ?: return@repeat
            val code = (codes.opt(index) as? Number)?.toDouble() ?: return@repeat
            if (
                !timestamp.isFinite() ||
                timestamp.rem(1.0) != 0.0 ||
                timestamp !in 1.0..253_402_300_799.0 ||
                !low.isFinite() ||
                !high.isFinite() ||
                low !in -100.0..100.0 ||
                high !in -100.0..100.0 ||
                low > high ||
                !code.isFinite() ||
                code.rem(1.0) != 0.0 ||
                code !in 0.0..99.0
            ) {
                return@repeat
            }
            // An in-range code with no mapped condition still drops that day.
            val condition = dashboardWeatherCondition(code.toInt()) ?: return@repeat
            add(
                DailyWeatherForecastSnapshot(
                    timestamp = Instant.ofEpochSecond(timestamp.toLong()),
                    minimumCelsius = low,
                    maximumCelsius = high,
                    conditionCode = condition.key,
                ),
            )
        }
    }.distinctBy { it.timestamp }.sortedBy { it.timestamp }
}

internal fun weatherCoordinate(
    location: GeoPointSnapshot?,
    now: Instant,
): MapCoordinate? {
    val capturedAt = location?.capturedAt ?: return null
    if (location.coordinateSystem.lowercase(Locale.ROOT) !in DashboardFreshGpsSystems) return null
    // Positive age means the fix was taken before now.
    val age = java.time.Duration.between(capturedAt, now).toMillis()
    // Accepts ages from -5000 ms through 60000 ms inclusive, since until excludes the upper bound.
    if (age !in DashboardWeatherMostRecentGpsMs until DashboardWeatherMaximumGpsAgeMs + 1L) return null
    val coordinate = MapCoordinate(
        latitude = location.latitude,
        longitude = location.longitude,
        system = CoordinateSystem.WGS84,
    )
    // Returns null if MapCoordinate reports the latitude or longitude as not valid.
    return coordinate.takeIf { it.isValid }
}
