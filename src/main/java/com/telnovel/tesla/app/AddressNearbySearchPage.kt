/*
 * Reports whether this nearby-search page still matches the screen. The search must be ordinary,
 * the tab and brand unchanged, and the visible route list must begin with this page's routes. Any
 * extra routes must cover a nearby search.
 */
package com.telnovel.tesla.app

internal class AddressNearbySearchPage(
    route: AppRoute?,
    routes: List<AppRoute>,
    tab: AppDestination,
    brand: String?,
) : AddressSearchPage(route, routes, tab, brand) {
    override fun isSearchPage(): Boolean = isOrdinarySearch()

    fun keepsVisit(
        visibleRoutes: List<AppRoute>,
        visibleTab: AppDestination,
        visibleBrand: String?,
    ): Boolean {
        if (!isSearchPage() || tab != visibleTab || brand != visibleBrand ||
            visibleRoutes.size < routes.size
        ) {
            return false
        }
        // Uses identity (===), so a route rebuilt as an equal but new object breaks the prefix.
        val prefixMatches = routes.indices.all { visibleRoutes[it] === routes[it] }
        return prefixMatches && visibleRoutes.drop(routes.size).all { route ->
            route.coversNearbySearchPage()
        }
    }
}
