/*
 * Fetches fork-code enrichment of one matched route's steps outside the repository lock, then
 * applies it under the lock only if the lease, recovery state and matched route are unchanged.
 * Failures other than cancellation just mark the request complete.
 */
package com.telnovel.tesla.data

import java.util.concurrent.CancellationException

internal class RoutePlanEnrichment(
    private val repository: LiveThemeDataRepository,
    private val result: MatchedDashboardRoute,
    private val lease: LiveThemeDataRepository.RouteLease,
) {
    /** Runs the fork-code enrichment for one accepted planning result. */
    suspend fun run() {
        try {
            // Runs outside the lock; a null fork repository yields null and no step change.
            val enriched = repository.navigationForkRepository?.enrich(result.route.steps)
            synchronized(repository.lock) {
                if (!repository.routeLeaseIsCurrent(lease) || repository.guidanceRecovering ||
                    repository.matchedRoute != result) {
                    return@synchronized
                }
                enriched?.let { steps ->
                    val route = result.route.copy(steps = steps)
                    repository.matchedRoute = result.copy(route = route)
                    repository.guidanceState.enrich(route)
                    repository.navigationDiagnostics.emitRouteSteps(
                        "enriched",
                        route,
                        repository.navigationDiagnosticGeneration
                    )
                }
                // Set even when enrichment returned null, so RoutePlanScope sees the request as
                // done and does not launch it again.
                repository.forkRequestCompleted = true
                repository.publishNavigationLocked()
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation ends the coroutine rather than counting as a failure.
            throw cancelled
        } catch (_: Exception) {
            synchronized(repository.lock) {
                if (repository.routeLeaseIsCurrent(lease)) {
                    repository.forkRequestCompleted = true
                }
            }
        }
    }
}
