package com.telnovel.tesla.app

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlin.math.cos
import kotlin.math.sin

// Draws the weather icon on a 24x24 grid, scaled and centred to the canvas size.
private fun DrawScope.drawWeatherSymbolOnCanvas(condition: String?, isNight: Boolean) {
    val color = MaodouColors.primaryText
    // One unit is a 24th of the shorter side, so the whole grid always fits. A 48x72 canvas gives
    // unit 2 and offsetY 12.
    val unit = minOf(size.width, size.height) / 24f
    fun point(x: Float, y: Float): Offset {
        val offsetX = (size.width - 24f * unit) / 2f
        val offsetY = (size.height - 24f * unit) / 2f
        return Offset(offsetX + x * unit, offsetY + y * unit)
    }
    fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
        drawLine(color, point(x1, y1), point(x2, y2), strokeWidth = unit * 1.8f, cap = StrokeCap.Round)
    }
    // A null condition draws only this fallback glyph and returns before the sun and cloud steps.
    if (condition == null) {
        drawCircle(color, radius = unit * 3.2f, center = point(12f, 18f))
        line(12f, 5f, 12f, 17f)
        drawRoundRect(color, point(9.5f, 2f), Size(unit * 5f, unit * 16f), CornerRadius(unit * 2.5f), style = Stroke(unit * 1.5f))
        return
    }
    // Only "clear" and "partlyCloudy" get a sun or moon. Any other string, known or not, gets just
    // the cloud.
    val drawSun = condition in setOf("clear", "partlyCloudy")
    if (drawSun) {
        if (isNight) {
            val moon = Path().apply {
                moveTo(point(13f, 3f).x, point(13f, 3f).y)
                cubicTo(point(3f, 2f).x, point(3f, 2f).y, point(2f, 16f).x, point(2f, 16f).y, point(12f, 18f).x, point(12f, 18f).y)
                cubicTo(point(18f, 19f).x, point(18f, 19f).y, point(20f, 14f).x, point(20f, 14f).y, point(20f, 12f).x, point(20f, 12f).y)
                cubicTo(point(12f, 15f).x, point(12f, 15f).y, point(9f, 7f).x, point(9f, 7f).y, point(13f, 3f).x, point(13f, 3f).y)
                close()
            }
            drawPath(moon, color)
        } else {
            // For "partlyCloudy" the sun moves to (8,8), so the cloud drawn later covers its lower
            // right.
            val center = if (condition == "clear") point(12f, 12f) else point(8f, 8f)
            drawCircle(color, radius = unit * 4f, center = center)
            // Eight rays 45 degrees apart run from radius 6 to 8 units, leaving a gap outside the
            // radius-4 disc.
            repeat(8) { index ->
                val angle = Math.PI * index / 4.0
                val start = center + Offset(cos(angle).toFloat(), sin(angle).toFloat()) * 6f * unit
                val end = center + Offset(cos(angle).toFloat(), sin(angle).toFloat()) * 8f * unit
                drawLine(color, start, end, strokeWidth = unit * 1.6f, cap = StrokeCap.Round)
            }
        }
    }
    // Every non-null condition except "clear" draws the cloud, and it is drawn after the sun.
    if (condition != "clear") {
        val cloud = Path().apply {
            moveTo(point(5f, 17f).x, point(5f, 17f).y)
            cubicTo(point(-1f, 16f).x, point(-1f, 16f).y, point(1f, 9f).x, point(1f, 9f).y, point(7f, 10f).x, point(7f, 10f).y)
            cubicTo(point(9f, 2f).x, point(9f, 2f).y, point(19f, 5f).x, point(19f, 5f).y, point(19f, 11f).x, point(19f, 11f).y)
            cubicTo(point(25f, 10f).x, point(25f, 10f).y, point(25f, 17f).x, point(25f, 17f).y, point(19f, 17f).x, point(19f, 17f).y)
            close()
        }
        drawPath(cloud, color)
        when (condition) {
            "rain", "freezingRain", "drizzle", "showers" ->
                repeat(3) { index ->
                    val x = 7f + index * 6f
                    // Drops start at x 7, 13 and 19 and slant 2 units left. Drizzle drops are 1
                    // unit tall instead of 4.
                    line(x, 20f, x - 2f, if (condition == "drizzle") 21f else 24f)
                }
            "thunderstorm" -> {
                val bolt = Path().apply {
                    moveTo(point(13f, 15f).x, point(13f, 15f).y)
                    lineTo(point(8f, 21f).x, point(8f, 21f).y)
                    lineTo(point(12f, 21f).x, point(12f, 21f).y)
                    // The bolt tip at y 25 goes one unit past the bottom of the grid.
                    lineTo(point(10f, 25f).x, point(10f, 25f).y)
                    lineTo(point(18f, 18f).x, point(18f, 18f).y)
                    lineTo(point(13f, 18f).x, point(13f, 18f).y)
                    close()
                }
                drawPath(bolt, color)
            }
            "fog" -> {
                line(4f, 20f, 20f, 20f)
                line(7f, 23f, 18f, 23f)
            }
            "snow" ->
                repeat(3) { index ->
                    drawCircle(color, radius = unit * 1.2f, center = point(6f + index * 6f, 21f))
                }
        }
    }
}

internal fun otherVehicleHomeMediaCardSpan(): Int = 2
