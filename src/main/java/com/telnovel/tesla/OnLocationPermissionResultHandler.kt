/*
 * A function object that passes the granted flag unchanged to the view model's
 * onLocationPermissionResult.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel

internal class OnLocationPermissionResultHandler(private val receiver: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        receiver.onLocationPermissionResult(granted)
    }
}
