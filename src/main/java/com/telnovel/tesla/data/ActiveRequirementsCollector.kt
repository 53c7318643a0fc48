/*
 * Watches the route planning mode derived from the repository's active requirements. Each time the
 * mode changes, it republishes navigation under the repository lock and, while a mode is set, runs
 * route plan updates alongside route plan collection until the next change.
 */
package com.telnovel.tesla.data

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

internal class ActiveRequirementsCollector(
    private val repository: LiveThemeDataRepository,
) {
    suspend fun collect() {
        repository.activeRequirements
            .map(::dashboardRoutePlanningMode)
            .distinctUntilChanged()
            .collectLatest { routePlanningMode ->
                synchronized(repository.lock) {
                    repository.publishNavigationLocked()
                }
                // Route plans are only gathered while some requirement needs route planning.
                if (routePlanningMode != null) {
                    // coroutineScope suspends until both children finish, so route planning runs
                    // until cancellation.
                    coroutineScope {
                        launch { runRoutePlanUpdates(repository) }
                        repository.collectRoutePlans()
                    }
                }
            }
    }
}
