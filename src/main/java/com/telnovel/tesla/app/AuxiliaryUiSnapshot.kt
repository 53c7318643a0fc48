/*
 * Groups the UI state of several secondary features into one immutable value, so they can be
 * compared and copied together.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.PushNotificationPreferencesState
import com.telnovel.tesla.model.VehicleSettingsState

internal data class AuxiliaryUiSnapshot(
    val oauth: OAuthUiSnapshot,
    val addressSearch: AddressSearchUiState,
    val addressSavedPlaceSearch: AddressSearchUiState,
    val addressDetailMap: AddressDetailMapUiState,
    val addressTeslaSendState: AddressTeslaSendState,
    val vehicleBle: VehicleBleUiSnapshot,
    val vehicleControls: VehicleControlsUiSnapshot,
    val vehicleSettings: VehicleSettingsState,
    val pushNotificationPreferences: PushNotificationPreferencesState,
    val homeCards: HomeCardsUiState,
    val dataCenter: DataCenterUiState,
)
