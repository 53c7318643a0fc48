/*
 * One end point of a trip; its coordinates and name may each be null.
 */
package com.telnovel.tesla.model

data class TripEndpoint(
    val latitude: Double?,
    val longitude: Double?,
    val name: String?,
)
