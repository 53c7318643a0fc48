/*
 * Draws a trip summary metric on one line as a value with an optional smaller, fainter unit, and
 * shrinks the font so it fits the available width. The value and unit are built once into an
 * annotated string and measured at full size. That measurement gives a scale between
 * minimumScaleFactor and 1, and the text is measured again at the scaled size. The box keeps the
 * full-size height, and the scaled text is pushed down by the baseline difference, so rows do not
 * jump as values shrink.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.measureMaodou

@Composable
fun TripSummaryMetricText(
    metric: TripSummaryMetric,
    modifier: Modifier = Modifier,
    valueFontSize: Float = 30f,
    unitFontSize: Float = 16f,
    fontWeight: FontWeight = FontWeight.ExtraBold,
    valueAlpha: Float = 0.94f,
    unitAlpha: Float = 0.62f,
    minimumScaleFactor: Float = 0.7f,
) {
    val colors = MaodouColors.lightBackground
    // Unit spans are sized in em relative to the value size, so they scale with it; with the
    // defaults the unit is 16/30 ≈ 0.53em, which gives 16sp at full size and about 11.2sp at scale
    // 0.7.
    val annotatedText = remember(metric, valueFontSize, unitFontSize, unitAlpha) {
        buildAnnotatedString {
            append(metric.value)
            if (metric.unit.isNotEmpty()) {
                // The spacer gets its own normal-weight size, 17/30 em by default, so the gap
                // before the unit does not follow the bold value width.
                withStyle(SpanStyle(fontSize = (17f / valueFontSize).em, fontWeight = FontWeight.Normal)) {
                    append(" ")
                }
                withStyle(SpanStyle(color = colors.copy(alpha = unitAlpha), fontSize = (unitFontSize / valueFontSize).em)) {
                    append(metric.unit)
                }
            }
        }
    }
    // "tnum" selects tabular digits, so numbers with the same digit count measure the same width.
    val textStyle = LocalTextStyle.current.copy(
        color = colors.copy(alpha = valueAlpha),
        fontSize = valueFontSize.sp,
        fontWeight = fontWeight,
        fontFeatureSettings = "tnum",
        letterSpacing = 0.sp,
        lineHeight = TextUnit.Unspecified,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val baseMeasured = remember(annotatedText, textStyle, textMeasurer) {
            textMeasurer.measureMaodou(annotatedText, textStyle, softWrap = false, maxLines = 1)
        }
        // Shrink the value to fit the available width, but never below the minimum scale.
        val scale = if (baseMeasured.size.width == 0) {
            1f
        } else {
            (constraints.maxWidth.toFloat() / baseMeasured.size.width).coerceIn(minimumScaleFactor, 1f)
        }
        val scaledValueFontSize = (valueFontSize * scale).sp
        val scaledTextStyle = textStyle.copy(fontSize = scaledValueFontSize)
        val scaledMeasured = remember(annotatedText, scaledTextStyle, textMeasurer) {
            textMeasurer.measureMaodou(annotatedText, scaledTextStyle, softWrap = false, maxLines = 1)
        }
        // Pushes the scaled text down so its baseline stays where the unscaled baseline was.
        val frameBaselineOffset: Float = (baseMeasured.firstBaseline - scaledMeasured.firstBaseline).coerceAtLeast(0f)

        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .fillMaxWidth()
                .height(with(density) { baseMeasured.size.height.toDp() }),
        ) {
            MaodouText(
                text = annotatedText,
                style = scaledTextStyle,
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = with(density) { frameBaselineOffset.toDp() }),
                softWrap = false,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
