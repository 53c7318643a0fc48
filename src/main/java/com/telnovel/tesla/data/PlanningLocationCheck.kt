/*
 * Decides, under the repository lock, whether route preview may proceed: a stale lease passes at
 * once, otherwise GPS must be confirmed and the location available and accurate.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.LocationAvailability
import com.telnovel.tesla.model.ThemeDataSnapshot

/**
 * Preview gate: true once the current location is accurate, or once the lease
 * is no longer current.
 */
internal class PlanningLocationCheck(
    private val repository: LiveThemeDataRepository,
    private val lease: LiveThemeDataRepository.RouteLease,
) : suspend (ThemeDataSnapshot) -> Boolean {
    override suspend fun invoke(snapshot: ThemeDataSnapshot): Boolean = synchronized(repository.lock) {
        // Stale leases pass the gate immediately; the snapshot argument is never read.
        if (!repository.routeLeaseIsCurrent(lease)) return true
        if (
            !repository.navigationGpsState.isConfirmed() ||
            repository.locationRepository.availability() != LocationAvailability.AVAILABLE
        ) {
            // Unconfirmed GPS or unavailable location keeps the gate closed whatever the current
            // location is.
            return false
        }
        dashboardNavigationHasAccurateGps(
            repository.mutableThemeData.value.currentLocation,
            repository.clock.instant()
        )
    }
}
