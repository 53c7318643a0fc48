package com.telnovel.tesla.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.measureMaodou

private val DetailUnit = MaodouColors.lightBackground.copy(alpha = 0.62f)

private val DetailValueColor = MaodouColors.lightBackground.copy(alpha = 0.94f)

private val DetailTextStyle = TextStyle(
    fontFamily = MaodouFonts.text,
    letterSpacing = 0.sp,
    lineHeight = 20.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false)
)

@Composable
private fun Modifier.detailMetricClickable(onClick: (() -> Unit)?): Modifier {
    val feedback = LocalHapticFeedback.current
    // A null onClick leaves the modifier unchanged, so the metric is neither clickable nor
    // announced as editable.
    return this.then(
        if (onClick == null) {
            Modifier
        } else {
            Modifier.clickable {
                feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                onClick()
            }
        }
    )
}

@Composable
private fun Modifier.detailMetricDescription(title: String, value: String, unit: String, onClick: (() -> Unit)?): Modifier =
    this.semantics {
        contentDescription = buildString {
            append(title)
            append("，")
            append(value)
            append(" ")
            append(unit)
            // The edit hint is read out only when a click handler exists.
            if (onClick != null) append("，编辑")
        }
    }

@Composable
private fun Modifier.detailPriceClickable(onClick: (() -> Unit)?): Modifier {
    val feedback = LocalHapticFeedback.current
    return this.then(
        if (onClick == null) {
            Modifier
        } else {
            Modifier.clickable {
                feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                onClick()
            }
        }
    )
}

@Composable
private fun Modifier.detailPriceDescription(value: String, onClick: (() -> Unit)?): Modifier =
    this.semantics {
        contentDescription = buildString {
            append(value)
            if (onClick != null) append("，编辑电价")
        }
    }

@Composable
private fun DetailValue(
    value: String,
    unit: String = "",
    modifier: Modifier = Modifier,
    fontSize: Float = 30f,
    unitFontSize: Float = 16f,
    minScale: Float = 0.45f,
    weight: FontWeight = FontWeight.ExtraBold,
    color: Color = DetailValueColor
) {
    val annotated = buildAnnotatedString {
        // With an explicit unit the value is shown whole. Otherwise the unit words are picked out
        // of the value itself, as in "2小时 15分钟".
        if (unit.isNotBlank()) {
            append(value)
            // A 4sp space keeps the gap between value and unit narrow.
            withStyle(SpanStyle(fontSize = 4.sp, letterSpacing = 1.sp)) { append(" ") }
            withStyle(SpanStyle(color = DetailUnit, fontSize = unitFontSize.sp)) { append(unit) }
        } else {
            // Hour/minute words get the unit style, whitespace becomes a narrow spacer
            Regex("小时|分钟|\\s+|[^\\s小时分钟]+").findAll(value).forEach { match ->
                val token = match.value
                if (token == "小时" || token == "分钟") {
                    withStyle(SpanStyle(color = DetailUnit, fontSize = unitFontSize.sp)) { append(token) }
                } else if (token.isBlank()) {
                    withStyle(SpanStyle(fontSize = 4.sp, letterSpacing = 1.sp)) { append(" ") }
                } else {
                    append(token)
                }
            }
        }
    }
    DetailFittedText(
        value = annotated,
        fontSize = fontSize,
        minScale = minScale,
        weight = weight,
        color = color,
        modifier = modifier,
        tabularDigits = true
    )
}

// Shrinks the text (down to minScale) so that it fits the available width on one line.
@Composable
private fun DetailFittedText(
    value: AnnotatedString,
    fontSize: Float,
    minScale: Float,
    weight: FontWeight,
    color: Color,
    modifier: Modifier = Modifier,
    tabularDigits: Boolean = false
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Line height follows the font size because DetailTextStyle's fixed 20sp is smaller than
        // the default 30sp font.
        val baseStyle = DetailTextStyle.copy(
            color = color,
            fontSize = fontSize.sp,
            fontWeight = weight,
            fontFeatureSettings = if (tabularDigits) "tnum" else null,
            lineHeight = (fontSize * 1.2f).sp
        )
        // Measured once at full size on one unwrapped line; the scaled text is not measured again.
        val measuredWidth = measurer.measureMaodou(value, baseStyle, softWrap = false, maxLines = 1).size.width
        val targetWidthPx = with(density) { maxWidth.toPx() }
        // Ratio of available width to natural width, clamped to [minScale, 1] so text never grows.
        // For example, 300px available and 400px measured gives 0.75; 1000px measured gives 0.3,
        // which is raised to 0.45 and the rest is clipped. coerceAtLeast(1) avoids dividing by
        // zero when the text measures 0px wide.
        val scale = ((targetWidthPx / measuredWidth.coerceAtLeast(1)).coerceIn(minScale, 1f))
        // Unit and spacer spans carry their own sp sizes, so shrinking only the base style would
        // leave them full size. Only sp values are scaled; other units are kept as they are.
        val scaledValue = AnnotatedString(
            value.text,
            spanStyles = value.spanStyles.map { range ->
                val style = range.item
                AnnotatedString.Range(
                    style.copy(
                        fontSize = if (style.fontSize.isSp) (style.fontSize.value * scale).sp else style.fontSize,
                        letterSpacing = if (style.letterSpacing.isSp) (style.letterSpacing.value * scale).sp else style.letterSpacing
                    ),
                    range.start,
                    range.end
                )
            }
        )
        // Clip is needed because at minScale the text can still be wider than the box.
        MaodouText(
            text = scaledValue,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
            style = baseStyle.copy(
                fontSize = (fontSize * scale).sp,
                lineHeight = (fontSize * scale * 1.2f).sp
            )
        )
    }
}
