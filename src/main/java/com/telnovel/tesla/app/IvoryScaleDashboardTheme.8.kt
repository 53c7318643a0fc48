package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouFonts

private val IvoryScaleForeground = Color(0xFF090A08)
private val IvoryScaleMuted = Color(0xFF8D8C85)
private val IvoryScaleLowBattery = Color(0xFFFFE100)
private val IvoryScaleCriticalBattery = Color(0xFFFF4A4A)

@Composable
private fun IvoryScaleBatteryPanel(
    frame: IvoryScaleRect,
    panelWidth: Float,
    presentation: IvoryScalePresentation,
    fontSize: Float,
    landscape: Boolean,
    scale: Float,
) {
    // Landscape uses a wider icon, 72x34 before scaling, against 34x18 in portrait. At scale 1.5
    // landscape gives 108x51.
    val batteryFrameWidth = if (landscape) {
        72f * scale
    } else {
        34f * scale
    }
    val batteryFrameHeight = if (landscape) {
        34f * scale
    } else {
        18f * scale
    }
    val batteryColor = when (presentation.batteryTone) {
        // A missing percent is shown muted so it is not mistaken for a real reading.
        IvoryScaleBatteryTone.NORMAL -> if (presentation.batteryPercent == null) IvoryScaleMuted else IvoryScaleForeground
        IvoryScaleBatteryTone.LOW -> IvoryScaleLowBattery
        IvoryScaleBatteryTone.CRITICAL -> IvoryScaleCriticalBattery
    }
    // The panel sits in the fourth slot, three panel widths right of frame.x.
    Row(
        modifier = Modifier
            .offset((frame.x + 3f * panelWidth).dp, frame.y.dp)
            .requiredSize(panelWidth.dp, frame.height.dp)
            .clearAndSetSemantics {
                contentDescription = "当前电量"
                stateDescription = presentation.batteryPercent?.let { "$it%" } ?: "暂无数据"
            },
        horizontalArrangement = Arrangement.spacedBy(4f.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IvoryScaleBatteryIcon(
            percent = presentation.batteryPercent,
            color = batteryColor,
            modifier = Modifier.requiredSize(batteryFrameWidth.dp, batteryFrameHeight.dp),
        )
        MaodouText(
            text = presentation.batteryText,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                fontFeatureSettings = "tnum",
            ),
            color = batteryColor,
            fontSize = fontSize.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

@Composable
private fun IvoryScaleBatteryIcon(
    percent: Int?,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier) {
        Image(
            painter = painterResource(R.drawable.blue_orbit_battery_frame),
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            colorFilter = ColorFilter.tint(color),
            modifier = Modifier.fillMaxSize(),
        )
        // A null percent counts as 0, so no fill is drawn, and out-of-range values are clamped: 42
        // gives 0.42, 150 gives 1.0, -5 gives 0.
        val fraction = ((percent ?: 0) / 100f).coerceIn(0f, 1f)
        // At zero charge only the tinted frame is shown.
        if (fraction > 0f) {
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // The raster is sized from the constraint values rounded to whole numbers. A null
                // result means no bitmap, and the plain box below is drawn instead.
                val pixels = batteryRasterPixels(
                    widthPx = maxWidth.value.roundToInt(),
                    heightPx = maxHeight.value.roundToInt(),
                    fraction = fraction,
                    colourFor = { batterySolidColor(it, color) },
                )
                if (pixels != null) {
                    Image(
                        bitmap = pixels.toImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds,
                    )
                } else {
                    // The fill area is set by the batteryFill fractions, and only its width scales
                    // with the charge, so a half-full battery fills half the inner width at full
                    // inner height.
                    val iconWidth = maxWidth
                    val iconHeight = maxHeight
                    Box(
                        modifier = Modifier
                            .offset(
                                x = iconWidth * batteryFillLeftFraction,
                                y = iconHeight * batteryFillTopFraction,
                            )
                            .requiredSize(
                                width = iconWidth * (batteryFillRightFraction - batteryFillLeftFraction) * fraction,
                                height = iconHeight * (batteryFillBottomFraction - batteryFillTopFraction),
                            )
                            .background(color),
                    )
                }
            }
        }
    }
}
