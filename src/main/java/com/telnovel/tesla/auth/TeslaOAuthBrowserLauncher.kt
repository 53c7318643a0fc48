/*
 * Opens a browser OAuth request and returns a Boolean whose meaning is left to the implementation.
 */
package com.telnovel.tesla.auth

interface TeslaOAuthBrowserLauncher {
    fun launch(request: TeslaOAuthBrowserRequest): Boolean
}
