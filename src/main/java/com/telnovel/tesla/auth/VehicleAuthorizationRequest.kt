/*
 * Carries one authorization request's scopes, vehicle requirement, reauthorization flag and
 * presentation, keyed by requestId.
 */
package com.telnovel.tesla.auth

data class VehicleAuthorizationRequest(
    val requestId: String,
    val source: String,
    val requiredScopes: Set<String>,
    val requiresVehicle: Boolean,
    val forceReauthorization: Boolean,
    val presentation: AuthorizationPresentation
)
