/*
 * A function object that accepts only the StartOAuth case of TeslaAuthorizationAction and passes
 * it unchanged to the view model's startTeslaOAuth.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel
import com.telnovel.tesla.app.TeslaAuthorizationAction

internal class StartTeslaOAuthHandler(private val receiver: MainViewModel) : (TeslaAuthorizationAction.StartOAuth) -> Unit {
    override fun invoke(action: TeslaAuthorizationAction.StartOAuth) {
        receiver.startTeslaOAuth(action)
    }
}
