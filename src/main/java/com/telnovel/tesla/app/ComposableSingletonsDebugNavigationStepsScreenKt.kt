/*
 * Supplies the intro item for the debug navigation steps list, as a small note in secondary text
 * color.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

object ComposableSingletonsDebugNavigationStepsScreenKt {
  /**
   * The note says steps follow route order, server results are inserted and tagged "Overpass 分叉",
   * and Baidu steps stay if that fails.
   */
  internal val stepsIntro: @Composable LazyItemScope.() -> Unit = {
    MaodouText(text = "按路线顺序展示，途经点和继续行驶沿用现有合并规则。服务端返回后自动插入并标为“Overpass 分叉”；补充失败时保留百度步骤。",
      fontSize = 12.sp,
      color = MaodouColors.secondaryText)
  }
}
