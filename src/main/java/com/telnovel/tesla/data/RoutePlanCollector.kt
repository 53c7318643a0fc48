/*
 * Runs one route guidance session from start to finish. It may first check the route origins, then
 * builds the stream of location fixes and starts the planner's guidance on the route. Each
 * guidance event goes to a RouteGuidanceCollector. The optionalStartup flag picks both the fix
 * stream and whether a start-fix function is passed.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.DeviceLocationFix


import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull

internal class RoutePlanCollector(
    private val repository: LiveThemeDataRepository,
    private val fallback: DashboardVehicleNavigationTarget?,
    private val optionalStartup: Boolean,
    private val planner: DashboardRoutePlanner,
    private val result: MatchedDashboardRoute,
    private val lease: LiveThemeDataRepository.RouteLease,
    private val startup: DashboardRouteStartupState,
    private val forkJob: Slot<Job?>,
) {
    suspend fun collect() {
        // Null guidanceLocations values are dropped, so both fix flows only see real fixes.
        val seedLocations = repository.guidanceLocations.filterNotNull()
        // Origins are only validated up front when a fallback target exists.
        if (fallback != null) {
            // If planningLocation returns null, the fallback check is skipped, but the selected
            // origin is still checked below.
            planningLocation(lease, repository, startup)?.let { location ->
                validateFallbackOrigin(fallback, result, location)
            }
            validateSelectedOrigin(result, startup, lease, repository)
        }
        // FilteredGpsFlow is used for optional startup; otherwise RoutePlanFixFlow rechecks origin
        // and GPS freshness on each fix until guidance starts.
        val fixes: Flow<DeviceLocationFix> = if (optionalStartup) {
            FilteredGpsFlow(seedLocations, repository, lease)
        } else {
            RoutePlanFixFlow(seedLocations, repository, result, startup, lease, fallback)
        }
        // Without optional startup, guidance gets no start-fix function (null).
        val startFix = if (optionalStartup) StartupFixFunction(repository, lease) else null
        val events = planner.engine.guidance(result.route, fixes, startFix, lease.isPhoneRoute)
        // Suspends until the event flow completes or throws; failures from the fix gate surface
        // here.
        events.collect(RouteGuidanceCollector(repository, lease, result, forkJob, fallback))
    }
}
