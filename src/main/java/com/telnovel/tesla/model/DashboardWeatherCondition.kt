/*
 * Gives each weather condition a string key and an integer web value, and looks a condition up by
 * key.
 */
package com.telnovel.tesla.model

enum class DashboardWeatherCondition(val key: String, val webValue: Int) {
    CLEAR("clear", 0),
    PARTLY_CLOUDY("partlyCloudy", 1),
    OVERCAST("overcast", 2),
    FOG("fog", 3),
    DRIZZLE("drizzle", 4),
    RAIN("rain", 5),
    FREEZING_RAIN("freezingRain", 6),
    SNOW("snow", 7),
    SHOWERS("showers", 8),
    THUNDERSTORM("thunderstorm", 9);

    companion object {
        /**
         * Matching is exact and case-sensitive, and an unknown key gives null, which forecastFor
         * uses to drop entries.
         */
        fun fromKey(key: String): DashboardWeatherCondition? = entries.firstOrNull { it.key == key }
    }
}
