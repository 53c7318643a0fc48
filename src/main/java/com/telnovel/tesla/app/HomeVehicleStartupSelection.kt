/*
 * Pairs an issuer:subject account string with the chosen vehicle VIN.
 */
package com.telnovel.tesla.app

data class HomeVehicleStartupSelection(
    val account: String,
    val vin: String,
)
