/*
 * Adapts beginAccountPreparation on a WeChatMembershipRuntime into a one-argument function that
 * returns its Boolean result.
 */
package com.telnovel.tesla.app

private class AccountPreparationBegin(
    private val receiver: WeChatMembershipRuntime,
) : Function1<String, Boolean> {
    override fun invoke(accountId: String): Boolean = receiver.beginAccountPreparation(accountId)
}
