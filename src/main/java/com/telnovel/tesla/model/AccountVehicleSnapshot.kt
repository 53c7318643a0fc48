/*
 * Holds one vehicle's VIN and display name, with a telemetry status and pairing URL that may each
 * be null.
 */
package com.telnovel.tesla.model

data class AccountVehicleSnapshot(
    val vin: String,
    val displayName: String,
    val telemetryStatus: String?,
    val pairingUrl: String?,
)
