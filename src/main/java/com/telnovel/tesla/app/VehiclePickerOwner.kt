/*
 * One value-comparable identity key for a vehicle picker's owner and session.
 */
package com.telnovel.tesla.app

data class VehiclePickerOwner(
    val issuer: String,
    val subject: String,
    val authorizationGeneration: String,
    val phoneSession: VehiclePickerPhoneSession,
)
