/*
 * Starts the Tesla OAuth browser flow after a user tap and settles the result against whichever
 * pending context started it: new-user benefit, home control or finder. The coordinator gets
 * isOAuthStillCurrent as its canOpenBrowser check. That check reads the view model's live route,
 * foreground and account state. Each result branch compares the passed-in context objects and
 * request IDs with the view model's current pending values. Only contexts that still belong to
 * this attempt are advanced or cleared. oauthState becomes WAITING_FOR_BROWSER_CALLBACK on launch
 * and IDLE on failure.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.auth.VehicleAuthorizationRequest
import com.telnovel.tesla.vehiclemanagement.TeslaOAuthCoordinator
import com.telnovel.tesla.vehiclemanagement.TeslaOAuthStartResult

internal suspend fun startTeslaOAuth(
    coordinator: TeslaOAuthCoordinator,
    request: VehicleAuthorizationRequest,
    selectedVin: String?,
    model: MainViewModel,
    homeControl: PendingHomeControlAuthorization?,
    finder: MainViewModel.PendingFinderAuthorization?,
    benefit: NewUserBenefitAuthorization?,
    owner: AppRoute,
    action: TeslaAuthorizationAction.StartOAuth,
    isPhoneBinding: Boolean
) {
    // The check is a lambda, so it runs whenever the coordinator calls it, not when this call is
    // made.
    val result = coordinator.startAfterUserClick(
        request = request,
        selectedVin = selectedVin,
        canOpenBrowser = {
            isOAuthStillCurrent(model, owner, benefit, homeControl, finder)
        }
    )
    when (result) {
        is TeslaOAuthStartResult.Launched -> {
            model.oauthAnalytics?.step("browser_start")
            // The allowance holds the request ID only for a phone binding whose pending
            // authorization has that same ID. In every other case it is set to null, which clears
            // any earlier allowance.
            model.phoneBindingBrowserPauseAllowance = request.requestId
                .takeIf { isPhoneBinding && model.pendingPhoneBindingAuthorization?.id == it }
            // The request ID must match so that a launch for some other request does not advance
            // this home-control route.
            if (
                homeControl != null &&
                model.pendingHomeControlAuthorization == homeControl &&
                result.requestId == homeControl.route.requestId
            ) {
                homeControl.browserLaunched()
            }
            if (
                finder != null &&
                model.pendingFinderAuthorization == finder &&
                result.requestId == finder.route.requestId
            ) {
                finder.phase = MainViewModel.FinderOAuthPhase.BROWSER
            }
            model.oauthState.value = TeslaOAuthUiState.WAITING_FOR_BROWSER_CALLBACK
        }
        is TeslaOAuthStartResult.AlreadyInProgress -> {
            // Another request is already running. A context whose ID differs from the running one
            // cannot be finished by it, so it is dropped. A context with a matching ID is kept for
            // the resumed completion.
            if (
                benefit != null &&
                model.newUserBenefitAuthorization == benefit &&
                result.requestId != benefit.requestId
            ) {
                model.newUserBenefitAuthorization = null
            }
            if (
                homeControl != null &&
                result.requestId != homeControl.route.requestId &&
                model.pendingHomeControlAuthorization == homeControl
            ) {
                model.cancelHomeControlAuthorization()
            }
            if (
                finder != null &&
                model.pendingFinderAuthorization == finder &&
                result.requestId != finder.route.requestId
            ) {
                model.cancelFinderAuthorization()
            }
            // The completion of the request already in progress is resumed and applied as if the
            // user had refreshed by hand.
            val completion = coordinator.resumePending()
            model.applyOAuthCompletion(completion, manualRefresh = true)
        }
        is TeslaOAuthStartResult.Failed -> {
            // This is worked out before the benefit field is cleared below. After the clear, the
            // equality check could no longer pass.
            val activeBenefit = benefit?.takeIf {
                model.newUserBenefitAuthorization == it && model.ownsNewUserBenefit(it)
            }
            // Example: reasonCode "app_login_required" with an active benefit skips the benefit
            // result. It then takes the second branch and, in the foreground, asks for phone
            // login.
            val shouldShowBenefitResult = activeBenefit != null &&
                result.reasonCode !in setOf("oauth_start_cancelled", "app_login_required")
            if (benefit != null && model.newUserBenefitAuthorization == benefit) {
                model.newUserBenefitAuthorization = null
            }
            if (homeControl != null && model.pendingHomeControlAuthorization == homeControl) {
                model.cancelHomeControlAuthorization()
            }
            if (finder != null && model.pendingFinderAuthorization == finder) {
                model.cancelFinderAuthorization()
            }
            model.oauthAnalytics?.finish(
                "failed",
                "browser_start",
                mapOf("error_code" to result.reasonCode)
            )
            model.oauthState.value = TeslaOAuthUiState.IDLE
            // && binds tighter than ||. The second branch is therefore (no benefit and owner on
            // top, or an active benefit) and the app is in the foreground.
            when {
                shouldShowBenefitResult && benefit != null ->
                    model.showNewUserBenefitAuthorizationResult(benefit)
                (benefit == null && model.routeStack.value.lastOrNull() == owner || activeBenefit != null)
                    && model.applicationForeground.value -> {
                    when (result.reasonCode) {
                        "app_login_required" -> model.requirePhoneLoginForTesla(
                            route = owner,
                            action = action
                        )
                        "oauth_start_cancelled" -> Unit
                        else -> model.oauthErrorMessage.value = oauthErrorText(result.reasonCode)
                    }
                }
            }
        }
    }
}

// Checked right before the browser launches: the flow must still be the one on screen.
private fun isOAuthStillCurrent(
    model: MainViewModel,
    route: AppRoute,
    benefit: NewUserBenefitAuthorization?,
    homeControl: PendingHomeControlAuthorization?,
    finder: MainViewModel.PendingFinderAuthorization?
): Boolean {
    // The flow is stale once the app is backgrounded or another route is on top of the owner.
    if (!model.applicationForeground.value || model.routeStack.value.lastOrNull() != route) {
        return false
    }
    if (benefit != null && (
            model.newUserBenefitAuthorization != benefit ||
                !model.ownsNewUserBenefit(benefit)
            )
    ) {
        return false
    }
    // The home account's authorization generation must still equal the one captured in the owner.
    // A re-authorization since then makes this flow stale.
    if (
        homeControl != null &&
        (
            model.pendingHomeControlAuthorization != homeControl ||
                !model.allowsTeslaDataRoutes() ||
                model.currentHomeAccount(homeControl.owner)
                    ?.authorizationGeneration != homeControl.owner.generation
            )
    ) {
        return false
    }
    if (finder != null) {
        // The whole route stack must equal the one recorded for the finder. The proof must also
        // accept the current account, which is null when there is no snapshot.
        if (
            model.pendingFinderAuthorization != finder ||
            !model.allowsTeslaDataRoutes() ||
            model.routeStack.value != finder.authorizationRoutes ||
            !finder.proof.acceptsInitialAccount(
                model.accountRepository.state.value.accountSnapshotOrNull()?.account
            )
        ) {
            return false
        }
    }
    return true
}
