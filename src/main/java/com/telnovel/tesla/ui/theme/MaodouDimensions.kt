/*
 * Holds fixed dp sizes for page padding, card corner radii and settings-section spacing.
 * MaodouTheme reuses two of the radii for its shapes.
 */
package com.telnovel.tesla.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object MaodouDimensions {
    val pageHorizontalPadding: Dp = 16.dp
    val pageBottomPadding: Dp = 60.dp

    val settingsCardRadius: Dp = 16.dp
    val standardCardRadius: Dp = 20.dp
    val largeCardRadius: Dp = 24.dp

    val settingsRowHeight: Dp = 58.dp
    val sectionTopSpacing: Dp = 28.dp
    val sectionTitleToCardSpacing: Dp = 12.dp
}
