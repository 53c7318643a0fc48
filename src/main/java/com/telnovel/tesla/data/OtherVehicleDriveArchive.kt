/*
 * Holds a brand's drives plus the availability flag that projection checks first.
 */
package com.telnovel.tesla.data

data class OtherVehicleDriveArchive(
    val brand: String,
    val drives: List<OtherVehicleDrive>,
    val available: Boolean,
)
