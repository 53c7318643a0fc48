package com.telnovel.tesla.app

import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.TripPeriod

/**
 * Turns every combination of Home inputs into a plain change signal.
 */
internal class HomeRefreshTrigger {
    /**
     * The arguments are ignored. Only the fact that one of them changed reaches the collector.
     */
    operator fun invoke(
        destination: AppDestination,
        routes: List<AppRoute>,
        tripFilters: Pair<Boolean, TripPeriod>,
        themeRequirements: Set<ThemeDataRequirement>,
    ) = Unit
}
