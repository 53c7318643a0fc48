/*
 * Carries one vehicle command: a domain, a name and optional string parameters, empty by default.
 */
package com.telnovel.tesla.vehicleble

data class TeslaVehicleCommand(
    val domain: String,
    val name: String,
    val parameters: Map<String, String> = emptyMap(),
)
