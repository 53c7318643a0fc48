/*
 * Saves the current home vehicle selection together with the account-restored flag, skipping the
 * store entirely in visual capture mode.
 */
package com.telnovel.tesla.app

internal fun updateHomeVehicleStartup(
    visualCaptureMode: Boolean,
    homeVehicleStartupStore: HomeVehicleStartupSelectionStore,
    uiState: AppUiState,
    currentHomeVehicleSelection: HomeVehicleStartupSelection,
) {
    if (visualCaptureMode) return
    homeVehicleStartupStore.update(uiState.accountRestored, currentHomeVehicleSelection)
}
