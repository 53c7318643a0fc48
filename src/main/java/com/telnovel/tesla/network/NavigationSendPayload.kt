package com.telnovel.tesla.network

/**
 * Holds the status, VIN and vehicle name decoded from a navigation send reply.
 */
data class NavigationSendPayload(
    val status: String,
    val vin: String,
    val vehicleName: String
)
