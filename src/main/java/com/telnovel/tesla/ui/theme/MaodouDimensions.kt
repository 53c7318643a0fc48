package com.telnovel.tesla.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared spacing and corner radii; MaodouTheme's medium and large shapes reuse the card radii.
 */
object MaodouDimensions {
    val PageHorizontalPadding: Dp = 16.dp
    val PageBottomPadding: Dp = 60.dp

    val SettingsCardRadius: Dp = 16.dp
    val StandardCardRadius: Dp = 20.dp
    val LargeCardRadius: Dp = 24.dp

    val SettingsRowHeight: Dp = 58.dp
    val SectionTopSpacing: Dp = 28.dp
    val SectionTitleToCardSpacing: Dp = 12.dp
}
