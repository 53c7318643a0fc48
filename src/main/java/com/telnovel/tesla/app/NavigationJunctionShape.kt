/*
 * Provides a rounded-rectangle clip whose bounds come from navigationJunctionImageRect, computed
 * fresh for each layout size, so the corners sit on the visible image.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.min

internal data class NavigationJunctionShape(
    val imageWidth: Int,
    val imageHeight: Int,
    val cornerRadius: Dp,
    val cropToFill: Boolean
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val imageRect = navigationJunctionImageRect(
            imageWidth.toFloat(),
            imageHeight.toFloat(),
            size.width,
            size.height,
            cropToFill
        )
        // The radius is capped at half the shorter side, so opposite corners never overlap. An
        // empty Rect.Zero gives a cap of 0 and a square, zero-size outline. For example, a 300x150
        // px rect allows at most 75 px, so 24dp at density 2 (48 px) is kept as is.
        val maxRadius = min(imageRect.width, imageRect.height) / 2f
        val radius = with(density) { cornerRadius.toPx() }.coerceIn(0f, maxRadius)
        return Outline.Rounded(
            RoundRect(imageRect, CornerRadius(radius))
        )
    }
}
