/*
 * Builds a route request from the latest device fix to a fixed destination with no waypoints. The
 * fix is attached as the location only when its GPS is judged accurate at the clock's current
 * time.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.MapCoordinate
import java.time.Instant

internal class DashboardRoutePlannerReplanPhoneDestinationRoutes(
private val latestFix: suspend () -> DeviceLocationFix,
private val destination: MapCoordinate,
private val clock: () -> Instant
) {
suspend operator fun invoke(): DashboardRouteRequest {
        val fix = latestFix()
        return DashboardRouteRequest(
            origin = fix.coordinate,
            destination = destination,
            waypoints = emptyList(),
            location = fix.takeIf { dashboardNavigationHasAccurateGps(it, clock()) }
        )
    }
}
