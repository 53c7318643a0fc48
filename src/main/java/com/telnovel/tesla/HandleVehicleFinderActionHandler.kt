/*
 * A function object that forwards each VehicleFinderAction unchanged to the view model's
 * handleVehicleFinderAction and returns nothing to its caller.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel
import com.telnovel.tesla.app.VehicleFinderAction

internal class HandleVehicleFinderActionHandler(private val receiver: MainViewModel) : (VehicleFinderAction) -> Unit {
    override fun invoke(action: VehicleFinderAction) {
        receiver.handleVehicleFinderAction(action)
    }
}
