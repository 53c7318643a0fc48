package com.telnovel.tesla.app

/**
 * Adds the dashboard favorite requested before the phone login.
 */
internal suspend fun MainViewModel.addDashboardFavoriteAfterPhoneLoginFailure(
    favoriteId: String,
    route: AppRoute.PhoneLogin,
) {
    // Passes the attempt stored on the login route instead of starting a new one.
    addDashboardFavoriteAfterLogin(favoriteId, route.dashboardFavoriteAttempt)
}
