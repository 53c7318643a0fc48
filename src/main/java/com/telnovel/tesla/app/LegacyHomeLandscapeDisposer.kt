package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult

/**
 * Reads the state captured at construction, so a connection made later is not seen.
 */
internal class LegacyHomeLandscapeDisposer(
    private val uiState: LegacyHomeUiState,
    private val onBluetoothLandscapeRequirementChanged: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        // Landscape is no longer required once this screen goes away while a vehicle is connected.
        if (uiState.bluetoothVehicleConnected) {
            onBluetoothLandscapeRequirementChanged(false)
        }
    }
}
