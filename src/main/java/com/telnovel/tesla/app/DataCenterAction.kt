/*
 * Defines the closed set of user and UI actions for a data screen: switching sections, requesting
 * authorization, paging trips and charging sessions by period and offset, browsing offline widget
 * trips, opening and closing details, and deleting trips. Each action is a data class when it
 * carries parameters and a data object when it carries none.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ChargingPeriod
import com.telnovel.tesla.model.TripPeriod

/**
 * Being sealed lets a `when` over these actions be exhaustive without an else branch.
 */
internal sealed interface DataCenterAction {

    data class SelectSection(val section: DataCenterSection) : DataCenterAction

    /**
     * A plain request passes only the section, so source stays null and forceReauthorization
     * false.
     */
    data class RequestAuthorization(
        val section: DataCenterSection,
        val source: String? = null,
        val forceReauthorization: Boolean = false
    ) : DataCenterAction

    data class LoadTrips(
        val period: TripPeriod,
        val offset: Int,
        val forceRefresh: Boolean = false
    ) : DataCenterAction

    data object RetryTrips : DataCenterAction

    data class LoadTripDetail(
        val route: AppRoute.TripDetail
    ) : DataCenterAction

    /**
     * Unlike LoadTrips, this takes no forceRefresh flag.
     */
    data class BrowseOfflineWidgetTrips(
        val period: TripPeriod,
        val offset: Int
    ) : DataCenterAction

    data object RetryOfflineWidgetTrips : DataCenterAction

    data class OpenOfflineWidgetTrip(
        val route: AppRoute.TripDetail
    ) : DataCenterAction

    data object CloseOfflineWidgetTrip : DataCenterAction

    data object CloseOfflineWidgetTrips : DataCenterAction

    data class LoadCharging(
        val period: ChargingPeriod,
        val offset: Int,
        val forceRefresh: Boolean = false
    ) : DataCenterAction

    data object RetryCharging : DataCenterAction

    /**
     * Trips are identified by string id.
     */
    data class DeleteTrip(val tripId: String) : DataCenterAction

    data object DismissTripDeleteError : DataCenterAction

    data object CloseDetail : DataCenterAction

    data class LoadChargingDetail(val sessionId: String) : DataCenterAction
}
