/*
 * Lists picker user actions: selecting or confirming a VIN, or dismissing without one.
 */
package com.telnovel.tesla.app

sealed interface ScopedVehiclePickerAction {
    data class Select(val vin: String) : ScopedVehiclePickerAction
    data class Confirm(val vin: String) : ScopedVehiclePickerAction
    data object Dismiss : ScopedVehiclePickerAction
}
