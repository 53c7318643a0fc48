/*
 * Holds fixed Chinese texts for a cancel-auto-renewal confirmation: a title, a body explaining the
 * consequences, and two row-scoped button labels.
 */
@file:Suppress("ktlint:standard:property-naming", "ktlint:standard:function-naming", "ktlint:standard:function-signature")

package com.telnovel.tesla.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telnovel.tesla.ui.components.MaodouText

object ComposableSingletonsSecondaryScreens {
    internal val cancelAutoRenewalTitle: @Composable () -> Unit = {
        MaodouText(text = "取消自动续费")
    }

    /**
     * The body says that cancelling stops later renewal charges, that bought membership lasts
     * until the current term ends, and that accepted charges follow WeChat's result.
     */
    internal val cancelAutoRenewalText: @Composable () -> Unit = {
        MaodouText(text = "取消后将不再发起后续续费扣款。已购买的会员权益保留至当前有效期结束。已受理的扣款以微信处理结果为准。")
    }

    /**
     * The RowScope receiver means these labels can only be invoked inside row content such as
     * button slots; this one keeps renewal.
     */
    internal val keepRenewalLabel: @Composable RowScope.() -> Unit = {
        MaodouText(text = "保留续费")
    }

    internal val cancelAutoRenewalLabel: @Composable RowScope.() -> Unit = {
        MaodouText(text = "取消自动续费")
    }
}
