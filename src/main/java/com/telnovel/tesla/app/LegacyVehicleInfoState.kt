/*
 * Six mutually exclusive states held in LegacyHomeUiState.vehicleInfoState.
 */
package com.telnovel.tesla.app

internal enum class LegacyVehicleInfoState {
    ACCOUNT_AUTHORIZATION_UPDATE,
    BLUETOOTH_OFF,
    BLUETOOTH_UNAUTHORIZED,
    UNBOUND,
    CONNECTED,
    WAITING
}
