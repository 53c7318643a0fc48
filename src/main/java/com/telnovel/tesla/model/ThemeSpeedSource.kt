package com.telnovel.tesla.model

/**
 * The four speed sources a theme can name: BLUETOOTH, OBD, GPS, HOLD.
 */
enum class ThemeSpeedSource {
    BLUETOOTH,
    OBD,
    GPS,
    HOLD
}
