package com.telnovel.tesla.app

/**
 * Runtime events and user requests handled by a dashboard run. The ids name the session or theme
 * they refer to.
 */
sealed interface DashboardRunAction {
    data class NavigationArrived(
        val sessionId: String,
    ) : DashboardRunAction

    data class LiveRuntimeActivated(
        val themeId: String,
    ) : DashboardRunAction

    data class ThemeSettled(
        val themeId: String,
    ) : DashboardRunAction

    data object Retry : DashboardRunAction

    data object RequestLocationPermission : DashboardRunAction

    data class OpenAuthorization(
        val offerBenefit: Boolean,
    ) : DashboardRunAction

    data object OpenMembership : DashboardRunAction

    data object OpenEngineSounds : DashboardRunAction

    data object OpenThemeCatalog : DashboardRunAction

    data object OpenAddressSearch : DashboardRunAction

    data object ToggleDemoPlayback : DashboardRunAction

    data object Exit : DashboardRunAction
}
