/*
 * Folds a loaded WeChat membership catalog into the purchase page state. Product phase, billing
 * availability and the user messages are all derived from the catalog contents and whether an
 * account is connected.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.WeChatMembershipCatalog

internal fun MembershipPurchasePageState.withWeChatCatalog(
    catalog: WeChatMembershipCatalog,
    accountConnected: Boolean,
): MembershipPurchasePageState =
    copy(
        products = catalog.products.ifEmpty { products },
        productPhase = if (catalog.products.isEmpty()) {
            MembershipPurchaseProductPhase.ERROR
        } else {
            MembershipPurchaseProductPhase.READY
        },
        billingAvailability = if (catalog.available && accountConnected && catalog.products.isNotEmpty()) {
            MembershipPurchaseBillingAvailability.AVAILABLE
        } else {
            MembershipPurchaseBillingAvailability.UNAVAILABLE
        },
        billingUnavailableMessage = when {
            !accountConnected -> "请先连接 Tesla 账号后购买会员。"
            !catalog.available -> "微信支付及自动续费尚未配置，暂时无法购买。"
            else -> ""
        },
        errorMessage = if (catalog.products.isEmpty()) "会员套餐加载失败，请重试。" else null,
    )
