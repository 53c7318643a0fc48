/*
 * Updates UI state after a trip deletion and checks whether the open detail route shows that trip.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.SessionKey

internal fun DataCenterUiState.hasDeletedTripDetail(
    tripId: String,
    session: SessionKey
): Boolean {
    // Trip ids match ignoring case, and a route with no requested VIN matches any session VIN.
    // With no route, the result is false.
    return tripDetailRoute?.let { route ->
        route.tripId.equals(tripId, ignoreCase = true) &&
            (route.requestedVin == null ||
                route.requestedVin.equals(session.vin, ignoreCase = true))
    } == true
}

internal fun DataCenterUiState.afterConfirmedTripDeletion(
    tripId: String,
    session: SessionKey
): DataCenterUiState {
    // If the deleted trip is open, its detail is dropped, loading stops and the error becomes
    // http_404. The trip id always leaves deletingTripIds.
    val deletedDetail = hasDeletedTripDetail(tripId, session)
    return copy(
        component1(),
        component2(),
        component3(),
        component4(),
        null,
        null,
        null,
        component8(),
        false,
        null,
        deletingTripIds = deletingTripIds - tripId,
        null,
        tripDetail = if (deletedDetail) null else tripDetail,
        component14(),
        tripDetailLoading = if (deletedDetail) false else tripDetailLoading,
        tripDetailErrorMessage = if (deletedDetail) "http_404" else tripDetailErrorMessage
    )
}
