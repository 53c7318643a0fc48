/*
 * Adapts the view model's Tesla account refresh to a no-argument function value.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel

internal class RefreshTeslaAccount(
    private val viewModel: MainViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.refreshTeslaAccount()
    }
}
