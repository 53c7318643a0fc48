/*
 * One vehicle's required VIN and name, with optional telemetry status and pairing URL.
 */
package com.telnovel.tesla.network

data class AccountVehicleDto(
    val vin: String,
    val displayName: String,
    val telemetryStatus: String?,
    val pairingUrl: String?
)
