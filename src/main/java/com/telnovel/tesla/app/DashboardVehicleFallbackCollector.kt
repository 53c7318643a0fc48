/*
 * Keeps the live theme repository's vehicle navigation fallback scope in step with the shown
 * dashboard and the signed-in account. dashboardVehicleFallbackIds recombines the route stack with
 * the account state. DashboardVehicleFallbackCollector ignores each emitted id and rebuilds the
 * scope from the current values.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.DashboardVehicleNavigationFallbackScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

internal class DashboardVehicleFallbackCollector(private val model: MainViewModel) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        model.updateDashboardVehicleNavigationFallback()
    }
}

/** The presentation id of the dashboard in the stack, again on every account change. */
internal fun MainViewModel.dashboardVehicleFallbackIds(): Flow<Long?> =
    combine(routeStack, accountRepository.state) { routes, _ ->
        (routes.lastOrNull { it is AppRoute.DashboardRun } as? AppRoute.DashboardRun)?.presentationId
    }

/** The vehicle navigation fallback follows the shown dashboard for the connected Tesla session. */
internal fun MainViewModel.updateDashboardVehicleNavigationFallback() {
    // Without a repository nothing is selected, not even a null scope.
    val repository = liveThemeDataRepository ?: return
    val account = accountRepository.state.value.accountSnapshotOrNull()?.account
    val dashboard = routeStack.value.lastOrNull { it is AppRoute.DashboardRun } as? AppRoute.DashboardRun
    val session = account?.toSessionKey(environmentName)
    val issuer = account?.teslaIssuer?.takeIf(String::isNotBlank)
    val generation = account?.authorizationGeneration
    // Any missing part selects a null scope: no dashboard, no session key, a null or blank issuer,
    // or no generation.
    val scope = if (dashboard != null && session != null && issuer != null && generation != null) {
        DashboardVehicleNavigationFallbackScope(session, issuer, generation, dependencies.teslaProfileSlot, dashboard.presentationId)
    } else {
        null
    }
    repository.selectVehicleNavigationFallback(scope)
}
