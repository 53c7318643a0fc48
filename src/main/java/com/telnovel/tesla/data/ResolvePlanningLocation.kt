/*
 * Delegates directly to planningLocation with the same lease, repository and startup state,
 * returning its coordinate or null.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MapCoordinate

internal suspend fun resolvePlanningLocation(
    lease: LiveThemeDataRepository.RouteLease,
    repository: LiveThemeDataRepository,
    state: DashboardRouteStartupState,
): MapCoordinate? = planningLocation(lease, repository, state)
