/*
 * Decides whether a capability may be used. It checks the account, identity, device, vehicle,
 * scope and membership state in a fixed order and returns the first block it finds. Every
 * authorization block is built by one helper, so each request repeats the requirement's source,
 * scopes and vehicle flag along with the caller's request id and presentation.
 */
package com.telnovel.tesla.auth

class TeslaCapabilityGuard {
    fun evaluate(
        context: TeslaCapabilityContext,
        requirement: TeslaCapabilityRequirement,
        requestId: String,
        presentation: AuthorizationPresentation = AuthorizationPresentation.MODAL,
    ): TeslaCapabilityDecision {
        // Pending configuration is checked first, so it gives a wait rather than an authorization
        // prompt, even when later checks would also fail.
        if (context.accountState == CapabilityAccountState.CONFIGURATION_PENDING) {
            return TeslaCapabilityDecision.WaitForConfiguration()
        }

        // The when has no else and covers every account state. CONFIGURATION_PENDING maps to null
        // only to keep the match complete, since that state has already returned above.
        val accountBlock = when (context.accountState) {
            CapabilityAccountState.DISCONNECTED -> CapabilityBlockReason.ACCOUNT_DISCONNECTED
            CapabilityAccountState.NEEDS_REAUTHORIZATION -> CapabilityBlockReason.REAUTHORIZATION_REQUIRED
            CapabilityAccountState.FAILED -> CapabilityBlockReason.ACCOUNT_FAILED
            CapabilityAccountState.CONNECTED,
            CapabilityAccountState.CONFIGURATION_PENDING,
            -> null
        }

        // Of the account blocks, only REAUTHORIZATION_REQUIRED forces reauthorization;
        // disconnected and failed accounts open a normal authorization.
        if (accountBlock != null) {
            return authorizationDecision(
                reason = accountBlock,
                requirement = requirement,
                requestId = requestId,
                presentation = presentation,
                forceReauthorization = accountBlock == CapabilityBlockReason.REAUTHORIZATION_REQUIRED,
            )
        }

        // A missing identity forces reauthorization even when the account itself is connected.
        if (!context.identityReady) {
            return authorizationDecision(
                reason = CapabilityBlockReason.ACCOUNT_IDENTITY_REQUIRED,
                requirement = requirement,
                requestId = requestId,
                presentation = presentation,
                forceReauthorization = true,
            )
        }

        if (context.requiresDeviceAuthorization) {
            return authorizationDecision(
                reason = CapabilityBlockReason.DEVICE_AUTHORIZATION_REQUIRED,
                requirement = requirement,
                requestId = requestId,
                presentation = presentation,
            )
        }

        // The VIN is checked only when the requirement asks for a vehicle; a null or malformed
        // selected VIN blocks.
        if (requirement.requiresVehicle && !isValidVin(context.selectedVin)) {
            return authorizationDecision(
                reason = CapabilityBlockReason.VEHICLE_REQUIRED,
                requirement = requirement,
                requestId = requestId,
                presentation = presentation,
            )
        }

        // containsAll is true for an empty required set, so a requirement without scopes never
        // blocks here. For example, granted {a} with required {a, b} gives SCOPES_REQUIRED.
        if (!context.grantedScopes.containsAll(requirement.requiredScopes)) {
            return authorizationDecision(
                reason = CapabilityBlockReason.SCOPES_REQUIRED,
                requirement = requirement,
                requestId = requestId,
                presentation = presentation,
            )
        }

        // Only ACTIVE and TRIAL pass. Membership is checked last, so a user who lacks scopes sees
        // authorization before any membership prompt.
        if (requirement.requiresMembership && context.membershipState !in setOf(
                CapabilityMembershipState.ACTIVE,
                CapabilityMembershipState.TRIAL,
            )
        ) {
            return TeslaCapabilityDecision.OpenMembership()
        }

        return TeslaCapabilityDecision.Granted
    }

    private fun authorizationDecision(
        reason: CapabilityBlockReason,
        requirement: TeslaCapabilityRequirement,
        requestId: String,
        presentation: AuthorizationPresentation,
        forceReauthorization: Boolean = false,
    ): TeslaCapabilityDecision.OpenAuthorization {
        return TeslaCapabilityDecision.OpenAuthorization(
            reason = reason,
            request = VehicleAuthorizationRequest(
                requestId = requestId,
                source = requirement.source,
                requiredScopes = requirement.requiredScopes,
                requiresVehicle = requirement.requiresVehicle,
                forceReauthorization = forceReauthorization,
                presentation = presentation,
            ),
        )
    }

    private fun isValidVin(vin: String?): Boolean {
        // Accepts exactly 17 uppercase letters or digits, excluding I, O and Q; lowercase input
        // fails because no case folding is done.
        return vin != null && vin.matches(Regex("^[A-HJ-NPR-Z0-9]{17}$"))
    }
}
