/*
 * Pairs an order number and status with optional payment parameters and subscription.
 */
package com.telnovel.tesla.model

data class WeChatMembershipOrder(
    val orderNo: String,
    val status: String,
    val payment: WeChatPaymentParameters?,
    val subscription: WeChatSubscription?
)
