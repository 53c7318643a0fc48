package com.telnovel.tesla.app

import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.ThemeDataSnapshot
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

internal fun dashboardRoutesAfterSelection(
    routes: List<AppRoute>,
    dashboard: AppRoute.DashboardRun,
): List<AppRoute> {
    val index = routes.indexOfFirst { it is AppRoute.DashboardRun }
    // With no dashboard in the stack, the new one is appended after every existing route.
    if (index < 0) return routes + dashboard
    val installed = routes[index] as AppRoute.DashboardRun
    // The request takes the installed presentation id, so only the other fields decide a
    // replacement. Routes above the dashboard are always dropped, e.g. [A, Dash, B] becomes [A,
    // Dash'].
    val camera = dashboard.copy(presentationId = installed.presentationId)
    // Compare the complete selected value.
    val replacement = if (installed == camera) installed else camera
    return routes.take(index) + replacement
}

/**
 * Returns the dashboard the navigation session should use: the session's own
 * dashboard while it matches the request and its theme has a map, otherwise
 * a locked-orientation navigation dashboard.
 */
internal fun dashboardWindowOwner(
    route: AppRoute?,
    routes: List<AppRoute>,
): AppRoute.DashboardRun? = when {
    // A dashboard route is its own owner. The catalog or a favourite picker borrows the topmost
    // dashboard in the stack.
    route is AppRoute.DashboardRun -> route
    route == AppRoute.ThemeCatalog || (route as? AppRoute.DashboardFavorites)?.picker == true ->
        routes.lastOrNull { it is AppRoute.DashboardRun } as? AppRoute.DashboardRun
    else -> null
}

/**
 * The dashboard on top of the stack, or the one directly beneath a visible
 * favourite picker.
 */
internal fun otherVehicleRecordingDashboard(routes: List<AppRoute>): AppRoute.DashboardRun? =
    when (val top = routes.lastOrNull()) {
        is AppRoute.DashboardRun -> top
        is AppRoute.DashboardFavorites ->
            if (top.picker) routes.getOrNull(routes.lastIndex - 1) as? AppRoute.DashboardRun
            else null
        else -> null
    }

/**
 * The session id of a live navigation session that has reached its final
 * destination, or null when there is none.
 */
internal fun dashboardArrivalSession(snapshot: ThemeDataSnapshot): String? {
    // Snapshots from any source other than LIVE never report arrival, nor do those without a brand
    // name.
    if (snapshot.presentationSource != PresentationSource.LIVE) return null
    if (snapshot.vehicleBrandName.isNullOrBlank()) return null
    val session = snapshot.navigationSession.takeIf {
        it.active && it.finalDestinationArrived
    } ?: return null
    return session.sessionId?.takeIf { it.isNotBlank() }
}

/**
 * Waits for the arrival host to appear, then returns once it settles in a
 * state other than hidden; a host that hides again restarts the wait.
 */
internal suspend fun awaitDashboardArrivalReturn(
    host: Flow<DashboardArrivalHost>,
) {
    host.first { it != DashboardArrivalHost.HIDDEN }
    // Holds for 3000 ms after the host first appears before checking whether it stayed visible. A
    // TRANSITIONING state is waited out.
    delay(3000)
    while (true) {
        if (host.first { it != DashboardArrivalHost.TRANSITIONING } != DashboardArrivalHost.HIDDEN) return
        host.first { it != DashboardArrivalHost.HIDDEN }
        delay(3000)
    }
}

/**
 * Reuses the installed dashboard when it matches the requested orientation and
 * its theme has a map; otherwise builds a portrait-locked navigation dashboard.
 */
internal fun teslaPhoneNavigationDashboard(
    installed: AppRoute.DashboardRun?,
    requestedPortrait: Boolean?,
    preferredPortrait: Boolean,
): AppRoute.DashboardRun = when {
    // A null orientation request accepts the installed dashboard in either orientation. Otherwise
    // the new dashboard's orientation falls back from the request to the installed one, then the
    // preference.
    installed != null &&
        (requestedPortrait == null || installed.portrait == requestedPortrait) &&
        dashboardHasMap(installed.themeId) ->
        installed
    else -> AppRoute.DashboardRun(
        themeId = "navigation-dashboard",
        portrait = requestedPortrait ?: installed?.portrait ?: preferredPortrait,
        phoneNavigationFallback = true,
    )
}

/**
 * True when the theme catalog destination is reached with no requested route
 * while a dashboard, the catalog, or a landscape preview is displayed.
 */
internal fun isOuterThemeCatalogReturn(
    destination: AppDestination,
    requestedRoute: AppRoute?,
    displayedRoute: AppRoute?,
): Boolean = destination == AppDestination.DASHBOARD_THEMES &&
    requestedRoute == null &&
    when (displayedRoute) {
        is AppRoute.DashboardRun -> true
        AppRoute.ThemeCatalog -> true
        is AppRoute.DashboardPreview -> !displayedRoute.portrait
        else -> false
    }

/**
 * An outer theme catalog return on a landscape viewport has to wait for the
 * portrait layout first.
 */
internal fun shouldAwaitThemeCatalogPortrait(
    destination: AppDestination,
    requestedRoute: AppRoute?,
    displayedRoute: AppRoute?,
    viewportWidth: Int,
    viewportHeight: Int,
): Boolean = isOuterThemeCatalogReturn(destination, requestedRoute, displayedRoute) &&
    viewportWidth > viewportHeight
