/*
 * Applies guidance events for one matched route under the repository lock. An event is applied
 * only while the route lease is current and the repository's matched route has the same id.
 * Applied events update the guidance state, repository flags, phone navigation state and published
 * navigation. Rerouting and failure cancel the fork job. Junction events are recorded together
 * with whether they were applied.
 */
package com.telnovel.tesla.data

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

/**
 * Applies guidance events for a matched route while its lease and route are still
 * current, and records whether each junction event was delivered.
 */
internal class RouteGuidanceCollector(
    private val repository: LiveThemeDataRepository,
    private val lease: LiveThemeDataRepository.RouteLease,
    private val route: MatchedDashboardRoute,
    private val forkJob: Slot<Job?>,
    private val fallback: DashboardVehicleNavigationTarget?,
) : FlowCollector<DashboardGuidanceEvent> {
    override suspend fun emit(value: DashboardGuidanceEvent) {
        synchronized(repository.lock) {
            // A stale event changes nothing, but a junction is still recorded with delivered
            // false.
            val delivered = if (
                !repository.routeLeaseIsCurrent(lease) ||
                repository.matchedRoute?.route?.id != route.route.id
            ) {
                false
            } else {
                // During recovery, an Ended event returns before the guidance state sees it, and
                // nothing is recorded.
                if (repository.guidanceRecovering && value is DashboardGuidanceEvent.Ended) return
                // The guidance state takes each applied event before the per-type handling, so
                // shouldAdvanceSegment below sees it.
                repository.guidanceState.accept(value)
                when (value) {
                    DashboardGuidanceEvent.Started -> {
                        repository.guidanceStarted = true
                        repository.phoneDashboardNavigation?.hasStarted = true
                        repository.publishNavigationLocked()
                    }
                    DashboardGuidanceEvent.Rerouting -> {
                        repository.phoneDashboardNavigation?.offRoute?.resetEvidence()
                        // Rerouting and failure both enter recovery and clear the phone route.
                        // Failure also stores its reason as the planning error.
                        repository.guidanceRecovering = true
                        repository.phoneNavigationState.setRoute(null)
                        forkJob.element?.cancel()
                        repository.publishNavigationLocked()
                    }
                    is DashboardGuidanceEvent.Failed -> {
                        repository.guidanceRecovering = true
                        repository.phoneNavigationState.setRoute(null)
                        repository.routePlanningError = value.reason
                        forkJob.element?.cancel()
                        repository.publishNavigationLocked()
                    }
                    // Rerouted resumes guidance on this lease with forward false.
                    DashboardGuidanceEvent.Rerouted ->
                        repository.recoverGuidanceLocked(lease, forward = false)
                    is DashboardGuidanceEvent.Ended -> if (
                        !route.segmentIsFinal && value.arrived
                    ) {
                        repository.recoverGuidanceLocked(lease, forward = true)
                    } else {
                        // An arrival identity from the navigation map is passed only for arrival
                        // at the final segment. Any other ending finishes with null.
                        val arrival = if (value.arrived && route.segmentIsFinal) {
                            repository.navigationArrivalIdentity(
                                repository.mutableThemeData.value.navigationMap,
                            )
                        } else {
                            null
                        }
                        // Arrival reaches this branch only on the final segment, so the fallback
                        // target hears only of final arrival.
                        if (fallback != null && value.arrived) {
                            repository.vehicleNavigationFallback.arrive(fallback)
                        }
                        repository.finishGuidanceLocked(lease.key, arrival)
                        // Phone dashboard navigation is kept only when startsWithoutFreshGps is
                        // set. Otherwise it is cleared.
                        repository.phoneDashboardNavigation = repository
                            .phoneDashboardNavigation
                            ?.takeIf { it.startsWithoutFreshGps }
                        repository.publishNavigationLocked()
                    }
                    is DashboardGuidanceEvent.Remaining, is DashboardGuidanceEvent.Maneuver -> {
                        // With no guidance location, speed counts as 0.0 m/s. A true result forces
                        // a move to the next segment instead of just republishing.
                        val force = repository.guidanceState.shouldAdvanceSegment(
                            speedMetersPerSecond =
                                repository.guidanceLocations.value
                                    ?.speedMetersPerSecond ?: 0.0,
                            accurateGps = dashboardNavigationHasAccurateGps(
                                repository.mutableThemeData.value.currentLocation,
                                repository.clock.instant(),
                            ),
                        )
                        if (force) repository.recoverGuidanceLocked(
                            lease,
                            forward = true,
                        )
                        else repository.publishNavigationLocked()
                    }
                    else -> repository.publishNavigationLocked()
                }
                true
            }
            (value as? DashboardGuidanceEvent.Junction)?.let {
                repository.recordJunctionDeliveryLocked(
                    it,
                    route.route.id,
                    delivered,
                )
            }
        }
    }
}
