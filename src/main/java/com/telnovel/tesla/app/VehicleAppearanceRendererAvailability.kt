/*
 * Availability states a renderer can report through its status.
 */
package com.telnovel.tesla.app

enum class VehicleAppearanceRendererAvailability {
    PREPARING,
    READY,
    UNAVAILABLE,
    ERROR
}
