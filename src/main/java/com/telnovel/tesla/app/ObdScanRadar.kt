/*
 * Draws a scanning badge made of a pulsing ambient glow, a rotating sweep that fades toward the
 * edge, and a fixed line icon at the centre. Brushes, path and paint are built only when the size
 * changes, inside drawWithCache. Each frame reads only the animated time. When scanning is false,
 * no transition exists and time stays 0.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp

import com.telnovel.tesla.ui.theme.MaodouColors

import kotlin.math.abs
import kotlin.math.min

@Composable
fun ObdScanRadar(
    scanning: Boolean,
    modifier: Modifier,
) {
    // Time runs from 0 to 24 in 24 seconds and then restarts. Because 24 is a whole multiple of
    // both the 2.4 pulse period and the 3-unit sweep turn, the wrap causes no visible jump.
    val scanTime: State<Float>? = if (scanning) {
        rememberInfiniteTransition(label = "OBD radar").animateFloat(
            initialValue = 0f,
            targetValue = 24f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 24_000, easing = LinearEasing),
            ),
            label = "scan time",
        )
    } else {
        null
    }
    val bikeColor = MaodouColors.lightBackground
    Box(
        modifier = modifier.drawWithCache {
            val center = Offset(size.width / 2f, size.height / 2f)
            // The smaller side minus 16dp is clamped at zero and then halved. For example, a
            // 200x160 px box at density 1 gives a radius of (160-16)/2 = 72 and an ambient radius
            // of 80.
            val ringRadius = min(size.width, size.height) - 16.dp.toPx()
            val radius = ringRadius.coerceAtLeast(0f) / 2f
            val ambientRadius = radius + 8.dp.toPx()
            val ambientBrush = Brush.radialGradient(
                0f to bikeColor.copy(alpha = 0.24f),
                0.35f to bikeColor.copy(alpha = 0.14f),
                0.72f to bikeColor.copy(alpha = 0.04f),
                1f to bikeColor.copy(alpha = 0f),
                center = center,
                radius = ambientRadius,
            )
            // The gradient is transparent for the first 70% of the turn and brightest at 90%, so
            // only a narrow wedge near the end of the turn shows.
            val sweepBrush = Brush.sweepGradient(
                0f to bikeColor.copy(alpha = 0f),
                0.70f to bikeColor.copy(alpha = 0f),
                0.90f to bikeColor.copy(alpha = 0.28f),
                1f to bikeColor.copy(alpha = 0f),
                center = center,
            )
            // Used below as a DstIn mask, so the sweep is full at the centre and fades out by the
            // radius.
            val bodyGlowBrush = Brush.radialGradient(
                listOf(bikeColor, bikeColor.copy(alpha = 0f)),
                center = center,
                radius = radius,
            )
            val sweepLayerBounds = Rect(center = center, radius = radius)
            val sweepLayerPaint = Paint()
            // Offsets are fixed in dp from the centre, so the icon does not scale with the radius.
            val bikePath = Path().apply {
                moveTo(center.x, center.y - 20.dp.toPx())
                lineTo(center.x + 13.dp.toPx(), center.y - 9.dp.toPx())
                lineTo(center.x - 12.dp.toPx(), center.y + 11.dp.toPx())
                moveTo(center.x - 12.dp.toPx(), center.y - 11.dp.toPx())
                lineTo(center.x + 13.dp.toPx(), center.y + 9.dp.toPx())
                lineTo(center.x, center.y + 20.dp.toPx())
                lineTo(center.x, center.y - 20.dp.toPx())
            }
            val bikeStroke = Stroke(
                width = 2.5.dp.toPx(),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            )

            onDrawBehind {
                val time = scanTime?.value ?: 0f
                // Triangle wave with a 2.4 period drives the ambient pulse.
                val segment = (time % 2.4f) / 1.2f
                // The segment goes from 0 to 2 in each period, so the triangle rises from 0 to 1
                // and falls back. For example, time 0.6 gives segment 0.5 and triangle 0.5.
                val triangle = 1f - abs(segment - 1f)
                // Alpha is eased from 1 at triangle 0 down to 0.65 at triangle 1. When not
                // scanning, it stays at 1.
                drawCircle(
                    brush = ambientBrush,
                    radius = ambientRadius,
                    alpha = 1f - FastOutSlowInEasing.transform(triangle) * 0.35f,
                )
                if (scanning && radius > 0f) {
                    val canvas = drawContext.canvas
                    // The layer isolates the sweep, so the DstIn circle masks only the sweep and
                    // not the glow already drawn. The restore call composites the layer back.
                    canvas.saveLayer(sweepLayerBounds, sweepLayerPaint)
                    // The sweep turns 120 degrees per second from a -90 degree start, so at time 0
                    // it begins pointing up and completes a turn every 3 seconds.
                    withTransform({ rotate(time * 120f - 90f, pivot = center) }) {
                        drawCircle(
                            brush = sweepBrush,
                            radius = radius,
                        )
                    }
                    drawCircle(
                        brush = bodyGlowBrush,
                        radius = radius,
                        blendMode = BlendMode.DstIn,
                    )
                    canvas.restore()
                }
                // The icon is drawn after the restore, so it sits on top of the glow and sweep and
                // is never masked.
                drawPath(
                    path = bikePath,
                    color = bikeColor,
                    style = bikeStroke,
                )
            }
        },
    )
}
