/*
 * On each recovery signal, drops the matched route and leases and marks guidance as recovering,
 * but only when the stored planning error is one of the two timeout values.
 */
package com.telnovel.tesla.data

import kotlinx.coroutines.flow.FlowCollector

internal class RecoverySignalCollector(
    private val repository: LiveThemeDataRepository,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Every field changes under repository.lock, and the publish call runs inside it, so no
        // reader sees a half-cleared route.
        synchronized(repository.lock) {
            if (
                repository.routePlanningError == "route_engine_timeout" ||
                repository.routePlanningError == "reroute_engine_timeout"
            ) {
                repository.matchedRoute = null
                repository.phoneNavigationState.setRoute(null)
                repository.guidanceRecovering = true
                // Counts recoveries, adding one per signal that matched.
                repository.guidanceRecovery += 1
                repository.routePlanningError = null
                repository.routeRetryAt = null
                repository.routeLeases.value = null
                repository.publishNavigationLocked()
            }
        }
    }
}
