/*
 * Bundles the BLE, controls, settings, push-notification preference, home-card and data-center
 * states into one value with data-class equality and copy.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.PushNotificationPreferencesState
import com.telnovel.tesla.model.VehicleSettingsState

internal data class VehicleUiSnapshot(
    val ble: VehicleBleUiSnapshot,
    val controls: VehicleControlsUiSnapshot,
    val settings: VehicleSettingsState,
    val pushNotificationPreferences: PushNotificationPreferencesState,
    val homeCards: HomeCardsUiState,
    val dataCenter: DataCenterUiState
)
