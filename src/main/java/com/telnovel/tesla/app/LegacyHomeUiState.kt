/*
 * Immutable home screen state: speed, distance and gear are nullable, while unit, vehicle info
 * state and three flags are required.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.SpeedUnitPreference

internal data class LegacyHomeUiState(
    val speed: Int?,
    val distanceKilometers: Double?,
    val speedUnit: SpeedUnitPreference,
    val gear: String?,
    val vehicleInfoState: LegacyVehicleInfoState,
    val membershipActive: Boolean,
    val bluetoothVehicleConnected: Boolean,
    val showsChinaNavigationEntry: Boolean
)
