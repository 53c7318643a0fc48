/*
 * Gates each location fix on its way into route guidance. Until guidance has started, every fix
 * triggers a recheck of the selected origin and requires confirmed, available GPS. The incoming
 * fix is then replaced by the repository's current location, after checking that location against
 * the fallback target and the planned origin. Once guidance has started, fixes pass through
 * unchanged.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.LocationAvailability

import kotlinx.coroutines.flow.FlowCollector

/** Revalidates the selected origin and the current GPS fix before passing each fix downstream. */
internal class RoutePlanFixCollector(
    private val downstream: FlowCollector<DeviceLocationFix>,
    private val repository: LiveThemeDataRepository,
    private val route: MatchedDashboardRoute,
    private val state: DashboardRouteStartupState,
    private val lease: LiveThemeDataRepository.RouteLease
    , private val target: DashboardVehicleNavigationTarget?
) : FlowCollector<DeviceLocationFix> {
    override suspend fun emit(value: DeviceLocationFix) {
        // This read only decides whether to revalidate; guidanceStarted is read again under the
        // lock below for the actual gate.
        val started = synchronized(repository.lock) { repository.guidanceStarted }
        if (!started) validateSelectedOrigin(route, state, lease, repository)
        val fix =
            synchronized(repository.lock) {
                if (!repository.guidanceStarted) {
                    // check throws IllegalStateException("waiting_for_fresh_gps") when GPS is
                    // unconfirmed or location is unavailable.
                    check(
                        repository.navigationGpsState.isConfirmed() &&
                            repository.locationRepository.availability() ==
                                LocationAvailability.AVAILABLE,
                    ) { "waiting_for_fresh_gps" }
                }
                if (repository.guidanceStarted) value
                else requireNotNull(repository.guidanceLocations.value).also { current ->
                    validateFallbackOrigin(target, route, current.coordinate)
                    // Throws DashboardRouteOriginMoved when the current coordinate or GPS recovery
                    // version no longer matches what the route was planned from.
                    if (
                        dashboardSelectedRouteNeedsReplan(
                            route.planningLocation,
                            route.gpsRecoveryVersion,
                            current.coordinate,
                            repository.navigationGpsState.recoveryVersion,
                        )
                    ) throw DashboardRouteOriginMoved()
                }
            }
        // Emitted after leaving the synchronized block, since a suspending call cannot run inside
        // it.
        downstream.emit(fix)
    }
}
