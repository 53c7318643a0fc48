/*
 * Paints a decorative background: a two-color diagonal gradient, then two soft glows, a stronger
 * one centered on the bottom-left corner and a fainter one on the top-right. Each glow draws a
 * radius-1 circle in a translated and scaled space, so one radial gradient becomes an ellipse
 * sized to the canvas.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform

import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
internal fun OtherVehicleBackdrop(
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        val glow = MaodouColors.otherVehicleBackdropGlow
        // The gradient runs from the top-left to the bottom-right corner.
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(
                    MaodouColors.otherVehicleBackdropTop,
                    MaodouColors.otherVehicleBackdropBottom,
                ),
                start = Offset.Zero,
                end = Offset(size.width, size.height),
            ),
        )
        // Unit circle stretched into an elliptical glow anchored at the bottom-left corner.
        withTransform({
            translate(top = size.height)
            // Scaling after the translation keeps the corner as origin, so on a 1000×500 canvas
            // the circle becomes an ellipse with semi-axes 720 by 500.
            scale(size.width * 0.72f, size.height, pivot = Offset.Zero)
        }) {
            // The gradient radius equals the circle radius in scaled units, so alpha reaches 0
            // exactly at the ellipse edge.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        glow.copy(alpha = 0.85f),
                        glow.copy(alpha = 0f),
                    ),
                    center = Offset.Zero,
                    radius = 1f,
                ),
                radius = 1f,
                center = Offset.Zero,
            )
        }
        // Same kind of glow anchored at the top-right corner.
        withTransform({
            translate(left = size.width)
            scale(size.width * 0.7f, size.height, pivot = Offset.Zero)
        }) {
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        glow.copy(alpha = 0.65f),
                        glow.copy(alpha = 0f),
                    ),
                    center = Offset.Zero,
                    radius = 1f,
                ),
                radius = 1f,
                center = Offset.Zero,
            )
        }
    }
}
