/*
 * Runs a WeChat Pay membership purchase against the repository. It fetches the catalog and stops
 * with a page error when the account changed, payment is unconfigured, or the product is missing
 * or not on sale. A pending order kept by the runtime is resumed only for its own product.
 * Otherwise a new request id is saved before the order is created. After creation the account is
 * checked again and the order number stored. Then either reconciliation runs or a PayReq goes to
 * WeChat, and the WeChat API handle is detached in every case.
 */
package com.telnovel.tesla.app

import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.telnovel.tesla.data.NetworkWeChatMembershipRepository
import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.MembershipProduct

import java.util.UUID

import org.json.JSONObject

internal suspend fun WeChatMembershipRuntime.purchaseWithRepository(
    repository: NetworkWeChatMembershipRepository,
    generation: Long,
    canPurchase: () -> Boolean,
    authorized: AccountSnapshot,
    product: MembershipProduct,
    onBackAfterPurchase: () -> Unit,
) {
    if (!canPurchase()) return
    page {
        it.copy(
            operation = MembershipPurchaseOperation.PREPARING_PURCHASE,
            confirmedOperationMessage = null,
            errorMessage = null,
        )
    }
    val catalog = repository.catalog()
    // Both checks run again after the suspending catalog call, since the generation or purchase
    // permission may have changed meanwhile.
    ensureCurrent(generation)
    if (!canPurchase()) return
    val currentAccount = (graph.accountRepository.state.value as? AccountRepositoryState.Ready)
        ?.value?.account
    if (!membershipPurchaseAccountMatches(authorized, currentAccount)) {
        page { it.copy(errorMessage = "账号已切换，请重新确认后购买") }
        return
    }
    val appId = catalog.appId
    if (!catalog.available || appId.isNullOrBlank()) {
        page { it.copy(errorMessage = "微信支付及自动续费尚未配置，暂时无法购买。") }
        return
    }
    // Both productId and plan must match one catalog entry, so the same id under a different plan
    // is rejected.
    if (catalog.products.none { it.productId == product.productId && it.plan == product.plan }) {
        page { it.copy(errorMessage = "所选会员套餐已变化，请重新选择后购买。") }
        return
    }
    // A product can be listed yet absent from the available ids; auto-renew products get a message
    // of their own.
    if (!catalog.availableProductIds.contains(product.productId)) {
        val message = if (product.autoRenew) {
            "该套餐的微信自动续费尚未开通，暂时无法购买。"
        } else {
            "该套餐暂未开售，请稍后重试。"
        }
        page { it.copy(errorMessage = message) }
        return
    }

    preferences.edit().putString("app_id", appId).apply()
    // An unfinished order can only be resumed with the product it was created for.
    val existingPlan = pending()
    if (existingPlan != null && existingPlan.optString("productId") != product.productId) {
        page { it.copy(errorMessage = "有一笔未完成订单，请选择原套餐继续支付。") }
        return
    }

    val wxApi = WXAPIFactory.createWXAPI(application, appId, true)
    try {
        if (!wxApi.isWXAppInstalled) {
            page { it.copy(errorMessage = "请先安装微信后再购买会员。") }
            return
        }

        page {
            it.copy(
                operation = MembershipPurchaseOperation.PREPARING_PURCHASE,
                confirmedOperationMessage = null,
                errorMessage = null,
            )
        }
        // A resumed plan keeps its original requestId, so the repository sees the same request
        // again rather than a new one.
        val plan = existingPlan ?: JSONObject()
            .put("requestId", UUID.randomUUID().toString())
            .put("productId", product.productId)
        savePending(plan)
        // Start is reported only for a fresh plan, so resuming an order does not report a second
        // start.
        if (existingPlan == null) reportPayment(plan, "start")
        val created = repository.create(product.productId, plan.getString("requestId"))

        // The account may have changed while the order was being created.
        ensureCurrent(generation)
        if (!canPurchase()) return
        val latestAccount = (graph.accountRepository.state.value as? AccountRepositoryState.Ready)
            ?.value?.account
        if (!membershipPurchaseAccountMatches(authorized, latestAccount)) {
            page { it.copy(errorMessage = "账号已切换，请重新确认后购买") }
            return
        }
        val stored = plan.put("orderNo", created.orderNo)
        savePending(stored)

        val raw = created.payment
        // With no payment payload there is nothing to launch in WeChat, so the order is reconciled
        // instead.
        if (raw == null) {
            reconcile(repository, generation)
            return
        }
        // The payment must carry the app id the API was created with; a mismatch throws
        // IllegalStateException before anything is sent.
        check(raw.appId == appId)
        wxApi.registerApp(appId)
        val request = PayReq().apply {
            this.appId = raw.appId
            partnerId = raw.partnerId
            prepayId = raw.prepayId
            packageValue = "Sign=WXPay"
            nonceStr = raw.nonce
            timeStamp = raw.timestamp
            sign = raw.signature
            extData = created.orderNo
        }
        ensureCurrent(generation)
        page { it.copy(operation = MembershipPurchaseOperation.PURCHASING) }
        // A false result from sendReq throws with message wechat_launch_failed, after the page
        // already shows PURCHASING.
        check(wxApi.sendReq(request)) { "wechat_launch_failed" }
        // A resumed order leaves any existing purchaseReturn in place; only a fresh order records
        // one.
        if (existingPlan == null) {
            purchaseReturn = WeChatMembershipPurchaseReturn(
                stored.getString("requestId"),
                created.orderNo,
                environment,
                authorized,
                canPurchase,
                onBackAfterPurchase,
            )
        }
    } finally {
        wxApi.detach()
    }
}
