/*
 * Picker screen state; the defaults mean an idle, empty picker without errors.
 */
package com.telnovel.tesla.app

internal data class VehiclePickerUiState(
    val vehicles: List<TeslaVehicleOption> = emptyList(),
    val loading: Boolean = false,
    val switchingVin: String? = null,
    val errorMessage: String? = null,
)
