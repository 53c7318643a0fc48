/*
 * Holds the immutable state of the membership purchase page: the membership snapshot, the loaded
 * products and their load phase, the selected plan, trial lengths and confirmed trial-eligible
 * plans, billing availability, the running operation, and user-facing messages. Each field has a
 * default, so an empty instance describes Google Play, no products loaded, the lifetime plan
 * selected and billing unavailable.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.MembershipPlan
import com.telnovel.tesla.model.MembershipProduct
import com.telnovel.tesla.model.MembershipSnapshot

/**
 * billingUnavailableMessage defaults from paymentChannel, which is declared earlier. WECHAT_PAY
 * gets the WeChat Pay not-opened text. Every other channel gets the Google Play Billing
 * not-configured text.
 */
internal data class MembershipPurchasePageState(
    val membership: MembershipSnapshot = MembershipSnapshot(),
    val paymentChannel: MembershipPurchasePaymentChannel = MembershipPurchasePaymentChannel.GOOGLE_PLAY,
    val products: List<MembershipProduct> = emptyList(),
    val productPhase: MembershipPurchaseProductPhase = MembershipPurchaseProductPhase.NOT_LOADED,
    val selectedPlan: MembershipPlan = MembershipPlan.LIFETIME,
    val trialDurationDays: Map<MembershipPlan, Int> = emptyMap(),
    val confirmedTrialEligiblePlans: Set<MembershipPlan> = emptySet(),
    val billingAvailability: MembershipPurchaseBillingAvailability =
        MembershipPurchaseBillingAvailability.UNAVAILABLE,
    val billingUnavailableMessage: String = if (
        paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY
    ) {
        "微信支付尚未开通，暂时无法购买。"
    } else {
        "Google Play Billing 尚未配置，当前无法购买或恢复。"
    },
    val operation: MembershipPurchaseOperation = MembershipPurchaseOperation.IDLE,
    val confirmedOperationMessage: String? = null,
    val wechatSubscriptionManageAvailable: Boolean = false,
    val errorMessage: String? = null,
    val confirmedWeChatPurchaseRequestId: String? = null
)
