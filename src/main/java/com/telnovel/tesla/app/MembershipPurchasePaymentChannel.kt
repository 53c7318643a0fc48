/*
 * Lists the two payment channels; page state defaults to GOOGLE_PLAY.
 */
package com.telnovel.tesla.app

enum class MembershipPurchasePaymentChannel {
    GOOGLE_PLAY,
    WECHAT_PAY
}
