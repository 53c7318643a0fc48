/*
 * Holds a latitude/longitude pair with its coordinate system; capture time, heading and accuracy
 * may be null.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class GeoPointSnapshot(
    val latitude: Double,
    val longitude: Double,
    val coordinateSystem: String,
    val capturedAt: Instant?,
    val headingDegrees: Double? = null,
    val horizontalAccuracyMeters: Double? = null,
)
