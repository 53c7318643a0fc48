package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountRepositoryState

/**
 * Starts a purchase preparation: a ready account completes it at once, otherwise the Tesla
 * authorization route for this request is opened.
 */
internal fun MainViewModel.prepareMembershipPurchase(request: MembershipPurchasePreparationRequest) {
    val preparation = membershipPurchasePreparation
    if (!preparation.begin(request)) return
    val account = (accountRepository.state.value as? AccountRepositoryState.Ready)?.value?.account
    if (account != null && !membershipPurchaseAuthorizationRequired(account)) {
        if (preparation.acceptAccount(account)) {
            preparation.complete(account) { routeStack.value.lastOrNull() == AppRoute.Membership }
        }
    } else {
        preparation.authorizationRoute()?.let(::navigate)
    }
}
