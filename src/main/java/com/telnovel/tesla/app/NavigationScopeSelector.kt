/*
 * Packs the cached-destination permission and the fallback scope into the pair shape that
 * NavigationSessionResolver takes as navigationScope.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.DashboardVehicleNavigationFallbackScope

internal class NavigationScopeSelector {
    operator fun invoke(
        allowCachedDestination: Boolean,
        cachedDestination: DashboardVehicleNavigationFallbackScope?,
    ): Pair<Boolean, DashboardVehicleNavigationFallbackScope?> =
        allowCachedDestination to cachedDestination
}
