/*
 * Holds one vehicle row for picking, with a selectable flag and optional reason.
 */
package com.telnovel.tesla.app

internal data class TeslaVehicleOption(
    val vin: String,
    val displayName: String,
    val modelName: String? = null,
    val onlineState: String? = null,
    val selectable: Boolean = true,
    val unavailableReason: String? = null,
)
