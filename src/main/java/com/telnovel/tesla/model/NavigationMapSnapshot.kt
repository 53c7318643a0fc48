/*
 * Immutable value holding one navigation map state for a session: the route as coordinates, its
 * revision and receipt time, plus optional guidance, traffic and planning details.
 */
package com.telnovel.tesla.model

import java.time.Instant

/**
 * Only the first five properties are required; the rest default to null, false, version 1 or
 * WAITING_FOR_GPS, so copy() can change single fields.
 */
data class NavigationMapSnapshot(
    val sessionId: String,
    val revision: Long,
    val state: String,
    val route: List<MapCoordinate>,
    val receivedAt: Instant,
    val routeVersion: Long = 1,
    val phase: DashboardNavigationPhase = DashboardNavigationPhase.WAITING_FOR_GPS,
    val matchedRoute: DrivingRouteCandidate? = null,
    val routePlanningError: String? = null,
    val routeStepsOriginSource: String? = null,
    val routeSegmentIndex: Int? = null,
    val routeSegmentIsFinal: Boolean? = null,
    val guidanceHeading: NavigationHeadingSnapshot? = null,
    val guidancePosition: NavigationPositionSnapshot? = null,
    val guidanceEnded: Boolean = false,
    val guidanceRecovering: Boolean = false,
    val routeTraffic: RouteTrafficSnapshot? = null,
    val routeTrafficBase: RouteTrafficSnapshot? = null,
    val finalDestinationArrived: Boolean = false,
    val navigationTraffic: NavigationTrafficSnapshot? = null,
    val baiduGuidanceActive: Boolean = false
)
