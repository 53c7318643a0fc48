/*
 * Compared by value to check that pairing still targets the same account.
 */
package com.telnovel.tesla.app

data class VehiclePairingIdentity(
    val vin: String?,
    val issuer: String?,
    val subject: String?,
    val generation: String?,
)
