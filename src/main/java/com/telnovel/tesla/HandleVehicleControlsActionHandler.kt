/*
 * A function object that forwards each VehicleControlsAction unchanged to the view model's
 * handleVehicleControlsAction; it keeps no state of its own.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel
import com.telnovel.tesla.app.VehicleControlsAction

internal class HandleVehicleControlsActionHandler(private val receiver: MainViewModel) : (VehicleControlsAction) -> Unit {
    override fun invoke(action: VehicleControlsAction) {
        receiver.handleVehicleControlsAction(action)
    }
}
