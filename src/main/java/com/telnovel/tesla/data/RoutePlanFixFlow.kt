/*
 * Wraps a location flow so that every fix passes through a RoutePlanFixCollector before reaching
 * the collector.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.DeviceLocationFix

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RoutePlanFixFlow(
    private val source: Flow<DeviceLocationFix>,
    private val repository: LiveThemeDataRepository,
    private val route: MatchedDashboardRoute,
    private val state: DashboardRouteStartupState,
    private val lease: LiveThemeDataRepository.RouteLease,
    private val target: DashboardVehicleNavigationTarget?,
) : Flow<DeviceLocationFix> {
    override suspend fun collect(collector: FlowCollector<DeviceLocationFix>) {
        // Each collection creates a new gate over a fresh collection of the source.
        source.collect(RoutePlanFixCollector(collector, repository, route, state, lease, target))
    }
}
