/*
 * Adapts the view model's Tesla account disconnect to a no-argument function value.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel

internal class DisconnectTeslaAccount(
    private val viewModel: MainViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.disconnectTeslaAccount()
    }
}
