package com.telnovel.tesla.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

internal class RoutePlanScope(
    private val lease: LiveThemeDataRepository.RouteLease,
    private val fallback: DashboardVehicleNavigationTarget?,
    private val repository: LiveThemeDataRepository,
    private val optionalStartup: Boolean,
    private val planner: DashboardRoutePlanner,
    private val result: MatchedDashboardRoute,
    private val startup: DashboardRouteStartupState,
) {
    /**
     * Keeps the route owner alive until it is cancelled. Live leases also
     * launch the live planning work; without a fallback target the matched
     * route gets one fork-code enrichment request.
     */
    suspend fun CoroutineScope.run() {
        // The holder goes to the live collector before any job exists. It stays null when
        // enrichment is not launched below.
        val fork = Slot<Job?>(null)
        if (lease.mode == DashboardRoutePlanningMode.LIVE) {
            launch {
                CollectRoutePlansHelper.collectRoutePlansLive(
                    repository,
                    fallback,
                    optionalStartup,
                    planner,
                    result,
                    lease,
                    startup,
                    fork,
                )
            }
        }
        if (fallback == null) {
            // Without a fallback target, fork code is used as best-effort enrichment.
            val forkRequested = synchronized(repository.lock) {
                !repository.forkRequestCompleted && !repository.guidanceRecovering
            }
            if (forkRequested) {
                fork.element = launch {
                    RoutePlanEnrichment(repository, result, lease).run()
                }
            }
        }
        // This suspends until cancellation, so the launched children live exactly as long as the
        // route owner. It never returns normally.
        awaitCancellation()
    }
}
