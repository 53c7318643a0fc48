/*
 * Starts authorization for a request; as a fun interface, a lambda can implement it.
 */
package com.telnovel.tesla.vehiclemanagement

import com.telnovel.tesla.auth.VehicleAuthorizationRequest

fun interface TeslaOAuthLauncher {
    /**
     * OAuthLaunchGate treats a normal return as launched and any throw as failure.
     */
    fun launch(request: VehicleAuthorizationRequest)
}
