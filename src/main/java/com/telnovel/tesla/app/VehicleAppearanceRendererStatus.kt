/*
 * Pairs a renderer's availability with an optional message.
 */
package com.telnovel.tesla.app

data class VehicleAppearanceRendererStatus(
    val availability: VehicleAppearanceRendererAvailability,
    val message: String? = null
)
