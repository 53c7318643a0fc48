/*
 * Provides the row-scoped label for the Baidu SDK simulated navigation button on the debug
 * settings screen.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.telnovel.tesla.ui.components.MaodouText

object ComposableSingletonsDebugSettingsScreenKt {
  internal val testNavButtonLabel: @Composable RowScope.() -> Unit = { MaodouText(text = "百度 SDK 模拟导航") }
}
