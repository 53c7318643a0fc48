/*
 * Holds, in one immutable value, the screen state for both trip and charging data. For each of the
 * two, it keeps a chosen period with an integer offset, the loaded results, a loading flag or
 * content phase, and a nullable error message. Detail, pricing-save and authorization fields sit
 * alongside them. Because it is a data class, a change is made by copying it with the changed
 * fields, and two states with equal fields compare equal.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingPeriod
import com.telnovel.tesla.model.ChargingSessionDetail
import com.telnovel.tesla.model.ChargingSummary
import com.telnovel.tesla.model.TripDayPage
import com.telnovel.tesla.model.TripDetail
import com.telnovel.tesla.model.TripPeriod
import com.telnovel.tesla.model.TripPeriodResponse
import com.telnovel.tesla.model.TripRecordingStatus

/**
 * Every field has a default, so DataCenterUiState() with no arguments gives the trips section
 * selected, trip recording enabled, both periods at DAY with offset 0, nothing loaded, both
 * charging phases and the price save IDLE, and the authorization prompt revision at 0. Trip ids
 * being deleted are kept in a Set, so each id appears at most once.
 */
internal data class DataCenterUiState(
    val selectedSection: DataCenterSection = DataCenterSection.TRIPS,
    val tripRecordingEnabled: Boolean = true,
    val tripPeriod: TripPeriod = TripPeriod.DAY,
    val tripOffset: Int = 0,
    val tripDayPage: TripDayPage? = null,
    val tripPeriodResponse: TripPeriodResponse? = null,
    val tripWeeklyRows: WeeklyTripRows? = null,
    val blockedTripRecordingStatus: TripRecordingStatus? = null,
    val tripLoading: Boolean = false,
    val tripErrorMessage: String? = null,
    val deletingTripIds: Set<String> = emptySet(),
    val tripDeleteErrorMessage: String? = null,
    val tripDetail: TripDetail? = null,
    val tripDetailRoute: AppRoute.TripDetail? = null,
    val tripDetailLoading: Boolean = false,
    val tripDetailErrorMessage: String? = null,
    val chargingPeriod: ChargingPeriod = ChargingPeriod.DAY,
    val chargingOffset: Int = 0,
    val chargingSessions: List<ChargingEvent> = emptyList(),
    val chargingSummary: ChargingSummary? = null,
    val chargingCurrentSession: ChargingEvent? = null,
    val chargingHistoryAccount: ChargingDetailAccount? = null,
    val chargingHistoryRoute: AppRoute? = null,
    val chargingPhase: ChargingContentPhase = ChargingContentPhase.IDLE,
    val chargingRefreshing: Boolean = false,
    val chargingErrorMessage: String? = null,
    val chargingDetail: ChargingSessionDetail? = null,
    val chargingDetailSummary: ChargingEvent? = null,
    val chargingDetailId: String? = null,
    val chargingDetailRoute: AppRoute? = null,
    val chargingDetailAccount: ChargingDetailAccount? = null,
    val chargingDetailPhase: ChargingContentPhase = ChargingContentPhase.IDLE,
    val chargingDetailErrorMessage: String? = null,
    val pricingSaveState: ChargingPriceSaveState = ChargingPriceSaveState.IDLE,
    val pricingSaveError: String? = null,
    val pendingAuthorization: PendingDataCenterAuthorization? = null,
    val authorizationPromptRevision: Long = 0L,
    val pendingDestination: PendingDataCenterDestination? = null,
    val activeDetailRoute: AppRoute? = null,
    val offlineWidgetTrips: OfflineWidgetTrips? = null,
)
