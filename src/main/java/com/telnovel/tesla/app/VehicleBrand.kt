/*
 * Holds one vehicle brand's id, display name, logo and optional sport value.
 */
package com.telnovel.tesla.app

data class VehicleBrand(
    val id: String,
    val name: String,
    val logo: String,
    val sport: String? = null,
)
