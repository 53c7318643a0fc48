/*
 * Keeps two reusable engine sound screen pieces: a label for reloading, drawn in primary text
 * color, and a small blue spinner.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

object ComposableSingletonsEngineSoundScreensKt {
  /**
   * The RowScope receiver means it can only be invoked inside a Row-scoped content slot.
   */
  internal val reloadLabel: @Composable RowScope.() -> Unit = {
    MaodouText(text = "重新加载", color = MaodouColors.primaryText)
  }

  /**
   * No progress value is passed, so the indicator spins indefinitely, sized 12 dp with a 1.5 dp
   * stroke.
   */
  internal val loadingSpinner: @Composable () -> Unit = {
    CircularProgressIndicator(modifier = Modifier.size(12.dp),
      color = MaodouColors.blueAccent,
      strokeWidth = 1.5.dp)
  }
}
