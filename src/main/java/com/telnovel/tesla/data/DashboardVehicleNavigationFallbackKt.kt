/*
 * Helpers for the fallback: accepting a live vehicle location as a navigation origin, building
 * GCJ-02 destination coordinates from raw readings, and measuring origin-to-target distance in one
 * coordinate system.
 */
@file:JvmName("DashboardVehicleNavigationFallbackKt")

package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.VehicleLocationSnapshot
import java.time.Duration
import java.time.Instant

/**
 * Returns navigationCoordinate only for gear D, R or N, a matching vin, source "tesla", a fix that
 * is neither cached nor stale, and a valid coordinate. The fix must be captured 0 to 15 s before
 * now, so future timestamps fail. A missing capturedAt yields null.
 */
internal fun trustedDashboardVehicleNavigationOrigin(
    location: VehicleLocationSnapshot,
    vin: String,
    driveGear: String?,
    now: Instant,
): MapCoordinate? {
    val capturedAt = location.capturedAt ?: return null
    val origin = location.navigationCoordinate
    return origin.takeIf {
        driveGear in setOf("D", "R", "N") &&
            location.vin == vin &&
            location.source == "tesla" &&
            !location.cached &&
            !location.stale &&
            Duration.between(capturedAt, now).toMillis() in 0L..15_000L &&
            it.isValid
    }
}

// Only coordinates inside the GCJ-02 coverage box are accepted.
internal fun dashboardBleNavigationCoordinate(latitude: Double, longitude: Double): MapCoordinate? =
    MapCoordinate(latitude, longitude, CoordinateSystem.GCJ02)
        .takeIf { it.isValid && latitude in 0.8293..55.8271 && longitude in 72.004..137.8347 }

/**
 * Both points are converted to GCJ-02 first, so inputs in different systems are measured alike.
 */
internal fun dashboardFallbackOriginDistance(origin: MapCoordinate, target: MapCoordinate): Double =
    dashboardLocationDistanceMeters(
        CoordinateTransforms.convert(origin, CoordinateSystem.GCJ02),
        CoordinateTransforms.convert(target, CoordinateSystem.GCJ02),
    )
