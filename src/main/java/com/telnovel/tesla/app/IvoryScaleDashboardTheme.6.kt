package com.telnovel.tesla.app

import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouFonts

@Composable
private fun IvoryScaleNavigationText(
    text: String,
    color: Color,
    fontSize: TextUnit,
    autoSize: TextAutoSize,
    style: TextStyle = LocalTextStyle.current,
) {
    // Paint used to measure the bounds of the first glyph.
    val paint = remember { Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG) }
    val bounds = remember { Rect() }
    // Left bearing of the first glyph; the text is drawn shifted back by it so it lines up flush.
    var shift by remember(text) { mutableFloatStateOf(0f) }
    MaodouText(
        text,
        Modifier.drawWithContent {
            translate(left = -shift) { this@drawWithContent.drawContent() }
        },
        color,
        autoSize,
        fontSize,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Clip,
        maxLines = 1,
        onTextLayout = { result ->
            if (text.isNotEmpty()) {
                val input = result.layoutInput
                // A leading digit is measured with the numeric family and tabular figures. Other
                // text uses the style's own family and features.
                val numeric = text.first() in '0'..'9'
                paint.typeface = input.fontFamilyResolver.resolve(
                    if (numeric) MaodouFonts.numeric else input.style.fontFamily,
                    FontWeight.Bold,
                ).value as Typeface
                paint.fontFeatureSettings = if (numeric) "tnum" else input.style.fontFeatureSettings
                paint.textSize = with(input.density) { input.style.fontSize.toPx() }
                // Paint.letterSpacing is in ems. Sp spacing is turned into px and divided by the
                // text size, e.g. 3px over a 48px text size gives 0.0625.
                paint.letterSpacing = when {
                    input.style.letterSpacing.isEm -> input.style.letterSpacing.value
                    input.style.letterSpacing.isSp ->
                        with(input.density) { input.style.letterSpacing.toPx() } / paint.textSize
                    else -> 0f
                }
                // Take the whole first code point, so a first character made of a surrogate pair
                // is measured complete rather than as half a pair.
                paint.getTextBounds(text, 0, text.offsetByCodePoints(0, 1), bounds)
                shift = bounds.left.toFloat()
            }
        },
        style = style,
    )
}

internal fun Modifier.ivoryScaleNavigationHudSemantics(navigation: IvoryScaleNavigation): Modifier =
    clearAndSetSemantics {
        contentDescription = "导航"
        stateDescription = listOfNotNull(navigation.distanceText, navigation.roadText)
            .joinToString("，")
    }

@Composable
private fun IvoryScaleSeparator(layout: IvoryScaleLayout) {
    Box(
        Modifier
            .offset(layout.separator.x.dp, layout.separator.y.dp)
            .requiredSize(layout.separator.width.dp, layout.separator.height.dp)
            .background(IvoryScaleForeground.copy(alpha = .28f))
    )
}

@Composable
private fun IvoryScaleStatusRow(
    layout: IvoryScaleLayout,
    presentation: IvoryScalePresentation,
    density: Density,
) {
    val rect = layout.status
    val r = rect.width / layout.scale
    val compact = r > 600f
    // Dividing by fontScale keeps the system font scale from enlarging the row, e.g. 34 × 2 / 1.25
    // = 54.4.
    val text = (if (compact) 34f else 29f) * layout.scale / density.fontScale
    val slot = rect.width / 4f
    if (presentation.vehicle.gearDisplayEnabled) {
        IvoryScaleGearPanel(rect, slot, presentation.gear, text, compact, layout.scale)
    } else {
        // The logo is 1.5 × scale × 42 when compact, or × 40 otherwise, capped by the slot width
        // and the row height.
        val edge = Math.min(
            Math.min(if (compact) 180f else 78f, if (compact) 42f else 40f) * layout.scale * 1.5f,
            Math.min(slot, rect.height),
        )
        DashboardBrandLogo(
            presentation.vehicle,
            Modifier
                .offset((rect.x + (slot - edge) / 2f).dp, (rect.y + (rect.height - edge) / 2f).dp)
                .requiredSize(edge.dp)
        )
    }
    IvoryScaleStatusText(
        rect, slot, 1, presentation.temperatureText, presentation.temperatureKnown,
        "温度", text, compact, layout.scale,
    )
    IvoryScaleStatusText(
        rect, slot, 2, presentation.timeText, true,
        "当前时间", text, compact, layout.scale,
    )
    if (presentation.vehicle.batteryDisplayEnabled) {
        IvoryScaleBatteryPanel(rect, slot, presentation, text, compact, layout.scale)
    } else {
        // The box is 3:1 and sized to fit both the slot and the row, e.g. slot 100 and height 30
        // give 90 × 30.
        val logoHeight = Math.min(slot, rect.height * 3f)
        val logoWidth = logoHeight / 3f
        DashboardBrandSport(
            presentation.vehicle,
            Modifier
                .offset(
                    (rect.x + 3f * slot + (slot - logoHeight) / 2f).dp,
                    (rect.y + (rect.height - logoWidth) / 2f).dp,
                )
                .requiredSize(logoHeight.dp, logoWidth.dp)
        )
    }
    // Three dividers sit on the slot boundaries, each centred by shifting back half its 0.75 ×
    // scale width.
    repeat(3) { index ->
        Box(
            Modifier
                .offset((rect.x + (index + 1) * slot - .375f * layout.scale).dp, rect.y.dp)
                .requiredSize((.75f * layout.scale).dp, rect.height.dp)
                .background(IvoryScaleMuted)
        )
    }
}

private val IvoryScaleForeground = Color(0xFF090A08)

private val IvoryScaleMuted = Color(0xFF8D8C85)
