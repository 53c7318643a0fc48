/*
 * Sends refresh actions for the general settings screen through the delegate's current value, then
 * suspends until its coroutine is cancelled.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.State
import kotlinx.coroutines.awaitCancellation

internal suspend fun refreshGeneralSettings(
    state: GeneralSettingsFeatureUiState,
    actionDelegate: State<(GeneralSettingsFeatureAction) -> Unit>,
) {
    state.notificationOwner?.let { owner ->
        actionDelegate.value(GeneralSettingsFeatureAction.RefreshNotificationSettings(owner))
    }
    // The vehicle refresh needs both authorization and a selected VIN; a null or blank VIN skips
    // it.
    if (
        state.vehicleAuthorizationAvailable &&
        !state.selectedVin.isNullOrBlank()
    ) {
        actionDelegate.value(GeneralSettingsFeatureAction.RefreshVehicleSettings)
    }
    // Suspends until the surrounding effect is cancelled.
    awaitCancellation()
}
