/*
 * A no-argument function object; each call invokes the view model's offerRestoredVehiclePicker.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel

internal class OfferRestoredVehiclePickerHandler(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.offerRestoredVehiclePicker()
    }
}
