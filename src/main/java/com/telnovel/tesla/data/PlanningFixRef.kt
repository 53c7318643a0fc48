/*
 * Adapts the planning-fix wait into a suspend function value bound to one lease, repository and
 * startup state.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.DeviceLocationFix

/** Function reference to the planning-fix wait. */
internal class PlanningFixRef(
    private val lease: LiveThemeDataRepository.RouteLease,
    private val repository: LiveThemeDataRepository,
    private val startup: DashboardRouteStartupState,
) : suspend () -> DeviceLocationFix? {
    /**
     * Arguments pass through in constructor order: lease, repository, startup.
     */
    override suspend fun invoke(): DeviceLocationFix? =
        CollectRoutePlansHelper.planningFix(lease, repository, startup)
}
