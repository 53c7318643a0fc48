package com.telnovel.tesla.app

import com.telnovel.tesla.model.MembershipPlan
import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.MembershipState

// Top-level functions of the membership purchase route screen: the plan, action and message presentations,
// the renewal copy, and the trial and entitlement checks.
fun membershipPurchasePlanPresentation(
    state: MembershipPurchasePageState,
    plan: MembershipPlan
): MembershipPurchasePlanPresentation {
    val product = state.products.firstOrNull { candidate -> candidate.plan == plan }
    // WeChat shows the product price even before the product phase is READY.
    val productAllowed = state.productPhase == MembershipPurchaseProductPhase.READY ||
        state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY
    val activeProduct = product.takeIf { productAllowed }
    val price = activeProduct?.localizedPrice?.trim()?.takeIf(String::isNotEmpty)
    val trialDays = membershipPurchaseTrialDuration(state, plan)
    // A missing price shows only the placeholder, without the billing period suffix.
    val pricedPrice = when {
        price == null -> "..."
        plan == MembershipPlan.YEAR -> "$price / 年"
        plan == MembershipPlan.MONTH -> "$price / 月"
        else -> price
    }
    val billingText = when {
        plan == MembershipPlan.LIFETIME -> "一次性购买"
        state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY -> "自动续费，可随时取消"
        trialDays != null -> "试用后自动续费"
        else -> "自动续费"
    }

    return MembershipPurchasePlanPresentation(
        name = membershipPurchasePlanName(plan),
        price = pricedPrice,
        billingText = billingText,
        trialDurationDays = trialDays
    )
}

fun membershipPurchaseActionPresentation(
    state: MembershipPurchasePageState
): MembershipPurchaseActionPresentation {
    val product = state.products.firstOrNull { candidate -> candidate.plan == state.selectedPlan }
    // A missing product counts as not ready, because its null id and price are blank.
    val productReady = state.productPhase == MembershipPurchaseProductPhase.READY &&
        !product?.productId.isNullOrBlank() &&
        !product?.localizedPrice.isNullOrBlank()
    val selectedWeChatReady = state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY && productReady
    val availabilityNotice = when {
        // A ready WeChat product skips the billing-unavailable notice. Otherwise that notice comes
        // first, then the load error, not ready, and busy.
        state.billingAvailability == MembershipPurchaseBillingAvailability.UNAVAILABLE &&
            !selectedWeChatReady -> state.billingUnavailableMessage

        state.productPhase == MembershipPurchaseProductPhase.ERROR ->
            state.errorMessage ?: membershipPurchaseProductError(state)

        !productReady -> "所选会员套餐尚未就绪。"
        state.operation != MembershipPurchaseOperation.IDLE -> "购买操作正在进行。"
        else -> null
    }
    val trialDays = membershipPurchaseTrialDuration(state, state.selectedPlan)
    // The WeChat branches come first, so the trial label only appears for Google Play.
    val actionText = when {
        state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY &&
            state.selectedPlan == MembershipPlan.LIFETIME -> "微信支付购买"
        state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY -> "微信支付并开通续费"
        trialDays != null -> "开始 $trialDays 天免费试用"
        state.selectedPlan == MembershipPlan.LIFETIME -> "立即购买"
        else -> "立即订阅"
    }

    // The button requires a ready product and an IDLE operation. It also needs either available
    // billing or a ready WeChat product.
    return MembershipPurchaseActionPresentation(
        text = actionText,
        enabled = (
            selectedWeChatReady ||
                state.billingAvailability == MembershipPurchaseBillingAvailability.AVAILABLE
            ) &&
            productReady &&
            state.operation == MembershipPurchaseOperation.IDLE,
        availabilityNotice = availabilityNotice
    )
}

fun membershipPurchaseVisibleMessage(
    state: MembershipPurchasePageState
): MembershipPurchaseVisibleMessage? {
    val confirmedWeChatRequestId = state.confirmedWeChatPurchaseRequestId
        .takeIf {
            state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY &&
                membershipPurchaseEntitlementConfirmed(state.membership, state.paymentChannel)
        }
    // WeChat product errors show no message at all, not even errorMessage, until a purchase is
    // confirmed.
    if (
        state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY &&
        state.productPhase == MembershipPurchaseProductPhase.ERROR &&
        confirmedWeChatRequestId == null
    ) {
        return null
    }
    // errorMessage outranks both the product error and the success message. Back dismisses it only
    // in the ERROR phase.
    state.errorMessage?.trim()?.takeIf(String::isNotEmpty)?.let { message ->
        return MembershipPurchaseVisibleMessage(
            text = message,
            terminal = false,
            dismissOnBack = state.productPhase == MembershipPurchaseProductPhase.ERROR
        )
    }
    if (
        state.productPhase == MembershipPurchaseProductPhase.ERROR &&
        confirmedWeChatRequestId == null
    ) {
        return MembershipPurchaseVisibleMessage(
            text = membershipPurchaseProductError(state),
            terminal = false,
            dismissOnBack = true
        )
    }
    // The success message needs an idle operation and a confirmed entitlement. It also needs
    // either available billing or a confirmed WeChat request.
    val operationSuccessReady = (
        state.billingAvailability == MembershipPurchaseBillingAvailability.AVAILABLE ||
            confirmedWeChatRequestId != null
        ) &&
        state.operation == MembershipPurchaseOperation.IDLE &&
        membershipPurchaseEntitlementConfirmed(state.membership, state.paymentChannel)
    return state.confirmedOperationMessage
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?.takeIf { operationSuccessReady }
        ?.let { message ->
            MembershipPurchaseVisibleMessage(
                text = message,
                terminal = true,
                dismissOnBack = false,
                confirmedWeChatPurchaseRequestId = confirmedWeChatRequestId
            )
        }
}

fun MembershipPurchasePageState.withDismissedMessage(message: String): MembershipPurchasePageState = copy(
    confirmedOperationMessage = confirmedOperationMessage.takeIf {
        // Once a WeChat purchase request is confirmed, the success message survives dismissal.
        // Otherwise it is cleared only when its trimmed text matches the dismissed text.
        it != null && (
            confirmedWeChatPurchaseRequestId != null ||
                it.trim() != message
            )
    },
    wechatSubscriptionManageAvailable = false,
    errorMessage = errorMessage.takeIf { it?.trim() != message }
)

fun MembershipPurchasePageState.displayedMembership(
    shared: MembershipSnapshot
): MembershipSnapshot {
    // A newer shared snapshot replaces the page's own membership only when it is for the same
    // user, both server times are known, the shared one is strictly later, its state is known, and
    // it does not itself confirm a WeChat entitlement.
    val authoritativeOverride = shared.userId == membership.userId &&
        shared.serverTime != null &&
        membership.serverTime != null &&
        shared.serverTime.isAfter(membership.serverTime) &&
        shared.state != MembershipState.UNKNOWN &&
        !membershipPurchaseEntitlementConfirmed(shared, MembershipPurchasePaymentChannel.WECHAT_PAY)
    // While a WeChat purchase request is confirmed, the page's own snapshot wins unless the
    // override above applies.
    return if (confirmedWeChatPurchaseRequestId != null && !authoritativeOverride) {
        membership
    } else {
        shared
    }
}

fun membershipPurchaseEntitlementConfirmed(
    membership: MembershipSnapshot,
    paymentChannel: MembershipPurchasePaymentChannel = MembershipPurchasePaymentChannel.GOOGLE_PLAY
): Boolean = if (paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY) {
    // WeChat counts ACTIVE only, not TRIAL. Sources are compared trimmed and lowercased.
    membership.state == MembershipState.ACTIVE &&
        membership.source?.trim()?.lowercase() == "wechat_pay"
} else {
    membership.state in setOf(MembershipState.TRIAL, MembershipState.ACTIVE) &&
        membership.source?.trim()?.lowercase() in setOf(
            "revenuecat_account",
            "revenuecat_app_sync"
        )
}

fun membershipPurchaseAvailabilityNotice(
    state: MembershipPurchasePageState
): String? = if (state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY) {
    null
} else {
    state
        .takeIf { it.billingAvailability == MembershipPurchaseBillingAvailability.UNAVAILABLE }
        ?.let { source ->
            source.billingUnavailableMessage.trim().ifEmpty {
                "Google Play Billing 与服务端收据同步尚未接入，当前无法购买或恢复。"
            }
        }
}

private fun membershipPurchaseProductError(state: MembershipPurchasePageState): String =
    if (state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY) {
        "会员套餐加载失败，请重试。"
    } else {
        "Google Play 商品加载失败。"
    }

fun membershipPurchaseLegalCopy(
    state: MembershipPurchasePageState
): String {
    if (state.selectedPlan == MembershipPlan.LIFETIME) {
        val payment = if (state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY) {
            "通过微信支付购买会员，价格以支付订单为准，付款结果以服务端确认的微信订单状态为准。"
        } else {
            "确认购买后，费用将向您的 Google Play 账户收取。"
        }
        // When management is unavailable, an empty string is appended, so no cancellation sentence
        // appears.
        val cancellation = if (state.wechatSubscriptionManageAvailable) {
            "已有自动续费可在本页或微信中取消，取消不影响已购买的会员有效期。"
        } else {
            ""
        }
        return buildString {
            append(payment)
            append("终身会员为一次性购买，不自动续费。")
            append(cancellation)
            append("点击购买即视为同意《服务条款》、《隐私政策》及《会员及续费协议》。")
        }
    }
    if (state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY) {
        return "通过微信支付购买会员，价格以支付订单为准。" +
            "连续包月/包年需在微信主动同意自动续费签约；" +
            "签约生效后按约定金额和周期续费，扣费前将收到通知。" +
            "可在本页或微信中取消自动续费，取消不影响已购买的会员有效期；" +
            "终身会员为一次性购买。" +
            "付款与签约结果分别以服务端确认的微信订单及协议状态为准。" +
            "点击购买即视为同意《服务条款》、《隐私政策》及《会员及续费协议》。"
    }
    // The Google Play copy quotes both subscription plans, whatever plan is selected. For example,
    // a yearly price of "¥30" with a 7-day trial gives "含 7 天免费试用，试用结束后以 ¥30 / 年 自动续费". With no
    // price it reads "以 ... 自动续费".
    val yearRenewal = membershipPurchaseRenewalDescription(
        membershipPurchasePlanPresentation(state, MembershipPlan.YEAR)
    )
    val monthRenewal = membershipPurchaseRenewalDescription(
        membershipPurchasePlanPresentation(state, MembershipPlan.MONTH)
    )
    return "确认购买后，费用将向您的 Google Play 账户收取。" +
        "年度订阅$yearRenewal；月度订阅$monthRenewal。" +
        "如需取消，请在 Google Play 订阅设置中管理，否则将自动续费。" +
        "终身会员为一次性购买。" +
        "点击购买即视为同意《服务条款》、《隐私政策》及《会员及续费协议》。"
}

private fun membershipPurchaseRenewalDescription(
    presentation: MembershipPurchasePlanPresentation
): String {
    val trialDays = presentation.trialDurationDays
    return if (trialDays != null) {
        "含 $trialDays 天免费试用，试用结束后以 ${presentation.price} 自动续费"
    } else {
        "以 ${presentation.price} 自动续费"
    }
}

/*
 * The trial is offered only for Google Play subscription plans while billing is available,
 * products are ready, the plan is confirmed trial-eligible, a product with an id exists for
 * the plan, and a positive trial length is known.
 */
private fun membershipPurchaseTrialDuration(
    state: MembershipPurchasePageState,
    plan: MembershipPlan
): Int? {
    if (state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY) return null
    if (plan == MembershipPlan.LIFETIME ||
        state.billingAvailability != MembershipPurchaseBillingAvailability.AVAILABLE ||
        state.productPhase != MembershipPurchaseProductPhase.READY ||
        plan !in state.confirmedTrialEligiblePlans
    ) {
        return null
    }
    // A product for the plan must exist with a non-blank id.
    if (state.products.none { product -> product.plan == plan && !product.productId.isNullOrBlank() }) {
        return null
    }
    // A zero or negative length means no trial.
    return state.trialDurationDays[plan]?.takeIf { it > 0 }
}

private fun membershipPurchasePlanName(plan: MembershipPlan): String = when (plan) {
    MembershipPlan.LIFETIME -> "终身会员"
    MembershipPlan.YEAR -> "年度会员"
    MembershipPlan.MONTH -> "月度会员"
}
