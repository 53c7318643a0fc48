/*
 * Tracks a home-control authorization through a browser round trip, moving from FORM through
 * launch, an optional pause and the callback to VERIFIED. Each accept method returns false and
 * leaves the phase unchanged when called out of order.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot

internal class PendingHomeControlAuthorization(
    val route: AppRoute.VehicleAuthorization,
    val owner: HomeControlOwner,
    val operation: HomeAuthorizedOperation,
) {
    enum class Phase {
        FORM,
        BROWSER_LAUNCHED,
        BROWSER_AWAY,
        CALLBACK,
        VERIFIED,
    }

    var phase = Phase.FORM
        private set
    var verifiedGeneration: String? = null
        private set

    /**
     * Sets the phase unconditionally, so calling it again restarts the flow from any phase.
     */
    fun browserLaunched() {
        phase = Phase.BROWSER_LAUNCHED
    }

    /**
     * Only the first pause after launch is accepted; a second returns false because the phase is
     * already BROWSER_AWAY.
     */
    fun allowPause(): Boolean {
        if (phase != Phase.BROWSER_LAUNCHED) {
            return false
        }
        phase = Phase.BROWSER_AWAY
        return true
    }

    fun acceptCallback(): Boolean {
        if (phase != Phase.BROWSER_LAUNCHED && phase != Phase.BROWSER_AWAY) {
            return false
        }
        phase = Phase.CALLBACK
        return true
    }

    fun acceptVerified(
        account: AccountSnapshot?,
        environment: String,
    ): Boolean {
        if (phase != Phase.CALLBACK) {
            return false
        }
        if (!owner.verified(account, environment, operation.requiredScopes)) {
            return false
        }
        // Null when no account was given; set only after the owner accepts the required scopes.
        verifiedGeneration = account?.authorizationGeneration
        phase = Phase.VERIFIED
        return true
    }
}
