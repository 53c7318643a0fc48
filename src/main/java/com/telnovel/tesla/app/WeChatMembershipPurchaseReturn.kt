/*
 * Guards the single navigation back after a WeChat membership purchase. confirm must succeed
 * first: it matches the request, the order, an active WeChat-paid membership and the owning
 * account, then marks the purchase verified. finishToast then consumes it once and calls onBack
 * only when the account still matches and canReturn allows it.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.WeChatMembershipOrder

class WeChatMembershipPurchaseReturn(
    private val requestId: String,
    private val orderNo: String,
    private val environment: String,
    private val account: AccountSnapshot,
    private val canReturn: () -> Boolean,
    private val onBack: () -> Unit,
) {
    private var consumed = false
    private var verified = false

    fun ownsAccount(environment: String, current: AccountSnapshot?): Boolean {
        return this.environment == environment &&
            !account.authorizationGeneration.isNullOrBlank() &&
            membershipPurchaseAccountMatches(account, current)
    }

    fun confirm(
        requestId: String,
        order: WeChatMembershipOrder,
        membership: MembershipSnapshot,
        environment: String,
        current: AccountSnapshot?,
    ): String? {
        // Returns null and leaves state unchanged once verified or consumed, so duplicate
        // confirmations are ignored.
        if (verified || consumed ||
            this.requestId != requestId ||
            orderNo != order.orderNo ||
            order.status != "SUCCESS" ||
            membership.state != MembershipState.ACTIVE ||
            membership.source != "wechat_pay" ||
            membership.userId != account.membershipUserId ||
            !ownsAccount(environment, current)
        ) {
            return null
        }
        verified = true
        return requestId
    }

    fun finishToast(requestId: String, environment: String, current: AccountSnapshot?): Boolean {
        if (!verified || consumed || this.requestId != requestId) return false
        // Consumed is set before the account and canReturn checks, so a failed check still blocks
        // any later retry.
        consumed = true
        if (!ownsAccount(environment, current) || !canReturn()) return false
        onBack()
        return true
    }
}
