/*
 * Groups Bluetooth availability, pairing state and the stored vehicle key, if one exists, into one
 * value for the UI.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.vehicleble.BluetoothAvailability
import com.telnovel.tesla.vehicleble.StoredVehicleKey
import com.telnovel.tesla.vehicleble.VehiclePairingState

internal data class VehicleBleUiSnapshot(
    val availability: BluetoothAvailability,
    val pairingState: VehiclePairingState,
    val storedKey: StoredVehicleKey?
)
