/*
 * Draws eight spokes on a canvas, rotating each one into place. Each spoke's alpha falls with how
 * many steps it trails the animated lead spoke.
 */
package com.telnovel.tesla.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import kotlin.math.floor

private const val SpokeCount = 8

// The spoke-style activity spinner: the brightest spoke steps round once a second, the others fade
// behind it.
@Composable
fun AppleLoadingIndicator(
    dark: Boolean,
    sizeDp: Int,
    strokeWidthDp: Int,
    modifier: Modifier = Modifier
) {
    // turn rises linearly from 0 to 8 over each 1000 ms, then restarts. Its floor picks the lead
    // spoke, so the lead moves one spoke every 125 ms.
    val turn by rememberInfiniteTransition(label = "apple-loading").animateFloat(
        initialValue = 0f,
        targetValue = SpokeCount.toFloat(),
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart),
        label = "apple-loading-step",
    )
    val color = if (dark) Color.Black else Color.White
    Canvas(modifier.size(sizeDp.dp)) {
        val lead = floor(turn).toInt()
        val stroke = strokeWidthDp.dp.toPx()
        // The radius is inset by half the stroke so the round caps stay inside the canvas. Each
        // spoke runs from that radius in to half of it.
        val outer = size.minDimension / 2f - stroke / 2f
        for (spoke in 0 until SpokeCount) {
            // Age is 0 for the lead spoke, and adding SpokeCount keeps the modulo non-negative.
            // For example, lead 2 and spoke 5 give (2-5+8)%8 = 5, so alpha is 1-5*0.8/8 = 0.5. The
            // oldest spoke, at age 7, gets 0.3.
            val age = (lead - spoke + SpokeCount) % SpokeCount
            rotate(spoke * 360f / SpokeCount) {
                drawLine(
                    color.copy(alpha = 1f - age * 0.8f / SpokeCount),
                    Offset(center.x, center.y - outer),
                    Offset(center.x, center.y - outer * 0.5f),
                    stroke,
                    StrokeCap.Round,
                )
            }
        }
    }
}
