/*
 * A function object that hands each ChargingFeatureAction unchanged to the view model's
 * handleChargingFeatureAction; it keeps no state of its own.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.ChargingFeatureAction
import com.telnovel.tesla.app.MainViewModel

internal class HandleChargingFeatureActionHandler(private val receiver: MainViewModel) : (ChargingFeatureAction) -> Unit {
    override fun invoke(action: ChargingFeatureAction) {
        receiver.handleChargingFeatureAction(action)
    }
}
