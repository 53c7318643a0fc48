package com.telnovel.tesla.model

/**
 * Kinds of data a theme can depend on, from speed through phone battery.
 */
enum class ThemeDataRequirement {
    SPEED,
    VEHICLE,
    CURRENT_TRIP,
    LOCATION,
    NAVIGATION,
    NAVIGATION_STEPS,
    MEDIA,
    CLOCK,
    SIGNALS,
    WEATHER,
    LOCATION_LOCALITY,
    PHONE_BATTERY
}
