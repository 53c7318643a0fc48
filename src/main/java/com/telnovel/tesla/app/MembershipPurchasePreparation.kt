/*
 * Tracks at most one membership purchase at a time, from start through optional vehicle
 * authorization to handing off a verified account. A request is admitted only while none is
 * active. Asking for the authorization route marks the flow as awaiting authorization, and the
 * route's requestId "membership-purchase-<id>" is the key that the ownership checks compare. Once
 * an account is accepted, later account changes are checked against it. Complete, cancel and fail
 * each clear all state before calling exactly one of the request's callbacks.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus

internal class MembershipPurchasePreparation {
    var request: MembershipPurchasePreparationRequest? = null
        private set
    var awaitingAuthorization: Boolean = false
        private set
    private var readyAccount: AccountSnapshot? = null

    /**
     * Returns false and leaves state untouched if a request is already active or onStarted rejects
     * the id; onStarted runs before any field is assigned.
     */
    fun begin(value: MembershipPurchasePreparationRequest): Boolean =
        if (request == null && value.onStarted(value.id)) {
            request = value
            awaitingAuthorization = false
            readyAccount = null
            true
        } else false

    fun isCurrent(id: String): Boolean = request?.id == id

    /**
     * Despite looking like a getter, this sets awaitingAuthorization, so later Membership-topped
     * stacks stop counting as owned until an account is accepted.
     */
    fun authorizationRoute(): AppRoute.VehicleAuthorization? = request?.let {
        awaitingAuthorization = true
        AppRoute.VehicleAuthorization(setOf("openid"), "membership_purchase", false, false, "membership-purchase-${it.id}")
    }

    fun ownsAuthorization(route: AppRoute?): Boolean =
        route is AppRoute.VehicleAuthorization &&
            request != null &&
            route.requestId == "membership-purchase-${request?.id}" &&
            awaitingAuthorization

    fun matchesOAuthRequest(id: String): Boolean =
        request != null && awaitingAuthorization && id == "membership-purchase-${request?.id}"

    /**
     * Decides whether the back stack belongs to this flow. For example, [Membership] is owned only
     * while not awaiting authorization. In [Membership, VehicleAuthorization(matching),
     * VehiclePicker] the picker is dropped and the remaining pair is checked. A PhoneLogin
     * carrying a teslaAuthorizationDestination must sit directly above Membership.
     */
    fun ownsNavigation(routes: List<AppRoute>): Boolean {
        if (request == null) return false
        if (routes.lastOrNull() == AppRoute.Membership) return !awaitingAuthorization
        val last = routes.lastOrNull()
        if (last is AppRoute.PhoneLogin && last.teslaAuthorizationDestination != null) {
            return routes.getOrNull(routes.lastIndex - 1) == AppRoute.Membership &&
                ownsAuthorization(last.teslaAuthorizationDestination)
        }
        val authorizationRoutes = when {
            last == AppRoute.VehiclePicker || last is AppRoute.PhoneLogin && last.teslaAuthorization -> routes.dropLast(1)
            else -> routes
        }
        return authorizationRoutes.size >= 2 &&
            authorizationRoutes[authorizationRoutes.lastIndex - 1] == AppRoute.Membership &&
            ownsAuthorization(authorizationRoutes.lastOrNull())
    }

    fun acceptAccount(account: AccountSnapshot): Boolean {
        if (request == null) return false
        // An unready account ends the whole flow through fail rather than leaving it waiting.
        if (!membershipPurchaseAccountReady(account)) {
            fail("会员账号暂不可用，请稍后重试")
            return false
        }
        awaitingAuthorization = false
        readyAccount = account
        return true
    }

    fun observeAccount(account: AccountSnapshot?) {
        // Does nothing until acceptAccount has stored an account; after that, a null or differing
        // account fails the flow.
        val ready = readyAccount ?: return
        if (!membershipPurchaseAccountMatches(ready, account)) {
            fail("账号已切换，请重新确认后购买")
        }
    }

    fun complete(account: AccountSnapshot?, canPurchase: () -> Boolean): Boolean {
        val active = request ?: return false
        val ready = readyAccount ?: return false
        if (!membershipPurchaseAccountMatches(ready, account)) {
            fail("账号已切换，请重新确认后购买")
            return false
        }
        // State is cleared before onReady, so the callback may begin a new request; account!!
        // cannot throw because the match check rejects null.
        clear()
        active.onReady(active.id, active.product, account!!, canPurchase)
        return true
    }

    fun cancel() {
        val old = request ?: return
        clear()
        old.onCancelled(old.id)
    }

    fun fail(message: String) {
        val old = request ?: return
        clear()
        old.onFailure(old.id, message)
    }

    private fun clear() {
        request = null
        awaitingAuthorization = false
        readyAccount = null
    }
}

/**
 * Any one condition suffices: not connected, device authorization pending, no issuer, or missing
 * the openid scope.
 */
internal fun membershipPurchaseAuthorizationRequired(account: AccountSnapshot): Boolean =
    account.status != AccountStatus.CONNECTED ||
        account.requiresDeviceAuthorization ||
        account.teslaIssuer.isNullOrBlank() ||
        "openid" !in account.grantedScopes

internal fun membershipPurchaseAccountReady(account: AccountSnapshot): Boolean {
    if (membershipPurchaseAuthorizationRequired(account)) return false
    return !account.teslaSubject.isNullOrBlank() &&
        account.membershipUserId?.let { it.length == 36 && it.startsWith("smu_") } == true
}

/**
 * authorizationGeneration is compared too, so re-authorizing the same user still counts as a
 * switch.
 */
internal fun membershipPurchaseAccountMatches(expected: AccountSnapshot, current: AccountSnapshot?): Boolean =
    current != null &&
        membershipPurchaseAccountReady(current) &&
        expected.membershipUserId == current.membershipUserId &&
        expected.teslaIssuer == current.teslaIssuer &&
        expected.teslaSubject == current.teslaSubject &&
        expected.authorizationGeneration == current.authorizationGeneration
