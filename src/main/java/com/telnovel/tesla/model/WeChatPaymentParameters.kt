/*
 * Groups the six string values of a WeChat payment, including its signature.
 */
package com.telnovel.tesla.model

data class WeChatPaymentParameters(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val nonce: String,
    val timestamp: String,
    val signature: String
)
