package com.telnovel.tesla.app

import com.telnovel.tesla.model.TripDayPage
import com.telnovel.tesla.model.TripDetail
import com.telnovel.tesla.model.TripDetailSource
import com.telnovel.tesla.model.TripPeriod
import com.telnovel.tesla.model.TripPeriodResponse

internal data class OfflineWidgetTrips(
    val period: TripPeriod = TripPeriod.DAY,
    val offset: Int = 0,
    val day: TripDayPage? = null,
    val aggregate: TripPeriodResponse? = null,
    val week: WeeklyTripRows? = null,
    val detailRoute: AppRoute.TripDetail? = null,
    val detail: TripDetail? = null,
    val loading: Boolean = false,
    val detailLoading: Boolean = false,
    val access: OfflineWidgetTripAccess? = null,
) {
    // Searches the loaded day page, falling back to the week rows.
    internal fun containsTrip(tripId: String): Boolean {
        // A loaded day page wins; week rows are searched only when day or its items are null.
        val items = day?.items ?: week?.items
        // With neither loaded, the empty list makes this false.
        return items.orEmpty().any { it.tripId == tripId }
    }

    // Only in-app routes without a requested vehicle can be served from the offline data.
    internal fun canOpen(route: AppRoute.TripDetail): Boolean =
        route.source == TripDetailSource.IN_APP && route.requestedVin == null && containsTrip(route.tripId)
}
