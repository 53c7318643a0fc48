package com.telnovel.tesla.app

import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.NavigationRoadMarker
import com.telnovel.tesla.model.RouteTrafficSnapshot

/**
 * Defaults reuse earlier fields: markerCoordinate falls back to coordinate, and destination to the
 * route's last point, which is null when the route is empty.
 */
data class DashboardMapInput(
    val phase: DashboardMapPhase,
    val sessionId: String,
    val coordinate: MapCoordinate?,
    val headingDegrees: Double?,
    val speedKilometersPerHour: Double?,
    val route: List<MapCoordinate>,
    val anchorFraction: Double,
    val verticalOffsetDp: Float,
    val markerCoordinate: MapCoordinate? = coordinate,
    val routeTraffic: RouteTrafficSnapshot? = null,
    val routeTrafficBase: RouteTrafficSnapshot? = null,
    val matchedRouteCoordinate: MapCoordinate? = null,
    val destination: MapCoordinate? = route.lastOrNull(),
    val motionPaused: Boolean = false,
    val roadMarkers: List<NavigationRoadMarker> = emptyList(),
    val usesNavigationMap: Boolean = false,
)
