/*
 * Turns a ThemeDataSnapshot into what the dashboard map needs to draw. dashboardMapInput converts
 * the snapshot location with mapCoordinate and keeps the navigation update only while it is recent
 * or simulated. It then picks a route, derives a phase through dashboardMapPhase, and chooses the
 * shown position, heading, anchor and overlays from that phase. When guidance has ended, is
 * recovering or route planning failed, the phase falls back to LOCATION and traffic overlays are
 * dropped. DashboardMapInput is the immutable result.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.NavigationRoadMarker
import com.telnovel.tesla.model.RouteTrafficSnapshot
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.DashboardNavigationPhase
import com.telnovel.tesla.model.GeoPointSnapshot
import com.telnovel.tesla.model.NavigationSimulationPhase
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.ThemeDataSnapshot
import java.time.Duration
import java.time.Instant
import kotlin.math.abs

/**
 * markerCoordinate and destination default from the earlier coordinate and route parameters, so
 * callers that pass only those get a marker at the shown position and a destination at the route
 * end.
 */
internal data class DashboardMapInput(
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

/**
 * Waiting takes priority over following. Following needs a navigation request and some coordinate,
 * and is suppressed during MATCHING. For example, requested true, coordinate true and phase
 * MATCHING gives LOCATION.
 */
internal fun dashboardMapPhase(
    navigationPhase: DashboardNavigationPhase?,
    waitingForFreshGps: Boolean,
    navigationRequested: Boolean,
    hasCoordinate: Boolean,
): DashboardMapPhase =
    when {
    waitingForFreshGps ||
        navigationPhase == DashboardNavigationPhase.WAITING_FOR_GPS -> DashboardMapPhase.WAITING
    navigationRequested &&
        hasCoordinate &&
        navigationPhase != DashboardNavigationPhase.MATCHING -> DashboardMapPhase.FOLLOWING
    else -> DashboardMapPhase.LOCATION
    }

/**
 * The coordinate system name is compared case-insensitively. An unknown name, or a coordinate that
 * fails isValid, yields null.
 */
internal fun GeoPointSnapshot.mapCoordinate(): MapCoordinate? {
    val system = when (coordinateSystem.lowercase()) {
        "gps", "wgs84" -> CoordinateSystem.WGS84
        "gcj-02", "gcj02" -> CoordinateSystem.GCJ02
        "bd09", "bd09ll" -> CoordinateSystem.BD09
        else -> return null
    }
    return MapCoordinate(latitude, longitude, system)
        .takeIf { it.isValid }
}

internal fun dashboardMapInput(
    snapshot: ThemeDataSnapshot,
    twoThirdsAnchor: Boolean = false,
    verticalOffsetDp: Float = 0f,
    now: Instant = Instant.now(),
    centerIndicator: Boolean = false,
): DashboardMapInput {
    val currentLocation = snapshot.currentLocation?.mapCoordinate()
    // Simulated updates skip the age window below. A live update received 90 s before now passes
    // and one received 130 s before fails; one stamped up to 1 s after now also passes.
    val sdkSimulation = snapshot.presentationSource == PresentationSource.SDK_SIMULATION
    // Live navigation updates are only trusted while they are recent (simulated ones always are).
    val navigation = snapshot.navigationMap?.takeIf { update ->
        sdkSimulation || Duration.between(update.receivedAt, now).toMillis() in -1_000..120_000
    }
    val guidanceEnded = navigation?.guidanceEnded == true
    val guidanceRecovering = navigation?.guidanceRecovering == true
    val routeFailed = navigation?.routePlanningError != null
    // In the ended, recovering or failed states the raw route is used. Otherwise a matched route
    // is used only if it has at least two points, or else the raw route is used. Invalid points
    // are dropped, and a missing route becomes an empty list.
    val route = when {
        guidanceEnded || guidanceRecovering || routeFailed -> navigation?.route
        else -> navigation?.matchedRoute?.points?.takeIf { it.size >= 2 }
            ?: navigation?.route
    }.orEmpty().filter { it.isValid }
    // Without a fresh navigation update, the session, phone and vehicle active flags count only
    // when the source is not LIVE.
    val activeNavigation = !guidanceEnded &&
        !guidanceRecovering &&
        !routeFailed &&
        (navigation != null ||
            snapshot.presentationSource != PresentationSource.LIVE &&
            (snapshot.navigationSession.active ||
                snapshot.phoneNavigation.active ||
                snapshot.vehicleNavigation.active))
    val guidanceCoordinate = navigation?.guidancePosition?.coordinate
        ?.takeIf { it.isValid }
    // The route start serves as the position only for an active live session that starts without
    // fresh GPS while the update reports FOLLOWING.
    val pendingRouteCoordinate = route.firstOrNull()?.takeIf {
        activeNavigation &&
            snapshot.presentationSource == PresentationSource.LIVE &&
            snapshot.navigationSession.active &&
            snapshot.navigationSession.startsWithoutFreshGps &&
            navigation?.phase == DashboardNavigationPhase.FOLLOWING
    }
    // The ended, recovering and failed states override the navigation phase and the
    // waiting-for-GPS flag.
    val phase = if (guidanceEnded || guidanceRecovering || routeFailed) {
        DashboardMapPhase.LOCATION
    } else {
        dashboardMapPhase(
            navigationPhase = navigation?.phase,
            waitingForFreshGps = snapshot.navigationSession.waitingForFreshGps,
            navigationRequested = activeNavigation,
            hasCoordinate = currentLocation != null ||
                guidanceCoordinate != null ||
                pendingRouteCoordinate != null,
        )
    }
    // While following with a navigation update, the shown position may be null because it does not
    // fall back to currentLocation. The marker coordinate below does fall back to it.
    val display = when {
        phase == DashboardMapPhase.WAITING -> route.firstOrNull() ?: currentLocation
        phase == DashboardMapPhase.FOLLOWING && navigation != null ->
            guidanceCoordinate ?: pendingRouteCoordinate
        else -> currentLocation
    }
    // This is also true in WAITING without an active request, so the anchor and offset follow the
    // route there too.
    val routeActive = activeNavigation || phase != DashboardMapPhase.LOCATION
    // The session id is the source name plus either the navigation session and route version, or
    // the destination name when no update was kept.
    return DashboardMapInput(
        phase = phase,
        sessionId = "${snapshot.presentationSource.name}:${
            navigation?.let { "${it.sessionId}:${it.routeVersion}" }
                ?: snapshot.navigationSession.destinationName
        }",
        coordinate = display,
        // Heading is only used while following, and not while the position is still taken from the route start.
        headingDegrees = (if (navigation != null) {
            navigation.guidanceHeading?.degrees
        } else {
            snapshot.currentLocation?.headingDegrees
        })?.takeIf {
            // abs(it) <= Double.MAX_VALUE is false for NaN and both infinities, so only finite
            // headings pass.
            phase == DashboardMapPhase.FOLLOWING &&
                abs(it) <= Double.MAX_VALUE &&
                (pendingRouteCoordinate == null || guidanceCoordinate != null)
        },
        speedKilometersPerHour = snapshot.speedKilometersPerHour,
        route = route,
        anchorFraction = if (centerIndicator) 0.5 else dashboardMapAnchorFraction(
            isFollowingVehicle = routeActive,
            stableVehicle = twoThirdsAnchor,
        ),
        verticalOffsetDp = if (routeActive && !centerIndicator) {
            // The caller's offset applies only while a route is active and the indicator is not
            // centered.
            verticalOffsetDp
        } else {
            0f
        },
        markerCoordinate = display ?: currentLocation,
        routeTraffic = if (guidanceEnded || guidanceRecovering || routeFailed) {
            // Traffic is cleared in the ended, recovering and failed states so that a stale
            // colouring is not drawn.
            null
        } else {
            navigation?.routeTraffic
        },
        routeTrafficBase = if (guidanceEnded || guidanceRecovering || routeFailed) {
            null
        } else {
            navigation?.routeTrafficBase
        },
        matchedRouteCoordinate = guidanceCoordinate
            ?.takeIf { phase == DashboardMapPhase.FOLLOWING },
        destination = route.lastOrNull()?.takeIf {
            // The destination is kept unless the update marks the segment as not final. With no
            // update, null != false keeps it.
            navigation?.routeSegmentIsFinal != false
        },
        motionPaused = snapshot.navigationSimulation
            ?.phase == NavigationSimulationPhase.PAUSED,
        roadMarkers = if (
            phase == DashboardMapPhase.FOLLOWING && navigation != null
        ) {
            // Road markers are shown only while following with a kept navigation update.
            snapshot.navigationRoadMarkers
        } else {
            emptyList()
        },
        usesNavigationMap = snapshot.presentationSource
 == PresentationSource.LIVE ||
            snapshot.presentationSource == PresentationSource.SDK_SIMULATION,
    )
}
