package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouEditIcon
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

// Colours used by the home cards.
private val HomeWhite = Color(0xFFF3F3F3)
private val HomeCell = Color.White.copy(alpha = 0.10f)

// Draws one battery metric cell: a title row (optionally editable) above the value.
@Composable
private fun BatteryMetric(
    title: String,
    value: String,
    modifier: Modifier,
    wideTypography: Boolean,
    editable: Boolean = false,
    compactValue: Boolean = false
) {
    val titleSize = if (wideTypography) 14.sp else 12.sp
    val density = LocalDensity.current
    // Offset and blur are in pixels, so they are converted from dp to scale with screen density.
    val titleShadow = Shadow(
        color = MaodouColors.homeBatteryMetricTitleShadow,
        offset = Offset(x = 0f, y = with(density) { 1.dp.toPx() }),
        blurRadius = with(density) { 2.dp.toPx() }
    )
    val valueSize = when {
        compactValue && wideTypography -> 20.sp
        compactValue -> 16.sp
        wideTypography -> 28.sp
        else -> 22.sp
    }
    // The part after the first space (the unit) is drawn at the title size.
    val valueText = buildAnnotatedString {
        // A compact value is drawn whole at one size. Otherwise only the text before the first
        // space is drawn at full size, and a value with no space gets no unit span.
        append(if (compactValue) value else value.substringBefore(' '))
        // Everything after the first space, including any later spaces, goes into the unit span.
        if (!compactValue && value.contains(' ')) {
            // The unit size is in em of the value font, so it lands at the title size and keeps
            // that ratio if auto-size shrinks the value. Wide: 14 / 28 = 0.5em, i.e. 14sp; narrow:
            // 12 / 22 ≈ 0.545em, i.e. 12sp.
            val unitSize = titleSize.value / valueSize.value
            withStyle(SpanStyle(fontSize = unitSize.em)) {
                append(" ")
                append(value.substringAfter(' '))
            }
        }
    }
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(16.dp))
            .background(HomeCell)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The non-filling weight lets a long title step down to 9sp and then ellipsize, while
            // keeping the edit icon right after the text.
            MaodouText(
                text = title,
                modifier = Modifier.weight(1f, fill = false),
                color = MaodouColors.homeBatteryMetricTitle,
                fontSize = titleSize,
                autoSize = TextAutoSize.StepBased(minFontSize = 9.sp, maxFontSize = titleSize, stepSize = 1.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TextStyle(
                    fontFamily = MaodouFonts.text,
                    shadow = titleShadow,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                    lineHeight = 1.em
                ),
            )
            if (editable) {
                Spacer(modifier = Modifier.width(4.dp))
                MaodouEditIcon(
                    tint = MaodouColors.homeBatteryMetricTitle,
                    contentDescription = "编辑$title"
                )
            }
        }
        // The weight gives the value all the height left below the title row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.CenterStart
        ) {
            // Tabular digits keep changing numbers from shifting width. Auto-size steps down to
            // 12sp, and anything still too wide is clipped.
            MaodouText(
                text = valueText,
                modifier = Modifier.fillMaxWidth(),
                color = HomeWhite,
                fontSize = valueSize,
                fontWeight = FontWeight.ExtraBold,
                autoSize = TextAutoSize.StepBased(minFontSize = 12.sp, maxFontSize = valueSize, stepSize = 1.sp),
                overflow = TextOverflow.Clip,
                maxLines = 1,
                style = TextStyle(
                    fontFamily = MaodouFonts.numeric,
                    fontFeatureSettings = "tnum",
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                    lineHeight = 1.em
                )
            )
        }
    }
}
