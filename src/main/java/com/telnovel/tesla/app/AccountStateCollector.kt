/*
 * Watches account repository states and retires the runtime's stored WeChat purchase return once
 * it no longer owns the state's purchase-return account; does nothing when none is stored.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountRepositoryState

import kotlinx.coroutines.flow.FlowCollector

internal class AccountStateCollector(
    private val runtime: WeChatMembershipRuntime,
) : FlowCollector<AccountRepositoryState> {
    override suspend fun emit(state: AccountRepositoryState) {
        val returned = runtime.purchaseReturn ?: return
        if (!returned.ownsAccount(runtime.environment, state.weChatPurchaseReturnAccount())) {
            runtime.retirePurchaseReturn()
        }
    }
}
