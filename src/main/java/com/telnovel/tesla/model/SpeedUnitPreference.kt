package com.telnovel.tesla.model

/**
 * Selects kilometers per hour or miles per hour as the speed unit.
 */
enum class SpeedUnitPreference {
    KILOMETERS_PER_HOUR,
    MILES_PER_HOUR
}
