/*
 * Six fixed composable lambdas, each drawing one label with MaodouText. As vals of an object they
 * are created once, so every use shares the same lambda instance rather than building a new one.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telnovel.tesla.ui.components.MaodouText

internal object ComposableSingletonsMembershipSettingsFeatureScreens {
    /**
     * The RowScope receiver lets each lambda fill a Row-scoped content slot.
     */
    internal val reloadLabel: @Composable RowScope.() -> Unit = {
        MaodouText(text = "重新加载")
    }

    internal val openInBrowserLabel: @Composable RowScope.() -> Unit = {
        MaodouText(text = "在浏览器中打开")
    }

    internal val loadQrCodeLabel: @Composable RowScope.() -> Unit = {
        MaodouText(text = "加载二维码")
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        MaodouText(text = "重试")
    }

    internal val goToUpdateLabel: @Composable RowScope.() -> Unit = {
        MaodouText(text = "前往更新")
    }

    internal val loadCampaignLabel: @Composable RowScope.() -> Unit = {
        MaodouText(text = "加载活动")
    }
}
