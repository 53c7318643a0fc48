/*
 * Per-edge insets in dp; each defaults to zero when not given.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class GoldenDunesSafeArea(
    val left: Dp = 0.dp,
    val top: Dp = 0.dp,
    val right: Dp = 0.dp,
    val bottom: Dp = 0.dp,
)
