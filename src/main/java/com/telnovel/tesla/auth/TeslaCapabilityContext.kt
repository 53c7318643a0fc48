/*
 * Bundles the account, identity, device, vehicle, scope and membership inputs; identityReady alone
 * defaults to true.
 */
package com.telnovel.tesla.auth

data class TeslaCapabilityContext(
    val accountState: CapabilityAccountState,
    val identityReady: Boolean = true,
    val requiresDeviceAuthorization: Boolean,
    val selectedVin: String?,
    val grantedScopes: Set<String>,
    val membershipState: CapabilityMembershipState,
)
