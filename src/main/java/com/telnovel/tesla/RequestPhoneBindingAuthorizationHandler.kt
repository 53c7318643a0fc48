/*
 * A function object that takes a Boolean callback and hands it unchanged to
 * requestPhoneBindingAuthorization; this class never calls the callback itself.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel

internal class RequestPhoneBindingAuthorizationHandler(private val receiver: MainViewModel) : (
    (Boolean) -> Unit,
) -> Unit {
    override fun invoke(onResult: (Boolean) -> Unit) {
        receiver.requestPhoneBindingAuthorization(onResult)
    }
}
