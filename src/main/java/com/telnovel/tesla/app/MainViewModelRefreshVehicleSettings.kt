/*
 * Refreshes vehicle settings for a session, then applies them only if the account owner, active
 * session key and refresh revision still match the values the caller captured. A stale refresh
 * still updates the repository but changes nothing else.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.TripHistoryCacheOwner
import com.telnovel.tesla.data.VehicleSettingsRepository
import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.SessionKey

internal suspend fun MainViewModel.refreshVehicleSettingsAfterSessionRefresh(
    repository: VehicleSettingsRepository,
    sessionKey: SessionKey,
    owner: TripHistoryCacheOwner,
    revision: Long,
    refreshDataCenterAfter: Boolean
) {
    repository.refresh(sessionKey)
    val state = accountRepository.state.value as? AccountRepositoryState.Ready
    val currentOwner = state
        ?.let { it.value.account.vehicleSettingsOwner(environmentName) }
    // Any mismatch means an account change, session switch or newer refresh has overtaken this
    // one, so its result is dropped.
    if (
        currentOwner == owner &&
        activeVehicleSessionKey == sessionKey &&
        vehicleSettingsRefreshRevision.get() == revision
    ) {
        val previousOwner = vehicleSettingsCheckedOwner
        vehicleSettingsCheckedOwner = owner
        val confirmed = repository.confirmedSettings(sessionKey)
        // Settings are applied when a confirmation exists or when this owner was not the last one
        // checked. A null confirmation or null trip flag counts as enabled, and only an explicit
        // false disables recording.
        if (confirmed != null || previousOwner != owner) {
            applyVehicleSettingsToDataCenter(
                confirmed?.tripRecordingEnabled != false
            )
        }
        syncTodayTripWidget()
        val pendingTripRead = resumePendingVehicleSettingsTripRead()
        // A resumed trip read takes precedence, so the data section refreshes only when none was
        // pending and the data tab is showing.
        if (!pendingTripRead && refreshDataCenterAfter &&
            selectedDestination.value == AppDestination.DATA
        ) {
            refreshSelectedDataCenterSection(fallbackFailure = false)
        }
    }
}
