/*
 * Decides whether the dashboard must ask for vehicle authorization and whether to advertise a
 * membership trial for doing it, then builds the prompt's title and route. The title and route
 * builders both take an offerBenefit flag, so one result from dashboardOffersAuthorizationBenefit
 * can keep the text and the route source in step.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus

/**
 * Any one condition forces authorization, so a CONNECTED account with a null or blank teslaIssuer
 * still counts as not connected.
 */
fun dashboardAuthorizationRequired(account: AccountSnapshot): Boolean {
    val realVehicleNotConnected = account.status != AccountStatus.CONNECTED ||
        account.requiresDeviceAuthorization ||
        account.teslaIssuer.isNullOrBlank()
    return realVehicleNotConnected
}

/**
 * Unlike the required check, a blank issuer alone never triggers the offer, and
 * NEEDS_REAUTHORIZATION or earlier authorization always suppresses it.
 */
fun dashboardOffersAuthorizationBenefit(
    account: AccountSnapshot,
    previouslyAuthorized: Boolean
): Boolean =
    !previouslyAuthorized &&
        account.status != AccountStatus.NEEDS_REAUTHORIZATION &&
        (account.status != AccountStatus.CONNECTED ||
            account.requiresDeviceAuthorization)

// Trial minutes are rounded up to whole days, with at least one day.
internal fun dashboardAuthorizationTitle(
    offerBenefit: Boolean,
    trialMinutes: Int
): String =
    if (offerBenefit) "授权获取 ${(trialMinutes.coerceAtLeast(1) + 1439) / 1440} 天会员" else "请先完成授权"

internal fun dashboardAuthorizationRoute(
    account: AccountSnapshot,
    offerBenefit: Boolean
): AppRoute.VehicleAuthorization {
    val source = if (offerBenefit) {
        "dashboard_authorization_benefit"
    } else {
        "dashboard_authorization_required"
    }
    // Repair is set independently of offerBenefit.
    val repair = account.status == AccountStatus.NEEDS_REAUTHORIZATION ||
        account.requiresDeviceAuthorization
    return AppRoute.VehicleAuthorization(
        emptySet(),
        source,
        false,
        repair
    )
}
