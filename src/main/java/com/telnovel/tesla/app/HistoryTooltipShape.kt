/*
 * Builds the Compose outline of a tooltip bubble as one closed path, traced clockwise from the
 * top-left corner. The body fills the bounds except for an 8dp strip at the bottom, and the arrow
 * dips into that strip until its tip touches the bottom edge.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

// Rounded bubble whose bottom edge has an arrow pointing down at arrowX.
class HistoryTooltipShape(
    private val arrowX: Float,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val width = size.width
        val height = size.height
        val radius = with(density) { 12.dp.toPx() }
        val bottom = height - with(density) { 8.dp.toPx() }
        // The arrow centre stays 23dp from each side so that its 10dp half-width plus the 12dp
        // corner radius fits. With width 200dp and arrowX 5dp, the centre lands at 23dp. Widths
        // under 46dp leave an empty range, and coerceIn then throws.
        val x = arrowX.coerceIn(
            minimumValue = with(density) { 23.dp.toPx() },
            maximumValue = width - with(density) { 23.dp.toPx() },
        )
        val path = Path().apply {
            moveTo(radius, 0f)
            lineTo(width - radius, 0f)
            quadraticTo(width, 0f, width, radius)
            lineTo(width, bottom - radius)
            quadraticTo(width, bottom, width - radius, bottom)
            lineTo(x + with(density) { 10.dp.toPx() }, bottom)
            cubicTo(
                x + with(density) { 7.dp.toPx() }, bottom,
                x + with(density) { 5.dp.toPx() }, height - with(density) { 1.dp.toPx() },
                x + with(density) { 2.5.dp.toPx() }, height - with(density) { 1.dp.toPx() },
            )
            // The control point sits 2dp below both endpoints, which puts the curve's midpoint
            // exactly at height and rounds the tip.
            quadraticTo(x, height + with(density) { 1.dp.toPx() }, x - with(density) { 2.5.dp.toPx() }, height - with(density) { 1.dp.toPx() })
            cubicTo(
                x - with(density) { 5.dp.toPx() }, height - with(density) { 1.dp.toPx() },
                x - with(density) { 7.dp.toPx() }, bottom,
                x - with(density) { 10.dp.toPx() }, bottom,
            )
            lineTo(radius, bottom)
            quadraticTo(0f, bottom, 0f, bottom - radius)
            lineTo(0f, radius)
            quadraticTo(0f, 0f, radius, 0f)
            close()
        }
        return Outline.Generic(path)
    }
}
