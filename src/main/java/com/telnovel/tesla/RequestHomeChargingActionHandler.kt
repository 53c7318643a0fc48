/*
 * A function object that forwards a HomeChargingRequest to requestHomeChargingAction and returns
 * the view model's Boolean answer unchanged.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.HomeChargingRequest
import com.telnovel.tesla.app.MainViewModel

internal class RequestHomeChargingActionHandler(private val receiver: MainViewModel) : (HomeChargingRequest) -> Boolean {
    override fun invoke(request: HomeChargingRequest): Boolean = receiver.requestHomeChargingAction(request)
}
