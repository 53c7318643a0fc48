/*
 * A no-argument function object that forwards each call to the view model's cancelTeslaOAuth.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel

internal class CancelTeslaOAuthHandler(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.cancelTeslaOAuth()
    }
}
