/*
 * Loads trip history for one period window and applies it to the data-center state. Weekly rows
 * are handed to loadWeeklyTrips; otherwise a DAY period reads a day page and any other period
 * reads an aggregate. Results and errors are applied only if isCurrentTripHistoryRequest still
 * matches the owner, window, offset and revision, so late replies are dropped. The recording
 * status, overridden by vehicle settings, decides whether snapshots are confirmed and whether the
 * view switches to the charging section.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.TripHistoryRepository
import com.telnovel.tesla.data.deniesTripHistoryAccess
import com.telnovel.tesla.data.permitsTripCache
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.TripPeriod
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadTrips(
    weeklyRows: WeeklyTripRows?,
    model: MainViewModel,
    repository: TripHistoryRepository,
    owner: TripPeriodOwner,
    window: TripPeriodWindow,
    normalizedOffset: Int,
    requestRevision: Long,
    forceRead: Boolean,
    preserveSection: Boolean,
    period: TripPeriod,
    sessionKey: SessionKey?,
    anchor: LocalDate?,
    zone: ZoneId?,
) {
    if (weeklyRows != null) {
        model.loadWeeklyTrips(
            repository,
            weeklyRows,
            owner,
            window,
            normalizedOffset,
            requestRevision,
            forceRead,
            preserveSection,
        )
        return
    }
    try {
        // Exactly one of day and aggregate is non-null. A null session, anchor or zone throws here
        // and is handled by the generic catch below as a failure.
        val day = if (period == TripPeriod.DAY) {
            repository.day(checkNotNull(sessionKey), checkNotNull(anchor), zone!!, forceRead)
        } else null
        val aggregate = if (period != TripPeriod.DAY) {
            repository.aggregate(checkNotNull(sessionKey), period, anchor, zone!!, forceRead)
        } else null
        if (model.isCurrentTripHistoryRequest(owner, window, normalizedOffset, requestRevision)) {
            val recordingStatus = day?.recordingStatus ?: aggregate?.recordingStatus
            // Vehicle settings take precedence; otherwise only an explicit "disabled" state turns recording off.
            val settingsRecordingEnabled = model.vehicleSettingsSnapshotForSession(sessionKey)
                ?.tripRecordingEnabled
            // With no settings value and status state "Disabled", this is false. If there is no
            // recording status at all, the null state does not equal "disabled", so this is true.
            val tripRecordingEnabled = settingsRecordingEnabled
                ?: !recordingStatus?.state.equals("disabled", ignoreCase = true)
            // If the status does not permit caching, history is cleared and nothing is stored. The
            // switch to charging happens only when recording is off.
            if (recordingStatus != null && !permitsTripCache(recordingStatus)) {
                model.clearMountedTripHistory(recordingStatus = recordingStatus)
                if (!tripRecordingEnabled) {
                    model.dataCenterState.value = model.dataCenterState.value.copy(
                        selectedSection = DataCenterSection.CHARGING,
                        tripRecordingEnabled = false,
                    )
                    model.refreshDataCenterCharging(userInitiated = false)
                }
                return
            }
            // Snapshots are confirmed only while recording is enabled.
            if (tripRecordingEnabled) {
                day?.let { model.tripPeriodSnapshots.confirmDay(window, it) }
                aggregate?.let {
                    model.tripPeriodSnapshots.confirmAggregate(
                        window,
                        it,
                    )
                }
            }
            model.dataCenterState.value = model.dataCenterState.value.copy(
                selectedSection = if (tripRecordingEnabled) {
                    model.dataCenterState.value.selectedSection
                } else {
                    DataCenterSection.CHARGING
                },
                tripRecordingEnabled = tripRecordingEnabled,
                tripDayPage = day,
                tripPeriodResponse = aggregate,
                tripLoading = false,
                tripErrorMessage = null,
            )
            if (!tripRecordingEnabled) {
                model.refreshDataCenterCharging(userInitiated = false)
            }
            // The today widget is synced only for offset 0 with a day page and an anchor.
            if (normalizedOffset == 0 && day != null && anchor != null) {
                model.syncTodayTripWidget(
                    todayTrip = TodayTripWidgetDate(anchor, zone!!) to day,
                )
            }
            if (!preserveSection) {
                // A pending destination is processed only if an account snapshot is available.
                model.accountRepository.state.value.accountSnapshotOrNull()?.account?.let {
                    model.processPendingDataCenterDestination(it)
                }
            }
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Throwable) {
        if (model.isCurrentTripHistoryRequest(owner, window, normalizedOffset, requestRevision)) {
            val reason = error.safeTeslaReason("trip_history_network_failure")
            // An access denial clears history instead of showing an error message.
            if (deniesTripHistoryAccess(reason)) {
                model.clearMountedTripHistory(reason = reason)
            } else {
                model.dataCenterState.value = model.dataCenterState.value.copy(
                    tripLoading = false,
                    tripErrorMessage = reason,
                )
            }
        }
    }
}
