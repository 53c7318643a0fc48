/*
 * Deletes a trip through the repository, then applies the result only if deleteTrip_ownsDelete
 * still holds for this session key and owner. On success it resets period snapshots, retires the
 * history request, marks a pending deletion refresh, updates the data center state and clears the
 * today-trip widget. On cancellation or failure it drops the trip from deletingTripIds. A failure
 * also stores an error reason.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.TripHistoryRepository
import com.telnovel.tesla.data.deniesTripHistoryAccess
import com.telnovel.tesla.model.SessionKey
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun MainViewModel.deleteTripFlow(
    repository: TripHistoryRepository,
    sessionKey: SessionKey,
    tripId: String,
    owner: TripPeriodOwner,
) {
    try {
        repository.delete(sessionKey, tripId)
        // Checked right after the suspending delete, so a cancellation during the call goes to the
        // cancellation branch instead of applying results.
        currentCoroutineContext().ensureActive()
        if (!deleteTrip_ownsDelete(sessionKey, owner)) return
        tripPeriodSnapshots.reset()
        retireTripHistoryRequest()
        pendingTripDeletionRefresh = TripDeletionRefresh(owner)
        // Captured before the state update, so the later checks read the pre-deletion detail route
        // and loading flag.
        val before = dataCenterState.value as DataCenterUiState
        val deletedOpenDetail = before.hasDeletedTripDetail(tripId, sessionKey)
        // The detail request is cancelled only when the open detail is the deleted trip.
        if (deletedOpenDetail) {
            tripDetailRequest?.cancel()
            tripDetailRequest = null
        }
        dataCenterState.value = before.afterConfirmedTripDeletion(tripId, sessionKey)
        syncTodayTripWidget(clear = true)
        // A detail load for another trip was interrupted by the refresh; restart it.
        if (!deletedOpenDetail && before.tripDetailLoading && applicationForeground.value) {
            before.tripDetailRoute?.let { route -> loadTripDetail(route) }
        }
        reconcileTripDeletionRefresh()
    } catch (cancelled: CancellationException) {
        // Only the in-flight marker is cleared; no error is shown for a cancelled delete.
        if (deleteTrip_ownsDelete(sessionKey, owner)) {
            dataCenterState.value = (dataCenterState.value as DataCenterUiState).copy(
                deletingTripIds = (dataCenterState.value as DataCenterUiState).deletingTripIds - tripId,
            )
        }
        // Rethrown so cancellation keeps propagating to the caller.
        throw cancelled
    } catch (error: Throwable) {
        if (deleteTrip_ownsDelete(sessionKey, owner)) {
            val reason = error.safeTeslaReason("trip_delete_failed")
            // When the reason denies history access, mounted trip history is also cleared before
            // the error is stored.
            if (deniesTripHistoryAccess(reason)) clearMountedTripHistory(reason)
            dataCenterState.value = (dataCenterState.value as DataCenterUiState).copy(
                deletingTripIds = (dataCenterState.value as DataCenterUiState).deletingTripIds - tripId,
                tripDeleteErrorMessage = reason,
            )
        }
    }
}
