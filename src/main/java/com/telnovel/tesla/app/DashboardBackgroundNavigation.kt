package com.telnovel.tesla.app

import com.telnovel.tesla.data.ThemeDataRepository
import com.telnovel.tesla.model.LocationAvailability
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.merge

internal suspend fun MainViewModel.observeDashboardBackgroundNavigation(themeDataRepository: ThemeDataRepository) {
    val navigationInput = combine(
        themeDataRepository.themeData,
        routeStack,
        accountRepository.state,
        applicationForeground,
    ) { themeData, routes, accountState, foreground ->
        val hasDashboard = routes.any { route -> route is AppRoute.DashboardRun }
        val key = themeData.dashboardBackgroundNavigationKey(
            accountState.accountSnapshotOrNull()?.account,

            hasDashboard,
        )
        // The pair is deduplicated, so the collector sees a new value only when the key or
        // foreground state changes.
        key to foreground
    }.distinctUntilChanged()
    // Location updates and permission changes are merged into one change stream.
    val locationChanges = merge(navigationLocationChanges, navigationLocationPermissionChanges)
    val navigationWithLocation = dashboardNavigationWithLocation(
        navigationInput,
        locationChanges,
    ) {
        // Location counts as usable only when the repository reports AVAILABLE.
        locationRepository.availability() == LocationAvailability.AVAILABLE
    }
    navigationWithLocation.collect { (navigationKey, foreground) ->
        updateBackgroundNavigation(navigationKey, foreground)
    }
}
