package com.telnovel.tesla.app

/**
 * Only the previous dashboard's portrait value carries over; a null previous dashboard passes
 * null.
 */
internal suspend fun MainViewModel.loadAddressDetailDashboard(
    previousDashboard: AppRoute.DashboardRun?
): AppRoute.DashboardRun {
    return preferredTeslaNavigationDashboard(previousDashboard?.portrait)
}
