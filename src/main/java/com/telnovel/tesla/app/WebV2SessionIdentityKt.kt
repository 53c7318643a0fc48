/*
 * Builds a session identity from a theme data snapshot and a caller-supplied owner. The JvmName
 * annotation lets Java callers reach it as WebV2SessionIdentityKt.webV2SessionIdentity.
 */
@file:JvmName("WebV2SessionIdentityKt")

package com.telnovel.tesla.app

import com.telnovel.tesla.model.ThemeDataSnapshot

/**
 * routeSession falls back to navigationSession.sessionId when the map or its sessionId is null.
 * The other route fields turn null when the map is absent, and the == true checks make the
 * guidance flags false then. For example, with no map and a session id of "s1", routeSession is
 * "s1", routeVersion is null and guidanceEnded is false. phoneActive is true if either the
 * navigation session or phone navigation is active.
 */
fun webV2SessionIdentity(
    snapshot: ThemeDataSnapshot,
    owner: String,
): WebV2SessionIdentity = WebV2SessionIdentity(
    owner = owner,
    brand = snapshot.vehicleBrandName,
    vehicleSessionGeneration = snapshot.vehicleSessionGeneration,
    presentation = snapshot.presentationSource,
    routeSession = snapshot.navigationMap?.sessionId ?: snapshot.navigationSession.sessionId,
    routeVersion = snapshot.navigationMap?.routeVersion,
    routeState = snapshot.navigationMap?.state,
    routePhase = snapshot.navigationMap?.phase,
    matchedRouteId = snapshot.navigationMap?.matchedRoute?.id,
    guidanceEnded = snapshot.navigationMap?.guidanceEnded == true,
    guidanceRecovering = snapshot.navigationMap?.guidanceRecovering == true,
    navigationActive = snapshot.navigationActive,
    waitingForGps = snapshot.navigationWaitingForFreshGps,
    phoneActive = snapshot.navigationSession.active || snapshot.phoneNavigation.active,
    vehicleActive = snapshot.vehicleNavigation.active,
    phoneDestination = snapshot.phoneNavigation.destination,
    vehicleDestination = snapshot.vehicleNavigation.destination,
    sessionDestination = snapshot.navigationSession.destinationName,
    phoneProvider = snapshot.navigationSession.mapProvider,
    phoneSource = snapshot.phoneNavigation.source,
    vehicleSource = snapshot.vehicleNavigation.source,
)
