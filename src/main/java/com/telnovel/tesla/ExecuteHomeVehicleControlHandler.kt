/*
 * Wraps the view model as a function taking a HomeVehicleControlRequest, and passes each request
 * unchanged to executeHomeVehicleControl.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.HomeVehicleControlRequest
import com.telnovel.tesla.app.MainViewModel

internal class ExecuteHomeVehicleControlHandler(private val receiver: MainViewModel) : (HomeVehicleControlRequest) -> Unit {
    override fun invoke(request: HomeVehicleControlRequest) {
        receiver.executeHomeVehicleControl(request)
    }
}
