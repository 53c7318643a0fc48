/*
 * Wraps cancelAccountPreparation as a function that takes an account id and returns nothing.
 */
package com.telnovel.tesla.app

private class AccountPreparationCancel(
    private val receiver: WeChatMembershipRuntime,
) : Function1<String, Unit> {
    override fun invoke(accountId: String) {
        receiver.cancelAccountPreparation(accountId)
    }
}
