/*
 * Decides whether a vehicle-authorization flow started for the new-user benefit still belongs to
 * the current phone session and navigation stack. It also checks whether the account that
 * completed the flow matches the app's settled account state. owns checks the live route list and
 * the phone session. confirms compares a freshly verified snapshot with the repository state.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus

const val NewUserBenefitOAuthPrefix = "new-user-benefit-"

internal class NewUserBenefitAuthorization(
    val route: AppRoute.VehicleAuthorization,
    val requestId: String,
    private val phoneSession: NewUserBenefitPhoneSession,
) {
    /** The route is owned while it is on top, or directly below the vehicle picker. */
    fun owns(routes: List<AppRoute>, currentPhoneSession: NewUserBenefitPhoneSession): Boolean =
        phoneSession == currentPhoneSession &&
            (routes.lastOrNull() === route || routes.run {
                // Routes are compared by identity (===), so a different VehicleAuthorization
                // instance does not count even if it is equal. getOrNull returns null for a
                // one-element stack, where lastIndex - 1 is -1.
                lastOrNull() == AppRoute.VehiclePicker && getOrNull(lastIndex - 1) === route
            })

    fun confirms(verified: AccountSnapshot?, currentState: AccountRepositoryState): Boolean {
        // A stable account comes only from a Ready state with no VIN switch or disconnect
        // underway, or from the previous account of a Loading state; any other state fails the
        // check.
        val stable = when (currentState) {
            is AccountRepositoryState.Ready -> currentState.value.account
                ?.takeIf { currentState.switchingVin == null && !currentState.disconnecting }
            is AccountRepositoryState.Loading -> currentState.previous?.account
            else -> null
        } ?: return false
        // Both snapshots must be connected with no pending device authorization. They must also
        // share a non-blank issuer, subject and authorization generation, and the selected VINs
        // are compared ignoring case.
        return verified != null &&
            verified.status == AccountStatus.CONNECTED && !verified.requiresDeviceAuthorization &&
            stable.status == AccountStatus.CONNECTED && !stable.requiresDeviceAuthorization &&
            !verified.teslaIssuer.isNullOrBlank() &&
            verified.teslaIssuer == stable.teslaIssuer &&
            !verified.teslaSubject.isNullOrBlank() &&
            verified.teslaSubject == stable.teslaSubject &&
            !verified.authorizationGeneration.isNullOrBlank() &&
            verified.authorizationGeneration == stable.authorizationGeneration &&
            verified.selectedVin.equals(stable.selectedVin, ignoreCase = true)
    }
}
