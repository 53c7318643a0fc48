/*
 * Contract for finding driving route candidates, committing to one, and turning location fixes
 * into guidance events; only the coordinate-based routes and select have no default body.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.model.MapCoordinate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

interface DashboardRouteEngine {
    val recoverySignals: Flow<Unit> get() = emptyFlow()

    /**
     * Awaits the request builder once, then delegates to the coordinate overload with its origin,
     * destination and waypoints.
     */
    suspend fun routes(request: suspend () -> DashboardRouteRequest): List<DrivingRouteCandidate> {
        val resolved = request()
        return routes(resolved.origin, resolved.destination, resolved.waypoints)
    }

    suspend fun routes(
        origin: MapCoordinate,
        destination: MapCoordinate,
        waypoints: List<MapCoordinate>,
    ): List<DrivingRouteCandidate>

    suspend fun select(route: DrivingRouteCandidate)

    /**
     * By default this emits nothing, so an implementation that does not override it completes at
     * once.
     */
    fun guidance(
        route: DrivingRouteCandidate,
        locations: Flow<DeviceLocationFix>,
        optionalStartupFix: (suspend () -> DeviceLocationFix?)? = null,
        voiceGuidance: Boolean = false,
    ): Flow<DashboardGuidanceEvent> = emptyFlow()
}
