/*
 * A function object that forwards each DataCenterAction unchanged to the view model's
 * handleDataCenterAction and returns nothing.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.DataCenterAction
import com.telnovel.tesla.app.MainViewModel

internal class HandleDataCenterActionHandler(private val receiver: MainViewModel) : (DataCenterAction) -> Unit {
    override fun invoke(action: DataCenterAction) {
        receiver.handleDataCenterAction(action)
    }
}
