/*
 * Outcome of a capability check: either access is granted, or a block that waits for account
 * configuration, opens authorization with a prepared request, or opens membership, each block
 * carrying its reason.
 */
package com.telnovel.tesla.auth

sealed interface TeslaCapabilityDecision {
    data object Granted : TeslaCapabilityDecision

    data class WaitForConfiguration(
        val reason: CapabilityBlockReason = CapabilityBlockReason.ACCOUNT_CONFIGURATION_PENDING,
    ) : TeslaCapabilityDecision

    data class OpenAuthorization(
        val reason: CapabilityBlockReason,
        val request: VehicleAuthorizationRequest,
    ) : TeslaCapabilityDecision

    data class OpenMembership(
        val reason: CapabilityBlockReason = CapabilityBlockReason.MEMBERSHIP_REQUIRED,
    ) : TeslaCapabilityDecision
}
