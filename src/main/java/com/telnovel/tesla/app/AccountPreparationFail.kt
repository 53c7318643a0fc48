/*
 * Exposes failAccountPreparation as a two-argument function that passes the account id and the
 * failure reason straight to the runtime.
 */
package com.telnovel.tesla.app

private class AccountPreparationFail(
    private val receiver: WeChatMembershipRuntime,
) : Function2<String, String, Unit> {
    override fun invoke(accountId: String, reason: String) {
        receiver.failAccountPreparation(accountId, reason)
    }
}
