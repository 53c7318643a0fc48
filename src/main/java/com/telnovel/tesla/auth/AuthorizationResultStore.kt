/*
 * Declares publishing a result and consuming it by its requestId.
 */
package com.telnovel.tesla.auth

interface AuthorizationResultStore {
    fun publish(result: VehicleAuthorizationResult)
    fun consume(requestId: String): VehicleAuthorizationResult?
}
