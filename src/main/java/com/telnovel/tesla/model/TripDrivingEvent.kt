/*
 * One trip driving event; only its type is required, while id, time, readings and position may
 * each be null.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class TripDrivingEvent(
    val eventId: String?,
    val eventType: String,
    val timestamp: Instant?,
    val speedKilometersPerHour: Double?,
    val accelerationMetersPerSecondSquared: Double?,
    val powerKilowatts: Double?,
    val latitude: Double?,
    val longitude: Double?,
)
