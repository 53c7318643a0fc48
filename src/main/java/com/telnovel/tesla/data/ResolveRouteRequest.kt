/*
 * Builds a route request toward the configured target, then commits it only while the lease stays
 * current. Fixes are read first, and the lease is checked under the lock afterwards. A stale
 * lease, or an origin closer than 20 to the target, ends with a CancellationException; in the
 * second case arrival is published first.
 */
package com.telnovel.tesla.data

import java.util.concurrent.CancellationException


// Prefers the current phone fix, then the last phone fix, then the trusted vehicle position.
internal suspend fun resolveRouteRequest(
    repository: LiveThemeDataRepository,
    configuredTarget: DashboardVehicleNavigationTarget,
    originSourceLabel: Slot<String?>,
    lease: LiveThemeDataRepository.RouteLease,
    routeStartupState: DashboardRouteStartupState,
    currentRequest: Slot<DashboardRouteRequest?>,
): DashboardRouteRequest {
    val currentFix = currentFallbackFix(repository, lease)
    val lastFix = lastFallbackFix(repository)
    val vehicleOrigin = synchronized(repository.lock) {
        repository.trustedVehicleFallbackOriginLocked(lease)
    }
    val request = if (currentFix != null) {
        DashboardRouteRequest(currentFix.coordinate, configuredTarget.coordinate, emptyList(), currentFix)
    } else if (lastFix != null) {
        // The label is written only for fallback origins; the current-fix branch leaves it
        // unchanged.
        originSourceLabel.element = "last_phone_gps"
        DashboardRouteRequest(lastFix.coordinate, configuredTarget.coordinate, emptyList())
    } else {
        // With neither phone fix nor vehicle origin, this throws IllegalStateException carrying
        // "waiting_for_fresh_gps".
        val origin = checkNotNull(vehicleOrigin) { "waiting_for_fresh_gps" }
        originSourceLabel.element = "vehicle_gps"
        DashboardRouteRequest(origin, configuredTarget.coordinate, emptyList())
    }

    synchronized(repository.lock) {
        if (!repository.routeLeaseIsCurrent(lease)) {
            throw CancellationException("stale navigation lease")
        }
        routeStartupState.gpsRecoveryVersion = repository.navigationGpsState.recoveryVersion
    }
    if (dashboardFallbackOriginDistance(
            request.origin,
            configuredTarget.coordinate,
        ) < 20.0
    ) {
        // The lease is re-checked because the lock was released after the previous block.
        synchronized(repository.lock) {
            if (repository.routeLeaseIsCurrent(lease)) {
                repository.vehicleNavigationFallback.arrive(configuredTarget)
                repository.publishNavigationLocked()
            }
        }
        throw CancellationException("vehicle already at destination")
    }
    // This is set only after every cancellation check has passed.
    currentRequest.element = request
    return request
}
