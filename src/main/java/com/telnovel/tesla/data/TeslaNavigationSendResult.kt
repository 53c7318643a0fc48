/*
 * Outcome of a destination send: a status, the target VIN and the vehicle name.
 */
package com.telnovel.tesla.data

data class TeslaNavigationSendResult(
    val status: String,
    val vin: String,
    val vehicleName: String,
)
