/*
 * Adapts the view model's vehicle selection to a function value taking the vin string.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel

internal class SelectTeslaVehicle(
    private val viewModel: MainViewModel
) : (String) -> Unit {

    override fun invoke(vin: String) {
        viewModel.selectTeslaVehicle(vin)
    }
}
