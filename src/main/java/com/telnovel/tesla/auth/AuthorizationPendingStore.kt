/*
 * Declares save, read-by-id and remove for pending vehicle authorization requests.
 */
package com.telnovel.tesla.auth

import org.json.JSONException

interface AuthorizationPendingStore {
    @Throws(JSONException::class)
    fun save(request: VehicleAuthorizationRequest)
    fun read(requestId: String): VehicleAuthorizationRequest?
    fun remove(requestId: String)
}
