/*
 * Holds one location reading: coordinate, horizontal accuracy, capture time and provider, with
 * nullable altitude, speed, speed accuracy, heading and elapsed-time fields, which default to null
 * except altitude.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class DeviceLocationFix(
    val coordinate: MapCoordinate,
    val altitudeMeters: Double?,
    val horizontalAccuracyMeters: Double,
    val capturedAt: Instant,
    val provider: String,
    val speedMetersPerSecond: Double? = null,
    val speedAccuracyMetersPerSecond: Double? = null,
    val headingDegrees: Double? = null,
    val elapsedRealtimeMilliseconds: Long? = null,
)
