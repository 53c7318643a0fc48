/*
 * Records a subscription's product, status, cancellation request and optional next charge time.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class WeChatSubscription(
    val code: String,
    val productId: String,
    val status: String,
    val cancelRequested: Boolean,
    val nextChargeAt: Instant?
)
