package com.telnovel.tesla.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.telnovel.tesla.model.MembershipProduct
import com.telnovel.tesla.model.SpeedUnitPreference

@Composable
private fun BoxScope.MembershipPurchaseOverlay(
    busy: Boolean,
    showVisibleMessage: MutableState<Boolean>,
    lastMessage: MutableState<MembershipPurchaseVisibleMessage?>,
    productLoadBusy: Boolean,
    haptic: HapticFeedback,
    onRetryProducts: () -> Unit
) {
    // Composed before the toast, so the toast, as a later Box child, draws above the progress
    // indicator.
    if (busy) {
        MembershipPurchaseBlockingProgress()
    }
    AnimatedVisibility(
        visible = showVisibleMessage.value,
        modifier = Modifier.align(Alignment.Center),
        enter = fadeIn(animationSpec = tween(250)),
        exit = fadeOut(animationSpec = tween(250))
    ) {
        // A null message leaves the toast body empty, even while visibility is true or the fade is
        // still running.
        val message = lastMessage.value ?: return@AnimatedVisibility
        // Retry is offered only for messages that allow it and stays disabled while products are
        // loading, so it cannot be pressed during a load. The callback is remembered on haptic and
        // onRetryProducts, so it is rebuilt only when one of them changes.
        MembershipPurchaseToast(
            message = message,
            retryEnabled = message.allowsProductRetry && !productLoadBusy,
            onRetry = remember(haptic, onRetryProducts) {
                {
                    haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                    onRetryProducts()
                }
            }
        )
    }
}

@Composable
private fun BoxScope.MembershipPurchaseContent(
    pageState: MembershipPurchasePageState,
    actionsBusy: Boolean,
    productLoadBusy: Boolean,
    haptic: HapticFeedback,
    onBack: () -> Unit,
    onRestore: () -> Unit,
    onOpenPrivacy: (Any?, Any?) -> Unit,
    precheckProblems: List<Any?>,
    speedUnitPreference: SpeedUnitPreference,
    legal: String?,
    onOpenExternal: (Any?) -> Unit,
    actionPresentation: MembershipPurchaseActionPresentation,
    selectedProduct: MembershipProduct?,
    onSubmit: (Any?) -> Unit,
    onSubscriptionAction: (Any?) -> Unit
) {
    // One state drives both the edge layout and the list, so both see the same scroll position.
    val listState = rememberLazyListState()
    // True while the first list item is visible and no scroll is in progress.
    val atListTop by remember(listState) {
        // derivedStateOf recomposes readers only when the Boolean flips, not on every scroll
        // frame. An empty visible-item list gives false.
        derivedStateOf {
            listState.layoutInfo.visibleItemsInfo.let {
                it.any { item -> item.index == 0 } && !listState.isScrollInProgress
            }
        }
    }
    MaodouScrollEdgeLayout(
        modifier = Modifier.navigationBarsPadding(),
        top = {
            MembershipPurchaseTopBar(
                // WeChat Pay shows the cancel-renewal action only when it can be managed;
                // other channels show restore purchases.
                title = if (pageState.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY) {
                    if (pageState.wechatSubscriptionManageAvailable) "取消续费" else null
                } else {
                    "恢复购买"
                },
                backEnabled = !actionsBusy,
                restoreAvailable = pageState.billingAvailability == MembershipPurchaseBillingAvailability.AVAILABLE &&
                    !productLoadBusy,
                restoreBusy = pageState.operation == MembershipPurchaseOperation.RESTORING,
                onBack = remember(haptic, onBack) {
                    {
                        haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                        onBack()
                    }
                },
                onRestore = remember(haptic, onRestore) {
                    {
                        haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                        onRestore()
                    }
                }
            )
        },
        scrollState = listState
    ) { contentPadding ->
        MembershipPurchaseList(
            listState = listState,
            onOpenPrivacy = onOpenPrivacy,
            precheckProblems = precheckProblems,
            atListTop = atListTop,
            speedUnitPreference = speedUnitPreference,
            legal = legal,
            pageState = pageState,
            productLoadBusy = productLoadBusy,
            haptic = haptic,
            onOpenExternal = onOpenExternal,
            actionPresentation = actionPresentation,
            selectedProduct = selectedProduct,
            onSubmit = onSubmit,
            onSubscriptionAction = onSubscriptionAction,
            contentPadding = contentPadding
        )
    }
}
