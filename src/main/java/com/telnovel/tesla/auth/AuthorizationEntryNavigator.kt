/*
 * Declares one operation that opens authorization for a given request.
 */
package com.telnovel.tesla.auth

interface AuthorizationEntryNavigator {
    fun open(request: VehicleAuthorizationRequest)
}
