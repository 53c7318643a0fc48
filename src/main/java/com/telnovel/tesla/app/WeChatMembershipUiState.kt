/*
 * Pairs the purchase page state, which starts with WeChat Pay as its channel, with the
 * subscription list, which starts empty.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.WeChatSubscription

internal data class WeChatMembershipUiState(
    val page: MembershipPurchasePageState = MembershipPurchasePageState(
        paymentChannel = MembershipPurchasePaymentChannel.WECHAT_PAY
    ),
    val subscriptions: List<WeChatSubscription> = emptyList()
)
