/*
 * A no-argument function object; each call invokes the view model's openNewVehicleHome.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel

internal class OpenNewVehicleHomeHandler(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.openNewVehicleHome()
    }
}
