/*
 * A function object that forwards each VehiclePairingAction unchanged to the view model's
 * handleVehiclePairingAction and returns nothing to its caller.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel
import com.telnovel.tesla.app.VehiclePairingAction

internal class HandleVehiclePairingActionHandler(private val receiver: MainViewModel) : (VehiclePairingAction) -> Unit {
    override fun invoke(action: VehiclePairingAction) {
        receiver.handleVehiclePairingAction(action)
    }
}
