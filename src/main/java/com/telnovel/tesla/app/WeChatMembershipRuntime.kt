/*
 * Keeps one WeChat membership runtime per API environment, binds it to the current Tesla account
 * from the account repository, and publishes page state through a StateFlow. A purchase starts
 * with account preparation: beginAccountPreparation, then purchasePrepared, failAccountPreparation
 * or cancelAccountPreparation. Network work goes through run, which allows one coroutine at a time
 * and tags it with the current revision, and ensureCurrent aborts that work once the revision
 * moves or the active profile slot changes. A pending payment intent is stored in
 * SharedPreferences under a hashed account key. reconcile creates the order if needed, polls it,
 * and confirms the membership and subscriptions before clearing the intent.
 */
package com.telnovel.tesla.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.telnovel.tesla.data.NetworkWeChatMembershipRepository
import com.telnovel.tesla.model.AccountRepositorySnapshot
import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.MembershipProduct
import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.WeChatMembershipOrder
import com.telnovel.tesla.model.WeChatSubscription
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class WeChatMembershipRuntime private constructor(
    internal val application: Application,
    internal val graph: MainAppDependencies,
) {
    /**
     * Null when the graph has no realtime client; run then shows a "not configured" error instead
     * of launching work.
     */
    private val repository = graph.realtimeClient?.let(::NetworkWeChatMembershipRepository)
    internal val environment = ApiServerSelection.environmentName(application)
    /**
     * The file name includes the environment, so pending intents and the saved app id stay apart
     * per environment; the owner hash further separates accounts inside it.
     */
    internal val preferences: SharedPreferences = application.getSharedPreferences(
        "maodou_wechat_membership_$environment",
        Context.MODE_PRIVATE,
    )
    /**
     * SupervisorJob keeps one failed operation from cancelling the scope and with it the account
     * collector; Main.immediate keeps state updates and the unsynchronized fields below on the
     * main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutableState = MutableStateFlow(WeChatMembershipUiState())
    val state: StateFlow<WeChatMembershipUiState> = mutableState.asStateFlow()
    /**
     * Written by refresh only when the catalog is available, has products and an account is bound,
     * and it persists across restarts.
     */
    val callbackAppId: String? get() = preferences.getString(KEY_APP_ID, null)
    private var account: AccountSnapshot? = null
    private var accountPreparationId: String? = null
    /**
     * identity includes authorizationGeneration while owner does not, so reauthorizing the same
     * account resets running work but still finds that account's pending intent.
     */
    private var identity: String? = null
    private var owner: String? = null
    /**
     * At most one tracked job; run refuses to start another while this one is active.
     */
    private var operation: Job? = null
    /**
     * Epoch counter raised by preparation, account changes and retire; run captures it and
     * ensureCurrent compares against it.
     */
    internal var revision = 0L
    internal var purchaseReturn: WeChatMembershipPurchaseReturn? = null
    /**
     * Last callback handed to refresh or purchase, invoked after reconcile confirms a membership.
     */
    private var onConfirmed: (() -> Unit)? = null

    init {
        // Follows the account repository so the runtime stays bound to the current account.
        scope.launch {
            // Only Ready states with a non-null account rebind; Loading, Error and NotLoaded leave
            // the current binding alone.
            graph.accountRepository.state.collect { repositoryState ->
                if (repositoryState is AccountRepositoryState.Ready) {
                    repositoryState.value.account?.let(::bindAccount)
                }
            }
        }
    }

    fun beginAccountPreparation(id: String): Boolean {
        // Refuses when a preparation is already open or any operation is shown, so two purchase
        // flows cannot overlap.
        if (accountPreparationId != null ||
            state.value.page.operation != MembershipPurchaseOperation.IDLE
        ) return false
        // Bumping the revision makes any in-flight work fail its next ensureCurrent, even if
        // cancel arrives late.
        revision += 1
        operation?.cancel()
        operation = null
        retirePurchaseReturn()
        accountPreparationId = id
        page {
            it.copy(
                operation = MembershipPurchaseOperation.PREPARING_PURCHASE,
                confirmedOperationMessage = null,
                errorMessage = null,
            )
        }
        return true
    }

    fun cancelAccountPreparation(id: String) {
        // Ignores stale ids, so a late cancel from an earlier preparation cannot reset a newer
        // one.
        if (accountPreparationId != id) return
        accountPreparationId = null
        page { it.copy(operation = MembershipPurchaseOperation.IDLE) }
    }

    fun failAccountPreparation(id: String, message: String) {
        if (accountPreparationId != id) return
        // Uses the newest account snapshot the repository still holds, including the previous
        // value while loading or after an error.
        val snapshot: AccountRepositorySnapshot? = when (val current = graph.accountRepository.state.value) {
            is AccountRepositoryState.Ready -> current.value
            is AccountRepositoryState.Loading -> current.previous
            is AccountRepositoryState.Error -> current.previous
            AccountRepositoryState.NotLoaded -> null
        }
        // Rebinding happens before the cancel because bindAccount replaces the whole UI state;
        // cancel then sets IDLE, and the error is written last so the replacement cannot wipe it.
        snapshot?.account?.let(::bindAccount)
        cancelAccountPreparation(id)
        page { it.copy(errorMessage = message) }
    }

    fun purchasePrepared(
        id: String,
        product: MembershipProduct,
        authorized: AccountSnapshot,
        canPurchase: () -> Boolean,
        onMembershipConfirmed: () -> Unit,
        onBackAfterPurchase: () -> Unit,
    ) {
        if (accountPreparationId != id) return
        // An account that fails this check takes the same path as a failed preparation, with a
        // visible message.
        if (!membershipPurchaseAccountReady(authorized)) {
            return failAccountPreparation(
                id,
                "会员账号暂不可用，请稍后重试",
            )
        }
        // Binding first sets owner, which run needs; the preparation id is then cleared so refresh
        // is no longer blocked.
        bindAccount(authorized)
        cancelAccountPreparation(id)
        purchase(product, authorized, canPurchase, onMembershipConfirmed, onBackAfterPurchase)
    }

    fun bindAccount(value: AccountSnapshot) {
        val nextOwner = value.takeIf {
            it.status == AccountStatus.CONNECTED &&
                !it.requiresDeviceAuthorization &&
                !it.teslaSubject.isNullOrBlank()
        }?.let {
            listOf(environment, it.teslaIssuer, it.teslaSubject)
                .joinToString("|")
        }
        val nextIdentity = nextOwner?.let { "$it|${value.authorizationGeneration}" }
        // The snapshot is always stored, even when nothing else changes, so reconcile sees the
        // latest membershipUserId.
        account = value
        if (identity == nextIdentity) return
        retirePurchaseReturn()
        revision += 1
        operation?.cancel()
        operation = null
        identity = nextIdentity
        // Stored as 64 lowercase hex characters of SHA-256 and used in the preference key
        // "pending_<hex>".
        owner = nextOwner?.let { scoped ->
            MessageDigest.getInstance("SHA-256")
                .digest(scoped.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }
        // Replaces everything except the product list, dropping membership, subscriptions and
        // messages from the previous account; the operation still reflects an open preparation.
        mutableState.value = WeChatMembershipUiState(
            page = MembershipPurchasePageState(
                paymentChannel = MembershipPurchasePaymentChannel.WECHAT_PAY,
                products = state.value.page.products,
                operation = if (accountPreparationId == null) {
                    MembershipPurchaseOperation.IDLE
                } else {
                    MembershipPurchaseOperation.PREPARING_PURCHASE
                },
                billingUnavailableMessage = if (owner == null) {
                    "请先连接 Tesla 账号后购买会员。"
                } else {
                    "正在确认微信支付配置。"
                },
            ),
        )
    }

    internal fun pending(): JSONObject? {
        // Returns null when there is no owner, no saved entry, or the saved text is not valid
        // JSON.
        val scopedOwner = owner ?: return null
        return preferences.getString("pending_$scopedOwner", null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
    }

    internal fun savePending(value: JSONObject?) {
        val scopedOwner = owner ?: return
        // commit writes synchronously, and a failed write throws IllegalStateException, so the
        // surrounding work stops instead of continuing with an intent that was not saved; null
        // removes the entry.
        val saved = preferences.edit().apply {
            if (value == null) remove("pending_$scopedOwner") else putString("pending_$scopedOwner", value.toString())
        }.commit()
        check(saved) { "payment_state_save_failed" }
    }

    internal fun page(change: (MembershipPurchasePageState) -> MembershipPurchasePageState) {
        // Read-modify-write on state.value; this is not atomic and relies on callers staying on
        // the main thread.
        mutableState.value = state.value.copy(page = change(state.value.page))
    }

    fun dismissMessage(message: String) = page { it.withDismissedMessage(message) }

    fun finishPurchaseToast(requestId: String) {
        val current = state.value.page
        // Acts only for the confirmed request id while idle and free of errors, so a toast never
        // follows a failed or running flow.
        if (current.confirmedWeChatPurchaseRequestId != requestId ||
            current.operation != MembershipPurchaseOperation.IDLE ||
            current.errorMessage?.isNotBlank() == true
        ) return
        val pendingReturn = purchaseReturn ?: return
        // The return is dropped before the profile-slot check, so a switched profile still
        // discards it without showing anything.
        retirePurchaseReturn()
        if (TeslaAuthorizationProfiles.activeSlot(application) != graph.teslaProfileSlot) {
            return
        }
        pendingReturn.finishToast(
            requestId = requestId,
            environment = ApiServerSelection.environmentName(application),
            current = graph.accountRepository.state.value.weChatPurchaseReturnAccount(),
        )
    }

    internal fun retirePurchaseReturn() {
        purchaseReturn = null
        page {
            if (it.confirmedWeChatPurchaseRequestId == null) {
                it
            } else {
                it.copy(
                    confirmedOperationMessage = null,
                    confirmedWeChatPurchaseRequestId = null,
                )
            }
        }
    }

    internal fun ensureCurrent(epoch: Long) {
        // Thrown from inside running work, this ends it when the account epoch or active profile
        // slot no longer matches the one captured in run.
        if (epoch != revision ||
            TeslaAuthorizationProfiles.activeSlot(application) != graph.teslaProfileSlot
        ) throw CancellationException("Account changed")
    }

    private fun run(
        requiresAccount: Boolean = true,
        work: suspend (NetworkWeChatMembershipRepository, Long) -> Unit,
    ) {
        // New requests during an active job are dropped, not queued.
        if (operation?.isActive == true) return
        if (requiresAccount && owner == null) return
        // With no repository, account operations keep their product phase, while a catalog load
        // marks it ERROR; each case gets its own message.
        val activeRepository = repository ?: return page {
            it.copy(
                productPhase = if (requiresAccount) {
                    it.productPhase
                } else {
                    MembershipPurchaseProductPhase.ERROR
                },
                errorMessage = if (requiresAccount) {
                    "微信支付及自动续费尚未配置，暂时无法购买。"
                } else {
                    "会员套餐加载失败，请重新启动 App 后重试。"
                },
            )
        }
        // The epoch is captured before launch, so later account changes invalidate this job.
        val epoch = revision
        operation = scope.launch { runWithEpoch(work, activeRepository, epoch, this@WeChatMembershipRuntime) }
    }

    fun refresh(onMembershipConfirmed: () -> Unit) {
        // The callback is stored even when the refresh is skipped during preparation.
        onConfirmed = onMembershipConfirmed
        if (accountPreparationId != null) return
        run(requiresAccount = false) { activeRepository, epoch ->
            page { it.copy(productPhase = MembershipPurchaseProductPhase.LOADING) }
            val catalog = activeRepository.catalog()
            ensureCurrent(epoch)
            page {
                it.withWeChatCatalog(catalog, owner != null)
            }
            AndroidAppLogStore.record(
                event = "wechat_membership_catalog",
                fields = mapOf(
                    "products" to catalog.products.size,
                    "available" to catalog.available,
                    "account_connected" to (owner != null),
                ),
            )
            // Stops after the catalog when it is unavailable, no account is bound, or it has no
            // products; the app id and subscriptions are only fetched past this point.
            if (!catalog.available || owner == null || catalog.products.isEmpty()) return@run
            preferences.edit().putString(KEY_APP_ID, catalog.appId).apply()
            val subscriptions = activeRepository.subscriptions()
            ensureCurrent(epoch)
            mutableState.value = state.value.copy(subscriptions = subscriptions)
            // A saved intent from an earlier session is resumed here.
            if (pending() != null) reconcile(activeRepository, epoch)
        }
    }

    internal fun reportPayment(
        intent: JSONObject,
        action: String,
        result: String = "",
        errorCode: String = "",
    ) {
        // getString throws JSONException if the intent lacks requestId or productId; attempt_id
        // and flow_id both carry requestId.
        AnalyticsRuntime.trackEvent(
            event = "membership_purchase",
            attributes = mapOf(
                "action" to action,
                "result" to result,
                "step" to if (action == "result") {
                    "entitlement_verification"
                } else {
                    "payment"
                },
                "attempt_id" to intent.getString("requestId"),
                "flow_id" to intent.getString("requestId"),
                "analytics_schema_version" to "2",
                "product_id" to intent.getString("productId"),
                "payment_channel" to "wechat_pay",
                "error_code" to errorCode,
            ),
        )
    }

    private fun purchase(
        product: MembershipProduct,
        authorized: AccountSnapshot,
        canPurchase: () -> Boolean,
        onMembershipConfirmed: () -> Unit,
        onBackAfterPurchase: () -> Unit,
    ) {
        onConfirmed = onMembershipConfirmed
        // Uses the account-requiring form of run, so nothing launches if binding produced no
        // owner.
        run { activeRepository, epoch ->
            purchaseWithRepository(activeRepository, epoch, canPurchase, authorized, product, onBackAfterPurchase)
        }
    }

    /**
     * Needs a bound account, and reconciles only when an intent is saved.
     */
    fun paymentReturned() = run { activeRepository, epoch ->
        if (pending() != null) reconcile(activeRepository, epoch)
    }

    internal suspend fun reconcile(repository: NetworkWeChatMembershipRepository, epoch: Long) {
        val intent = pending() ?: return
        // The order is created only once: its number is saved into the intent before polling, so a
        // retry with the same requestId reuses it.
        val orderNo = intent.optString("orderNo").ifBlank {
            val order = repository.create(
                productId = intent.getString("productId"),
                requestId = intent.getString("requestId"),
            )
            ensureCurrent(epoch)
            intent.put("orderNo", order.orderNo).also(::savePending).getString("orderNo")
        }
        page {
            it.copy(
                operation = MembershipPurchaseOperation.PREPARING_PURCHASE,
                errorMessage = null,
            )
        }
        var order: WeChatMembershipOrder? = null
        var membership: MembershipSnapshot? = null
        var subscriptions: List<WeChatSubscription> = emptyList()
        // Up to eight queries, each followed by a 2-second delay unless confirmed, so an
        // unconfirmed run takes about 16 seconds.
        for (attempt in 0 until 8) {
            val current = repository.query(orderNo)
            order = current
            ensureCurrent(epoch)
            // Throws if the server answers with a different order.
            check(current.orderNo == orderNo)
            if (current.status == "CLOSED") {
                retirePurchaseReturn()
                reportPayment(intent, "result", "failed", "order_closed")
                savePending(null)
                page { it.copy(errorMessage = "订单已关闭，未开通本次会员。") }
                return
            }
            // SUCCESS alone is not enough; membership must be ACTIVE, come from wechat_pay and,
            // when the account has a membership user id, belong to it, otherwise polling
            // continues.
            if (current.status == "SUCCESS") {
                val candidate = repository.membership()
                ensureCurrent(epoch)
                val accountIdentity = account?.membershipUserId?.takeIf(String::isNotBlank)
                if (candidate.state == MembershipState.ACTIVE &&
                    candidate.source == "wechat_pay" &&
                    (accountIdentity == null || candidate.userId == accountIdentity)
                ) {
                    membership = candidate
                    subscriptions = repository.subscriptions()
                    break
                }
            }
            delay(2_000)
        }
        // The loop always runs at least once, so order is set here.
        val confirmedOrder = order ?: throw IllegalStateException()
        // The intent stays saved, so a later refresh or paymentReturned resumes polling the same
        // order.
        val confirmedMembership = membership ?: return page {
            it.copy(errorMessage = "支付结果仍在确认中，稍后打开会员页会继续查询。")
        }
        ensureCurrent(epoch)
        reportPayment(intent, "result", "success")
        savePending(null)
        // True when the order requested no subscription; otherwise a subscription with the same
        // code must be ACTIVE and not cancel-requested. For example, a requested code "m1" against
        // a cancel-requested "m1" gives false and a warning.
        val autopayActive = confirmedOrder.subscription?.let { requested ->
            subscriptions.any {
                it.code == requested.code &&
                    it.status == "ACTIVE" &&
                    !it.cancelRequested
            }
        } ?: true
        val autopayWarning = "支付已到账，自动续费签约尚未确认，请查看微信签约状态。"
            .takeIf { confirmedOrder.subscription != null && !autopayActive }
        // A purchase return is confirmed only when there is no autopay warning; a null id from
        // confirm also retires it.
        val confirmedRequestId = if (autopayWarning == null) {
            purchaseReturn?.confirm(
                requestId = intent.getString("requestId"),
                order = confirmedOrder,
                membership = confirmedMembership,
                environment = ApiServerSelection.environmentName(application),
                current = graph.accountRepository.state.value.weChatPurchaseReturnAccount(),
            )
        } else {
            null
        }
        if (confirmedRequestId == null) retirePurchaseReturn()
        mutableState.value = state.value.copy(subscriptions = subscriptions)
        page {
            it.copy(
                membership = confirmedMembership,
                confirmedOperationMessage = "购买成功",
                errorMessage = autopayWarning,
                confirmedWeChatPurchaseRequestId = confirmedRequestId,
            )
        }
        onConfirmed?.invoke()
    }

    fun cancelSubscription(code: String) = run { activeRepository, epoch ->
        retirePurchaseReturn()
        page {
            it.copy(
                operation = MembershipPurchaseOperation.RESTORING,
                confirmedOperationMessage = null,
                errorMessage = null,
            )
        }
        val cancelled = activeRepository.cancel(code)
        ensureCurrent(epoch)
        // Any other response throws, and the subscription list is then not refreshed.
        check(cancelled.code == code && cancelled.status == "CANCELLED")
        val subscriptions = activeRepository.subscriptions()
        ensureCurrent(epoch)
        mutableState.value = state.value.copy(subscriptions = subscriptions)
        page { it.copy(errorMessage = "自动续费已取消，已购买的会员有效期保持不变。") }
    }

    companion object {
        /**
         * Keyed by environment name; access is synchronized so get and retire do not race.
         */
        private val instances = linkedMapOf<String, WeChatMembershipRuntime>()
        private const val KEY_APP_ID = "app_id"
        fun get(context: Context): WeChatMembershipRuntime = synchronized(instances) {
            val app = context.applicationContext as Application
            instances.getOrPut(ApiServerSelection.environmentName(app)) {
                WeChatMembershipRuntime(app, MainAppGraph.get(app))
            }
        }

        internal fun retire(graph: MainAppDependencies) {
            synchronized(instances) {
                // Retires only the instance built from this exact graph, so a newer instance for
                // the same environment is left alone.
                val instance = instances[graph.environmentName]?.takeIf { it.graph === graph }
                    ?: return
                instances.remove(graph.environmentName)
                // The revision bump makes pending ensureCurrent checks fail, and cancelling the
                // scope stops both the account collector and any operation.
                instance.revision += 1
                instance.retirePurchaseReturn()
                instance.scope.cancel()
            }
        }
    }
}
