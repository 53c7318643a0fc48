/*
 * Exposes the view model's vehicle confirmation as a plain function value taking the vin string.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel

internal class ConfirmTeslaVehicleSelection(
    private val viewModel: MainViewModel
) : (String) -> Unit {

    override fun invoke(vin: String) {
        viewModel.confirmTeslaVehicleSelection(vin)
    }
}
