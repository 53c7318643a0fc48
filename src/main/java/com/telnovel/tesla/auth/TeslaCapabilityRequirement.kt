/*
 * Describes what a capability needs; by default it needs no scopes, vehicle or membership.
 */
package com.telnovel.tesla.auth

data class TeslaCapabilityRequirement(
    val source: String,
    val requiredScopes: Set<String> = emptySet(),
    val requiresVehicle: Boolean = false,
    val requiresMembership: Boolean = false,
)
