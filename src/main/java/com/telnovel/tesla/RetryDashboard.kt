/*
 * Adapts the view model's dashboard retry to a no-argument function value.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel

internal class RetryDashboard(
    private val viewModel: MainViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.retryDashboard()
    }
}
