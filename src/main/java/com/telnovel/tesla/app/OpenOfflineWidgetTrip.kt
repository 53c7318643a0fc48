/*
 * Fills the offline widget trip view with the cached trip detail, but only while the request still
 * applies. It reads the cached detail, the offline owner and the trip-recording setting first,
 * then checks for cancellation. Before writing, it confirms four things: the view model still owns
 * the request, the account is in a cold trip network failure, the offline owner matches, and the
 * detail route is the same instance. If trip recording is disabled, vehicle settings are applied
 * instead of the detail.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.TripHistoryCacheOwner
import com.telnovel.tesla.data.TripHistoryRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.openOfflineWidgetTrip(
    repository: TripHistoryRepository,
    owner: TripHistoryCacheOwner,
    route: AppRoute.TripDetail,
    viewModel: MainViewModel,
    request: OfflineWidgetTripAccess
) {
    val detail = repository.cachedDetail(owner, route.tripId)
    val offlineOwner = repository.offlineOwner()
    val settingsRepository = viewModel.vehicleSettingsRepository
    // Only an explicit false counts; a null settings repository or missing cached settings leaves
    // the detail to be applied.
    val applyRestrictedCache = settingsRepository?.cachedSettings(owner)?.tripRecordingEnabled == false
    currentCoroutineContext().ensureActive()
    // With no offline widget trips state there is nothing to fill.
    val current = viewModel.dataCenterState.value.offlineWidgetTrips ?: return
    if (
        !viewModel.ownsOfflineWidgetRequest(request) ||
        !viewModel.accountRepository.state.value.isColdTripNetworkFailure() ||
        offlineOwner != owner ||
        current.detailRoute !== route
    ) {
        // Only an owned request whose offline owner changed clears the stale trips; any other
        // mismatch leaves state untouched.
        if (viewModel.ownsOfflineWidgetRequest(request) && offlineOwner != owner) {
            viewModel.clearOfflineWidgetTrips()
        }
        return
    }
    if (applyRestrictedCache) {
        viewModel.applyVehicleSettingsToDataCenter(false)
        return
    }
    // Stores the detail, which may be null, and ends the loading state.
    viewModel.dataCenterState.value = viewModel.dataCenterState.value.copy(
        offlineWidgetTrips = current.copy(detail = detail, detailLoading = false)
    )
}
