package com.telnovel.tesla.data

import com.telnovel.tesla.model.ThemeDataRequirement

internal class WeatherCombiner {
    // Yields the generation only while weather data is required, otherwise null.
    operator fun invoke(
        requirements: Set<ThemeDataRequirement>,
        generation: Long,
    ): Long? {
        // Requirements without WEATHER and generation 3 give null, which ends monitoring.
        return generation.takeIf { ThemeDataRequirement.WEATHER in requirements }
    }
}
