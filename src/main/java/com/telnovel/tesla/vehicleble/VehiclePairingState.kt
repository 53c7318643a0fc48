/*
 * Models each step of pairing with a vehicle as one sealed set of states, ending either in a
 * connected VIN or in a failure carrying a reason code and whether retrying is allowed.
 */
package com.telnovel.tesla.vehicleble

sealed interface VehiclePairingState {
    data class Unavailable(val availability: BluetoothAvailability) : VehiclePairingState
    data object Idle : VehiclePairingState
    data object Connecting : VehiclePairingState
    data object WaitingForCardKey : VehiclePairingState
    data object WaitingForVehicleConfirmation : VehiclePairingState
    data object Confirming : VehiclePairingState
    data class Connected(val vin: String) : VehiclePairingState
    data class Failed(val reasonCode: String, val retryable: Boolean) : VehiclePairingState
}
