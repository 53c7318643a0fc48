/*
 * Enumerates the states a speed feed can be in, including permission and location problems.
 */
package com.telnovel.tesla.app

internal enum class SpeedFeedAvailability {
    AVAILABLE,
    PERMISSION_REQUIRED,
    PERMISSION_DENIED,
    LOCATION_DISABLED,
    WAITING,
    STALE,
    ERROR
}
