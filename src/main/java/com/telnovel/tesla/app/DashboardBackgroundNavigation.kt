/*
 * Tells the dashboard navigation service which navigation, if any, should follow the phone's
 * location, and whether the app is in the foreground. Theme data, the route stack and account
 * state reduce to a session key. That key is paired with the foreground flag, cleared while
 * location is unusable, and handed to the service on each distinct change.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.ThemeDataRepository
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.LocationAvailability
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.ThemeDataSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart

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
        // Deduplicating the pair keeps theme updates that change neither the key nor the
        // foreground flag from reaching the location combine.
        key to foreground
    }.distinctUntilChanged()
    // These flows carry no data; an emission from either one only makes the location check run
    // again.
    val locationChanges = merge(navigationLocationChanges, navigationLocationPermissionChanges)
    val navigationWithLocation = dashboardNavigationWithLocation(
        navigationInput,
        locationChanges,
    ) {
        locationRepository.availability() == LocationAvailability.AVAILABLE
    }
    navigationWithLocation.collect { (navigationKey, foreground) ->
        updateBackgroundNavigation(navigationKey, foreground)
    }
}

/** The live phone navigation session while a dashboard shows it and it has not arrived. */
internal fun ThemeDataSnapshot.dashboardPhoneNavigationSessionKey(dashboardShown: Boolean): String? =
    navigationSession.sessionId?.takeIf {
        // Returns null when the dashboard is hidden, the source is not live, the session is
        // inactive or has arrived, or the id is blank.
        dashboardShown && presentationSource == PresentationSource.LIVE && navigationSession.active &&
            !navigationSession.finalDestinationArrived && it.isNotBlank()
    }

/**
 * The navigation that keeps following the phone's location in the background: the phone session,
 * else, with a Tesla account, the vehicle's route on the dashboard map.
 */
internal fun ThemeDataSnapshot.dashboardBackgroundNavigationKey(account: AccountSnapshot?, dashboardShown: Boolean): String? =
    dashboardPhoneNavigationSessionKey(dashboardShown) ?: navigationMap?.takeIf {
        // Reached only when the phone session gives no key; it also needs an account and the same
        // shown, live and unarrived conditions, then yields the map's session id.
        account != null && dashboardShown && presentationSource == PresentationSource.LIVE &&
            vehicleNavigation.active && !it.finalDestinationArrived
    }?.sessionId

/**
 * Each read of this property builds a new change flow from the application context.
 */
internal val MainViewModel.navigationLocationChanges: Flow<Unit>
    get() = dashboardNavigationLocationChanges(getApplication())

/** The navigation key, dropped to null while the phone's location cannot be used. */
internal fun dashboardNavigationWithLocation(
    navigation: Flow<Pair<String?, Boolean>>,
    locationChanges: Flow<Unit>,
    locationUsable: () -> Boolean,
): Flow<Pair<String?, Boolean>> =
    combine(navigation, locationChanges.onStart { emit(Unit) }) { (key, foreground), _ ->
        key?.takeIf { locationUsable() } to foreground
    }.distinctUntilChanged()

/**
 * Passes the application context, the key (null when nothing should be followed) and the
 * foreground flag.
 */
internal fun MainViewModel.updateBackgroundNavigation(navigationKey: String?, foreground: Boolean) {
    DashboardNavigationService.update(getApplication(), navigationKey, foreground)
}
