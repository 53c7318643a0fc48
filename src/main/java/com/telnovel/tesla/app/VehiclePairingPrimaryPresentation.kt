/*
 * Holds display text plus enabled and busy flags for the primary control.
 */
package com.telnovel.tesla.app

data class VehiclePairingPrimaryPresentation(
    val title: String,
    val enabled: Boolean,
    val busy: Boolean,
)
