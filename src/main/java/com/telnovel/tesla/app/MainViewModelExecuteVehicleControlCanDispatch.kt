/*
 * Packages a call to executeVehicleControlCanDispatch, with its session key, home request and
 * pre-dispatch check, as a reusable no-argument Boolean function.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.SessionKey

internal class MainViewModelExecuteVehicleControlCanDispatch(
    val beforeDispatch: () -> Boolean,
    val homeRequest: HomeVehicleControlRequest,
    val model: MainViewModel,
    val sessionKey: SessionKey,
) : () -> Boolean {
    override fun invoke(): Boolean = model.executeVehicleControlCanDispatch(
        sessionKey = sessionKey,
        homeRequest = homeRequest,
        beforeDispatch = beforeDispatch,
    )
}
