/*
 * Loads one trip's detail and writes it into the view model's data-center state, but only while
 * loadTripDetailOwnsDetail still accepts this session, owner and route. Deep-link routes call
 * freshDetail and every other source calls detail. A failure stores its reason as the error
 * message. When that reason denies trip-history access for the current session and an owner
 * exists, mounted history is also cleared and a return refresh is built from the failure.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.TripHistoryRepository
import com.telnovel.tesla.data.deniesTripHistoryAccess
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.TripDetailSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.loadTripDetail(
    route: AppRoute.TripDetail,
    repository: TripHistoryRepository,
    requestSession: SessionKey,
    model: MainViewModel,
    returnRefresh: TripDetailReturnRefresh?,
    sessionKey: SessionKey?,
    owner: TripPeriodOwner?,
) {
    try {
        val loadedDetail = if (route.source == TripDetailSource.DEEP_LINK) {
            repository.freshDetail(requestSession, route.tripId, route.requestedVin)
        } else {
            repository.detail(requestSession, route.tripId, route.requestedVin)
        }
        // Checks for cancellation after the suspending read, so a cancelled load never overwrites
        // state.
        ensureActive()
        if (model.loadTripDetailOwnsDetail(sessionKey, owner, route)) {
            // A stale detail is still shown, but it does not replace the stored return refresh.
            if (!loadedDetail.stale) {
                model.tripDetailReturnRefresh = returnRefresh
            }
            model.dataCenterState.value = model.dataCenterState.value.copy(
                tripDetail = loadedDetail,
                tripDetailLoading = false,
                tripDetailErrorMessage = null,
            )
        }
    } catch (cancellation: CancellationException) {
        // Rethrown so cancellation is not caught below and reported as a load error.
        throw cancellation
    } catch (error: Throwable) {
        ensureActive()
        if (model.loadTripDetailOwnsDetail(sessionKey, owner, route)) {
            val reason = error.safeTeslaReason("trip_detail_network_failure")
            val tripHistoryAuthorityLost = deniesTripHistoryAccess(reason)
            // Trip history is cleared only if the failed request belongs to the current session
            // and there is an owner for the refresh.
            if (tripHistoryAuthorityLost && requestSession == sessionKey && owner != null) {
                model.clearMountedTripHistory(reason)
                model.tripDetailReturnRefresh = TripDetailReturnRefresh.fromFailure(
                    reason = reason,
                    route = route,
                    owner = owner,
                    requestSession = requestSession,
                )
            }
            // Lost access drops the shown detail; any other failure keeps the previous detail next
            // to the error.
            model.dataCenterState.value = model.dataCenterState.value.copy(
                tripDetail = if (tripHistoryAuthorityLost) null else model.dataCenterState.value.tripDetail,
                tripDetailLoading = false,
                tripDetailErrorMessage = reason,
            )
        }
    }
}
