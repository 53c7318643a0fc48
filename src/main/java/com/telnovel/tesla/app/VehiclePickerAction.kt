/*
 * Picker commands: reload the vehicle list, or switch to one VIN.
 */
package com.telnovel.tesla.app

sealed interface VehiclePickerAction {
    data object Refresh : VehiclePickerAction
    data class ConfirmSwitch(val vin: String) : VehiclePickerAction
}
