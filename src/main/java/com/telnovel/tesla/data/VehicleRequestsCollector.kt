/*
 * Starts one coroutine on the given scope for each enabled navigation, battery or trip flag, plus
 * a signal loop when observation is on or the theme requires SIGNALS. The method returns as soon
 * as these coroutines are launched. The signal loop does one immediate collection first, then
 * repeats after each wait.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.ThemeDataRequirement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal class VehicleRequestsCollector(
    private val navigation: Boolean,
    private val battery: Boolean,
    private val trip: Boolean,
    private val observation: Boolean,
    private val requirements: Set<ThemeDataRequirement>,
    private val repository: LiveThemeDataRepository,
) {
    suspend fun collect(scope: CoroutineScope) {
        if (navigation) scope.launch { repository.collectNavigationRequests() }
        if (battery) scope.launch { repository.collectBatteryRequests() }
        if (trip) scope.launch { repository.collectTripRequests() }
        // With only SIGNALS required, the loop wakes solely on refresh requests, and every such
        // collection is immediate.
        if (observation || ThemeDataRequirement.SIGNALS in requirements) scope.launch {
            if (!isActive) return@launch
            repository.collectSignals(true)
            while (true) {
                // Observation polls with a timeout; otherwise wait for an explicit refresh request.
                val immediate = if (observation) {
                    // A timeout gives null, so if nothing is observed within 1500 ms the loop
                    // still collects, but with immediate false.
                    withTimeoutOrNull(1500) { awaitSignalObservation(repository) } == true
                } else {
                    repository.signalRefreshRequests.receive()
                    true
                }
                // Checked after the wait so that a cancelled scope stops without collecting one
                // more time.
                if (!isActive) break
                repository.collectSignals(immediate)
            }
        }
    }
}
