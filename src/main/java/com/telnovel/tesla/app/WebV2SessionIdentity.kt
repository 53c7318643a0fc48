/*
 * Holds one flat record of which owner, vehicle session, presentation and navigation route state a
 * web view belongs to. As a data class, two instances are equal only when every field matches.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.DashboardNavigationPhase
import com.telnovel.tesla.model.PresentationSource

/**
 * The route fields may be null, while the activity flags, destinations and sources are never null.
 */
data class WebV2SessionIdentity(
    val owner: String,
    val brand: String?,
    val vehicleSessionGeneration: String?,
    val presentation: PresentationSource,
    val routeSession: String?,
    val routeVersion: Long?,
    val routeState: String?,
    val routePhase: DashboardNavigationPhase?,
    val matchedRouteId: String?,
    val guidanceEnded: Boolean,
    val guidanceRecovering: Boolean,
    val navigationActive: Boolean,
    val waitingForGps: Boolean,
    val phoneActive: Boolean,
    val vehicleActive: Boolean,
    val phoneDestination: String,
    val vehicleDestination: String,
    val sessionDestination: String,
    val phoneProvider: String?,
    val phoneSource: String,
    val vehicleSource: String,
)
