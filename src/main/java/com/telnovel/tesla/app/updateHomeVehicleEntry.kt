/*
 * Stores the live home vehicle entry with the account-restored flag in the startup store, except
 * in visual capture mode.
 */
package com.telnovel.tesla.app

internal fun updateHomeVehicleEntry(
    visualCaptureMode: Boolean,
    homeVehicleEntryStore: HomeVehicleEntryStartupStore,
    uiState: AppUiState,
    liveHomeVehicleEntry: HomeVehicleEntryState,
) {
    if (visualCaptureMode) return
    homeVehicleEntryStore.update(uiState.accountRestored, liveHomeVehicleEntry)
}
