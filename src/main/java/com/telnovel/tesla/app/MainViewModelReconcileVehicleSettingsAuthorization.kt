/*
 * Shows unverified vehicle settings for the account, then acts only if that succeeded and no newer
 * refresh revision or account state has replaced this call. It then marks the account read-only,
 * pushes paused recording to the data center and today widget, and resumes a pending trip read for
 * the previous owner.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.TripHistoryCacheOwner
import com.telnovel.tesla.data.VehicleSettingsRepository
import com.telnovel.tesla.model.AccountRepositoryState

internal suspend fun MainViewModel.reconcileVehicleSettingsAuthorization(
    repository: VehicleSettingsRepository,
    reason: String,
    previousOwner: TripHistoryCacheOwner?,
    revision: Long,
    state: AccountRepositoryState
) {
    val shownUnverified = repository.showUnverifiedSettings(
        reason,
        previousOwner
    )
    // The identity check on the state means an equal but newer state object still aborts.
    if (!shownUnverified || vehicleSettingsRefreshRevision.get() != revision ||
        accountRepository.state.value !== state
    ) {
        return
    }
    vehicleSettingsReadOnlyAccount.value = state
    val recordingPaused = repository.state.value.dataCenterSnapshotOrNull()?.tripRecordingEnabled == false
    if (recordingPaused) {
        applyVehicleSettingsToDataCenter(false)
        syncTodayTripWidget()
    }
    if (previousOwner != null) {
        vehicleSettingsCheckedOwner = previousOwner
        resumePendingVehicleSettingsTripRead()
    }
}
