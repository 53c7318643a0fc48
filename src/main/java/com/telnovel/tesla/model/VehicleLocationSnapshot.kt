package com.telnovel.tesla.model

import java.time.Instant

data class VehicleLocationSnapshot(
    val vin: String,
    val displayName: String?,
    val coordinate: MapCoordinate,
    val gcj02Coordinate: MapCoordinate?,
    val heading: Double?,
    val capturedAt: Instant?,
    val receivedAt: Instant?,
    val source: String?,
    val cached: Boolean,
    val stale: Boolean,
    val fallbackReason: String?
) {
    /** The server's GCJ-02 correction when it sent one, else the reported coordinate. */
    val navigationCoordinate: MapCoordinate
        get() = gcj02Coordinate ?: coordinate
}
