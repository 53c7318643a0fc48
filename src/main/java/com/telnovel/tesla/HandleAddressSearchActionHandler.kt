/*
 * A function object that hands each AddressSearchAction unchanged to the view model's
 * handleAddressSearchAction and returns nothing.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.AddressSearchAction
import com.telnovel.tesla.app.MainViewModel

internal class HandleAddressSearchActionHandler(private val receiver: MainViewModel) : (AddressSearchAction) -> Unit {
    override fun invoke(action: AddressSearchAction) {
        receiver.handleAddressSearchAction(action)
    }
}
