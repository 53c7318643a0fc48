package com.telnovel.tesla.data

import com.telnovel.tesla.model.LocationAvailability
import com.telnovel.tesla.model.ThemeDataSnapshot

/**
 * Planning gate: true once the held guidance fix is accurate, or once the
 * lease is no longer current.
 */
internal class PlanningFixCheck(
    private val repository: LiveThemeDataRepository,
    private val lease: LiveThemeDataRepository.RouteLease,
) : suspend (ThemeDataSnapshot) -> Boolean {
    override suspend fun invoke(snapshot: ThemeDataSnapshot): Boolean = synchronized(repository.lock) {
        // A stale lease opens the gate rather than leaving it waiting.
        if (!repository.routeLeaseIsCurrent(lease)) return true
        // Confirmed navigation GPS and available location are both required before the fix is
        // examined.
        if (
            !repository.navigationGpsState.isConfirmed() ||
            repository.locationRepository.availability() != LocationAvailability.AVAILABLE
        ) {
            return false
        }
        // This uses the held guidance fix, not the snapshot. A null fix keeps the gate closed.
        val activeFix = repository.guidanceLocations.value
        activeFix != null && dashboardNavigationHasAccurateGps(activeFix, repository.clock.instant())
    }
}
