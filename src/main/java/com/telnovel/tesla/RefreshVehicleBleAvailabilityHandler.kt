/*
 * A no-argument function object; each call invokes the view model's refreshVehicleBleAvailability,
 * and it holds no state.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel

internal class RefreshVehicleBleAvailabilityHandler(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.refreshVehicleBleAvailability()
    }
}
