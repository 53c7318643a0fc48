/*
 * Turns dashboard-run and address-favorites actions into navigation, store calls or other
 * ViewModel handlers. Dashboard actions not named in the when fall through to else and do nothing.
 */
package com.telnovel.tesla.app

/** Runs a dashboard's requests against the stack it was opened on. */
internal fun MainViewModel.handleDashboardRunAction(route: AppRoute.DashboardRun, action: DashboardRunAction) {
    when (action) {
        is DashboardRunAction.NavigationArrived -> onDashboardNavigationArrival(route, uiState.value.themeData.navigationSession.destinationName)
        DashboardRunAction.Retry -> retryDashboard()
        is DashboardRunAction.OpenAuthorization -> navigate(dashboardAuthorizationRoute(uiState.value.account, action.offerBenefit))
        DashboardRunAction.OpenMembership -> navigate(AppRoute.Membership)
        DashboardRunAction.OpenEngineSounds -> navigate(AppRoute.EngineSounds)
        DashboardRunAction.OpenThemeCatalog -> navigate(AppRoute.ThemeCatalog)
        DashboardRunAction.OpenAddressSearch -> navigate(AppRoute.AddressSearch)
        DashboardRunAction.Exit -> exitDashboard(route)
        else -> Unit
    }
}

/**
 * A favorite is opened through the search handler's OpenPlace, so it opens exactly as a search
 * result does. Removal uses the favorite's local id.
 */
internal fun MainViewModel.handleAddressFavoritesAction(action: AddressFavoritesAction) {
    when (action) {
        is AddressFavoritesAction.OpenFavorite -> handleAddressSearchAction(AddressSearchAction.OpenPlace(action.favorite.place))
        is AddressFavoritesAction.RemoveFavorite -> addressFavoriteStore.remove(action.localId)
        // Retry reloads the favorites store.
        AddressFavoritesAction.Retry -> addressFavoriteStore.reload()
        AddressFavoritesAction.OpenSearch -> navigate(AppRoute.AddressSearch)
    }
}
