/*
 * Wraps a device fix with a recording-only flag and defines the shared coordinate distance helper
 * used by the locality checks.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.RouteTrafficGeometry

data class DashboardLocationUpdate(
    val fix: DeviceLocationFix,
    val recordingOnly: Boolean = false,
)

internal fun dashboardLocationDistanceMeters(a: MapCoordinate, b: MapCoordinate): Double =
    RouteTrafficGeometry.distance(a, b)
