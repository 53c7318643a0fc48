/*
 * Waits for a location that is good enough for route planning or rerouting, always against a route
 * lease. Each waiter suspends on the repository's themeData flow until a check object accepts a
 * snapshot. It then reads the fix under repository.lock and returns null if the lease is no longer
 * current. Planning origins may be replaced by the startup state's correctedOrigin.
 * runRoutePlanUpdates watches the same flow and publishes a new lease generation once the retry
 * time has passed.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.MapCoordinate
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first

internal object CollectRoutePlansHelper {
    /**
     * Builds a RoutePlanCollector from every argument and suspends until its collect returns.
     */
    suspend fun collectRoutePlansLive(
        repository: LiveThemeDataRepository,
        fallback: DashboardVehicleNavigationTarget?,
        optionalStartup: Boolean,
        planner: DashboardRoutePlanner,
        result: MatchedDashboardRoute,
        lease: LiveThemeDataRepository.RouteLease,
        startup: DashboardRouteStartupState,
        forkJob: Slot<Job?>,
    ) = RoutePlanCollector(repository, fallback, optionalStartup, planner, result, lease, startup, forkJob).collect()

    /** Waits for an accurate held guidance fix; null once the lease is stale. */
    suspend fun planningFix(
        lease: LiveThemeDataRepository.RouteLease,
        repository: LiveThemeDataRepository,
        startup: DashboardRouteStartupState,
    ): DeviceLocationFix? {
        // The check runs outside the lock. So the fix is read again, and the lease is checked
        // again, under the lock below. A lease replaced in between gives null.
        repository.themeData.first(PlanningFixCheck(repository, lease))
        return synchronized(repository.lock) {
            // When correctedOrigin returns a coordinate, it replaces the fix's coordinate.
            // Otherwise the fix is returned unchanged.
            repository.guidanceLocations.value?.takeIf { repository.routeLeaseIsCurrent(lease) }
        }?.let { fix -> startup.correctedOrigin(fix.coordinate)?.let { fix.copy(coordinate = it) } ?: fix }
    }

    fun rerouteFix(repository: LiveThemeDataRepository, lease: LiveThemeDataRepository.RouteLease): DeviceLocationFix? =
        synchronized(repository.lock) {
            // The phone dashboard navigation's latest GPS is preferred over the guidance location.
            // The chosen fix must still pass the lease check and be accurate at the clock's
            // current instant.
            val fix = repository.phoneDashboardNavigation?.latestGps ?: repository.guidanceLocations.value
            fix?.takeIf {
                repository.routeLeaseIsCurrent(lease) && dashboardNavigationHasAccurateGps(it, repository.clock.instant())
            }
        }

    suspend fun awaitRerouteFix(repository: LiveThemeDataRepository, lease: LiveThemeDataRepository.RouteLease): DeviceLocationFix? {
        // Passing RerouteFixCheck does not guarantee a result, because rerouteFix repeats the
        // lease and accuracy checks under the lock.
        repository.themeData.first(RerouteFixCheck(repository, lease))
        return rerouteFix(repository, lease)
    }
}

/** Waits for an accurate current location and returns it, corrected to the startup anchor. */
internal suspend fun planningLocation(
    lease: LiveThemeDataRepository.RouteLease,
    repository: LiveThemeDataRepository,
    state: DashboardRouteStartupState,
): MapCoordinate? {
    // The snapshot read under the lock can differ from the one the check accepted, so the lease is
    // tested again there.
    repository.themeData.first(PlanningLocationCheck(repository, lease))
    val location = synchronized(repository.lock) {
        repository.mutableThemeData.value.currentLocation?.takeIf { repository.routeLeaseIsCurrent(lease) }
    } ?: return null
    // The stored latitude and longitude are labelled WGS84 before the startup correction is
    // applied.
    val coordinate = MapCoordinate(location.latitude, location.longitude, CoordinateSystem.WGS84)
    return state.correctedOrigin(coordinate) ?: coordinate
}

internal suspend fun validateSelectedOrigin(
    route: MatchedDashboardRoute,
    state: DashboardRouteStartupState,
    lease: LiveThemeDataRepository.RouteLease,
    repository: LiveThemeDataRepository,
) {
    // A stale lease gives no location, and then validation ends without throwing.
    val location = planningLocation(lease, repository, state) ?: return
    val recoveryVersion = synchronized(repository.lock) { repository.navigationGpsState.recoveryVersion }
    // The planned location and GPS recovery version saved on the route are compared with the
    // current ones. If a replan is needed, DashboardRouteOriginMoved is thrown.
    if (dashboardSelectedRouteNeedsReplan(route.planningLocation, route.gpsRecoveryVersion, location, recoveryVersion)) {
        throw DashboardRouteOriginMoved()
    }
}

/** A fallback route no longer fits once the origin has moved more than 50 m from where it was planned. */
internal fun validateFallbackOrigin(target: DashboardVehicleNavigationTarget?, route: MatchedDashboardRoute, location: MapCoordinate) {
    // With no fallback target, or no recorded planning location, there is nothing to compare. For
    // example, 50.0 m passes, while 50.1 m throws.
    target ?: return
    val planned = route.planningLocation ?: return
    if (dashboardFallbackOriginDistance(planned, location) > 50.0) throw DashboardRouteOriginMoved()
}

internal fun optionalPhoneFix(repository: LiveThemeDataRepository, lease: LiveThemeDataRepository.RouteLease): DeviceLocationFix? =
    synchronized(repository.lock) {
        // Unlike rerouteFix, this reads only the guidance location and never the dashboard
        // navigation GPS.
        repository.guidanceLocations.value?.takeIf {
            repository.routeLeaseIsCurrent(lease) && dashboardNavigationHasAccurateGps(it, repository.clock.instant())
        }
    }

internal fun currentFallbackFix(repository: LiveThemeDataRepository, lease: LiveThemeDataRepository.RouteLease): DeviceLocationFix? =
    synchronized(repository.lock) {
        // The fallback fix counts only while the lease is current and the fix is accurate now.
        // lastFallbackFix below returns it with neither check.
        repository.fallbackPhoneFix?.takeIf {
            repository.routeLeaseIsCurrent(lease) && dashboardNavigationHasAccurateGps(it, repository.clock.instant())
        }
    }

internal fun lastFallbackFix(repository: LiveThemeDataRepository): DeviceLocationFix? =
    synchronized(repository.lock) { repository.fallbackPhoneFix }

/** Re-evaluates which route lease navigation needs whenever the published snapshot changes. */
internal suspend fun runRoutePlanUpdates(repository: LiveThemeDataRepository) {
    // Runs for as long as the flow emits, and re-evaluates on every published snapshot.
    repository.themeData.collect {
        synchronized(repository.lock) {
            val retryAt = repository.routeRetryAt
            // The retry fires once the clock is at or after routeRetryAt. For example, a retry at
            // 10:00:05 fires on a snapshot seen at 10:00:05. routeRetryAt is cleared first so it
            // fires only once. Bumping the generation publishes a new lease value, while a null
            // lease stays null.
            if (retryAt != null && !repository.clock.instant().isBefore(retryAt)) {
                repository.routeRetryAt = null
                repository.routeLeases.value = repository.routeLeases.value?.let { it.copy(generation = it.generation + 1) }
            }
        }
    }
}
