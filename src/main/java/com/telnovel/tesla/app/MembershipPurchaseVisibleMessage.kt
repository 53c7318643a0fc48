package com.telnovel.tesla.app

/**
 * A purchase message's text, success flag and whether product retry is offered.
 */
internal data class MembershipPurchaseVisibleMessage(
    val text: String,
    val success: Boolean,
    val allowsProductRetry: Boolean,
    val confirmedWeChatPurchaseRequestId: String? = null
)
