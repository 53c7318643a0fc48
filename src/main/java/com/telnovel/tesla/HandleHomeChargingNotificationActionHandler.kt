/*
 * A function object that forwards a HomeChargingNotificationAction to the view model's
 * handleHomeChargingNotificationAction and returns that call's Boolean result unchanged to the
 * caller.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.HomeChargingNotificationAction
import com.telnovel.tesla.app.MainViewModel

internal class HandleHomeChargingNotificationActionHandler(private val receiver: MainViewModel) : (
    HomeChargingNotificationAction,
) -> Boolean {
    override fun invoke(action: HomeChargingNotificationAction): Boolean = receiver.handleHomeChargingNotificationAction(action)
}
