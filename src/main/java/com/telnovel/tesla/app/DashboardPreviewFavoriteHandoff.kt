/*
 * Pairs a phone-login route with an optional verified session, and reads back the recovery
 * attached to that route.
 */
package com.telnovel.tesla.app

internal data class DashboardPreviewFavoriteHandoff(
    val login: AppRoute.PhoneLogin,
    val verifiedSession: DashboardLibrarySession? = null,
) {
    /**
     * Throws IllegalArgumentException if the route has no recovery attached, so only routes built
     * by makeLogin should be wrapped here.
     */
    val recovery: DashboardPreviewFavoriteRecovery
        get() = requireNotNull(login.dashboardPreviewFavoriteRecovery)
}
