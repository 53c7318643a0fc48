/*
 * Holds three fixed Chinese labels for row-scoped content, meaning "confirm switch", "cancel" and
 * "reload".
 */
@file:Suppress("ktlint:standard:property-naming", "ktlint:standard:function-naming", "ktlint:standard:function-signature")

package com.telnovel.tesla.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telnovel.tesla.ui.components.MaodouText

object ComposableSingletonsTeslaFeatureScreens {
    /**
     * Each lambda has a RowScope receiver, so it can only be invoked where a RowScope is
     * available, such as a button's content slot.
     */
    internal val confirmSwitchLabel: @Composable RowScope.() -> Unit = {
        MaodouText(text = "确认切换")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        MaodouText(text = "取消")
    }

    internal val reloadLabel: @Composable RowScope.() -> Unit = {
        MaodouText(text = "重新加载")
    }
}
