/*
 * Holds one immutable state of vehicle selection; as a data class, copy derives updated states and
 * equality compares every field.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.AccountVehicleSnapshot

internal data class VehicleSelectionUiState(
    val accountStatus: AccountStatus,
    val requiresDeviceAuthorization: Boolean,
    val selectedVin: String?,
    val vehicles: List<AccountVehicleSnapshot>,
    val loading: Boolean,
    val switchingVin: String?,
    val errorMessage: String?,
)
