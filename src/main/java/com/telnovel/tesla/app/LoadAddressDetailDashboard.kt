package com.telnovel.tesla.app

import android.app.Application

/**
 * Only the previous dashboard's portrait value carries over; a null previous dashboard passes
 * null.
 */
internal suspend fun MainViewModel.loadAddressDetailDashboard(
    previousDashboard: AppRoute.DashboardRun?
): AppRoute.DashboardRun {
    return preferredTeslaNavigationDashboard(previousDashboard?.portrait)
}

/**
 * The Tesla store's selected dashboard for the requested direction (any direction when null), else
 * the locally selected theme.
 */
private fun MainViewModel.preferredTeslaNavigationDashboard(portrait: Boolean?): AppRoute.DashboardRun {
    val app = getApplication<Application>()
    val direction = portrait?.let { if (it) DashboardDirection.PORTRAIT else DashboardDirection.LANDSCAPE }
    val store = DashboardStores.get(app, otherBrand = false, PhoneAccountRuntime.current(app).repository)
    return store.selectedDashboardRoute(direction)
        ?: DashboardThemeSelection.legacyDrivingRoute(app, DashboardThemeSelection.read(app), null)
}
