/*
 * Outcome for a request, matched by requestId; errorCode defaults to null.
 */
package com.telnovel.tesla.auth

data class VehicleAuthorizationResult(
    val requestId: String,
    val code: AuthorizationResultCode,
    val errorCode: String? = null
)
