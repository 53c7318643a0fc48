/*
 * A function object that takes a vehicle picker request and a ScopedVehiclePickerAction, and
 * passes both in the same order to the view model's scopedVehiclePickerAction without inspecting
 * either.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.AppRoute
import com.telnovel.tesla.app.MainViewModel
import com.telnovel.tesla.app.ScopedVehiclePickerAction

internal class ScopedVehiclePickerActionHandler(private val receiver: MainViewModel) : (
    AppRoute.VehiclePicker.Request,
    ScopedVehiclePickerAction,
) -> Unit {
    override fun invoke(request: AppRoute.VehiclePicker.Request, action: ScopedVehiclePickerAction) {
        receiver.scopedVehiclePickerAction(request, action)
    }
}
