/*
 * Adapts the view model's phone binding authorization request to a function value whose callback
 * receives the Boolean result.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel

internal class RequestPhoneBindingAuthorization(
    private val viewModel: MainViewModel
) : (((Boolean) -> Unit) -> Unit) {

    override fun invoke(onGranted: (Boolean) -> Unit) {
        viewModel.requestPhoneBindingAuthorization(onGranted)
    }
}
