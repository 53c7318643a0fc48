/*
 * Draws a battery glyph on a Canvas from a fixed 19.82 by 9.23077 design box, scaled uniformly to
 * fit and centered in the available size. A stroked rounded outline and a filled terminal nub are
 * always drawn, then an inner bar whose width follows the clamped percent.
 */
package com.telnovel.tesla.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke

@Composable
fun MaodouBatteryIcon(
    percent: Int?,
    color: Color,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        val baseWidth = 19.82f
        val baseHeight = 9.23077f
        // The smaller ratio keeps the aspect ratio, e.g. a 40 by 10 canvas gives scale ≈1.083,
        // content ≈21.47 wide, originX ≈9.26.
        val scale = minOf(
            size.width / baseWidth,
            size.height / baseHeight
        )
        val contentWidth = baseWidth * scale
        val contentHeight = baseHeight * scale
        val originX = (size.width - contentWidth) / 2f
        val originY = (size.height - contentHeight) / 2f
        val origin = Offset(originX, originY)

        val bodyStroke = 0.692308f * scale
        // Half the stroke width, so the outline's outer edge stays inside the design box.
        val bodyInset = 0.346154f * scale
        drawRoundRect(
            color = color,
            topLeft = origin + Offset(bodyInset, bodyInset),
            size = Size(16.8462f * scale, 8.53846f * scale),
            cornerRadius = CornerRadius(1.5f * scale),
            style = Stroke(width = bodyStroke)
        )
        drawRoundRect(
            color = color,
            topLeft = origin + Offset(18.8969f * scale, 2.76897f * scale),
            size = Size(0.9231f * scale, 3.23077f * scale),
            cornerRadius = CornerRadius((0.9231f / 2f) * scale)
        )

        // Bar width in design units: null counts as 0 and values are clamped, so 50 gives 7.3846
        // and 150 gives the full 14.7692.
        val barWidth = (percent ?: 0).coerceIn(0, 100) * 14.7692f / 100f
        // At 0 percent no bar is drawn at all.
        if (barWidth > 0f) {
            // Radius is capped at half the bar width for narrow bars, e.g. 5 percent gives width
            // 0.738 and radius 0.369 before scaling.
            val fillRadius = minOf(0.708f, barWidth / 2f) * scale
            drawRoundRect(
                color = color,
                topLeft = origin + Offset(1.3847f * scale, 1.38449f * scale),
                size = Size(barWidth * scale, 6.46154f * scale),
                cornerRadius = CornerRadius(fillRadius)
            )
        }
    }
}
