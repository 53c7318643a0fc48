/*
 * Snapshots a route stack, tab and brand and checks whether that snapshot is still the visible
 * address search page; subclasses may widen isSearchPage.
 */
package com.telnovel.tesla.app

internal open class AddressSearchPage(
    val route: AppRoute?,
    protected val routes: List<AppRoute>,
    protected val tab: AppDestination,
    protected val brand: String?
) {
    /**
     * The route list is compared by identity, so an equal list in a different instance fails; this
     * route must also be the visible list's last route by identity.
     */
    fun matches(
        visibleRoutes: List<AppRoute>,
        visibleTab: AppDestination,
        visibleBrand: String?
    ): Boolean =
        routes === visibleRoutes &&
            route === visibleRoutes.lastOrNull() &&
            tab == visibleTab &&
            brand == visibleBrand &&
            isSearchPage()

    /**
     * Compares the other page's stack, tab and brand against this page's own route and stack.
     */
    fun matches(page: AddressSearchPage): Boolean =
        matches(page.routes, page.tab, page.brand)

    protected open fun isSearchPage(): Boolean =
        isOrdinarySearch() || route is AppRoute.AddressSavedPlaceEditor

    /**
     * For example, with no route, tab DATA and brand "BYD", the page counts as an ordinary search;
     * brand "Tesla" or null does not.
     */
    protected fun isOrdinarySearch(): Boolean =
        route == AppRoute.AddressSearch ||
            route is AppRoute.AddressSearchRequest ||
            (
                route == null &&
                    tab == AppDestination.DATA &&
                    brand != null &&
                    brand != "Tesla"
                )
}
