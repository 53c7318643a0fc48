/*
 * Wraps the view model as a two-argument function that passes the place, which may be null, and
 * the action straight to handleAddressDetailAction in the same order.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.AddressDetailAction
import com.telnovel.tesla.app.MainViewModel
import com.telnovel.tesla.model.AddressPlace

internal class HandleAddressDetailActionHandler(private val receiver: MainViewModel) : (
    AddressPlace?,
    AddressDetailAction,
) -> Unit {
    override fun invoke(place: AddressPlace?, action: AddressDetailAction) {
        receiver.handleAddressDetailAction(place, action)
    }
}
