package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouFonts
import kotlin.math.roundToInt

@Composable
private fun MusicDualDialSupplementary(
    text: String,
    gaugeScale: Float,
    batteryPercent: Double?,
    batteryColor: Color,
    reserveIcon: Boolean,
    iconResource: Int?,
    powerGauge: Boolean,
    modifier: Modifier
) {
    val iconWidth = (if (powerGauge) 24f else 17f) * gaugeScale
    val iconHeight = (if (powerGauge) 20f else 17f) * gaugeScale
    // Centers the optional icon and the text as one horizontal group.
    val measurePolicy = remember(text, reserveIcon, powerGauge, gaugeScale) {
        MeasurePolicy { measurables, constraints ->
            val relaxedConstraints = constraints.copy(minWidth = 0, minHeight = 0)
            // Child order follows the content block: when reserveIcon is true the icon slot is
            // always emitted first, with a Spacer as the fallback, so index 0 is the icon and
            // index 1 is the text.
            val iconMeasurable = if (reserveIcon) measurables[0] else null
            val valueMeasurable = measurables[if (reserveIcon) 1 else 0]
            val iconPlaceable = iconMeasurable?.measure(relaxedConstraints)
            val valuePlaceable = valueMeasurable.measure(relaxedConstraints)
            // The gap appears only between two visible parts. An empty text gets no trailing gap,
            // so the icon stays centered.
            val spacing = if (iconPlaceable != null && text.isNotEmpty()) {
                ((if (powerGauge) 6f else 4f) * gaugeScale * density).roundToInt()
            } else {
                0
            }
            val contentWidth = (iconPlaceable?.width ?: 0) + spacing + valuePlaceable.width
            // Centers the group, for example maxWidth 100 with an icon of 17, a gap of 4 and text
            // of 40 gives startX 19. Content wider than maxWidth starts at 0 and overflows to the
            // right.
            val startX = ((constraints.maxWidth - contentWidth) / 2).coerceAtLeast(0)
            // Takes the full incoming max size, so the parent must give bounded constraints.
            layout(constraints.maxWidth, constraints.maxHeight) {
                iconPlaceable?.place(startX, (constraints.maxHeight - iconPlaceable.height) / 2)
                val valueX = startX + (iconPlaceable?.width ?: 0) + spacing
                valuePlaceable.place(valueX, (constraints.maxHeight - valuePlaceable.height) / 2)
            }
        }
    }
    Layout(
        modifier = modifier,
        measurePolicy = measurePolicy,
        content = {
            if (reserveIcon) {
                // A battery percent takes precedence over iconResource. If neither is set, the
                // Spacer still reserves the icon width so the text does not shift.
                batteryPercent?.let { percent ->
                    MusicDualDialBatteryIcon(
                        progress = (percent / 100.0).coerceIn(0.0, 1.0).toFloat(),
                        color = batteryColor,
                        modifier = Modifier.size(iconWidth.dp, iconHeight.dp)
                    )
                } ?: iconResource?.let { resource ->
                    Image(
                        painter = painterResource(resource),
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        colorFilter = ColorFilter.tint(Color.White),
                        modifier = Modifier.size(iconWidth.dp, iconHeight.dp)
                    )
                } ?: Spacer(Modifier.size(iconWidth.dp, iconHeight.dp))
            }
            MaodouText(
                text = text,
                color = if (batteryPercent == null) Color.White else batteryColor,
                fontSize = (18f * gaugeScale).sp,
                fontWeight = FontWeight.Medium,
                fontFamily = MaodouFonts.numeric,
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = MaodouFonts.numericStyle
            )
        }
    )
}

@Composable
private fun MusicDualDialBatteryIcon(
    progress: Float,
    color: Color,
    modifier: Modifier
) {
    Canvas(modifier = modifier) {
        // Fits the battery design box uniformly into the canvas and centers any leftover space.
        val scale = minOf(size.width / MUSIC_DUAL_BATTERY_WIDTH, size.height / MUSIC_DUAL_BATTERY_HEIGHT)
        val origin = Offset(
            (size.width - MUSIC_DUAL_BATTERY_WIDTH * scale) * 0.5f,
            (size.height - MUSIC_DUAL_BATTERY_HEIGHT * scale) * 0.5f
        )
        fun value(input: Float) = input * scale
        drawRoundRect(
            color = color,
            topLeft = origin + Offset(value(0.346154f), value(0.346154f)),
            size = Size(value(16.8462f), value(8.53846f)),
            cornerRadius = CornerRadius(value(1.5f)),
            style = Stroke(width = value(0.692308f))
        )
        drawRoundRect(
            color = color,
            topLeft = origin + Offset(value(18.8969f), value(2.76897f)),
            size = Size(value(0.9231f), value(3.23077f)),
            cornerRadius = CornerRadius(value(0.46155f))
        )
        // Fill width is in design units, up to 14.7692. For example, progress 0.5 gives 7.3846.
        val fillWidth = 14.7692f * progress.coerceIn(0f, 1f)
        // Nothing is drawn at zero progress.
        if (fillWidth > 0f) {
            // The corner radius is capped at half the fill width so very narrow fills stay valid.
            drawRoundRect(
                color = color,
                topLeft = origin + Offset(value(1.3847f), value(1.38449f)),
                size = Size(value(fillWidth), value(6.46154f)),
                cornerRadius = CornerRadius(value(minOf(0.708f, fillWidth * 0.5f)))
            )
        }
    }
}

private const val MUSIC_DUAL_BATTERY_WIDTH = 19.82f
private const val MUSIC_DUAL_BATTERY_HEIGHT = 9.23077f
