/*
 * Draws a car image from the app's assets with four tire-pressure readouts placed around it, the
 * front pair above the centre line and the rear pair below it. HomeTirePressureDiagram loads and
 * caches the bitmap, sizes the car to the available box, and passes each corner's pressure,
 * recommended value and warning flags from the TirePressureStatus to TireMetric. TireMetric
 * decides whether a reading can be shown, picks a colour and status label by priority, and stacks
 * a large numeric value over a small status line. hasHomeTirePressureWarning is the low-pressure
 * rule TireMetric relies on.
 */
package com.telnovel.tesla.app

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.TirePressureStatus
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import java.util.Locale

/**
 * True only for a finite, positive pressure that is at or below 2.4 or has either flag set. Null,
 * NaN, infinite, zero or negative input never warns, even with flags, so 2.4 gives true and 2.5
 * with no flags gives false.
 */
internal fun hasHomeTirePressureWarning(
    pressure: Double?,
    softWarning: Boolean = false,
    hardWarning: Boolean = false,
): Boolean = pressure?.isFinite() == true && pressure > 0.0 && (pressure <= 2.4 || softWarning || hardWarning)

@Composable
internal fun HomeTirePressureDiagram(
    status: TirePressureStatus?,
    authorized: Boolean,
    wideTypography: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on context so the asset is decoded once per context instead of on every recomposition;
    // use closes the stream after decoding.
    val bitmap = remember(context) {
        context.assets.open("TirePressureCar.png").use { stream ->
            BitmapFactory.decodeStream(stream).asImageBitmap()
        }
    }
    BoxWithConstraints(modifier = modifier) {
        // These five values switch together at a 300dp width breakpoint. The negative front offset
        // lifts the front readouts above centre and the positive rear offset pushes the rear
        // readouts below it.
        val compactPaddingX = if (maxWidth <= 300.dp) 10.dp else 16.dp
        val compactGap = if (maxWidth <= 300.dp) 8.dp else 16.dp
        val frontOffset = if (maxWidth <= 300.dp) -60.dp else -70.dp
        val rearOffset = if (maxWidth <= 300.dp) 36.dp else 42.dp
        val maxCarWidth = if (maxWidth <= 300.dp) 112.dp else 140.dp
        // Car image height is capped; its width follows the asset's aspect ratio
        val fittedHeight = minOf(maxHeight * 0.86f, maxCarWidth * 2.4273293f)
        // 2.4273293 × 0.41197544 ≈ 1, so when the height cap wins the car is maxCarWidth wide. For
        // a 360×400dp box: min(344, 339.8) = 339.8dp high, about 140dp wide.
        val fittedWidth = fittedHeight * 0.41197544f
        // Space left on one side of the car after padding and gap, clamped at zero. Continuing the
        // 360dp example gives (360 − 140) / 2 − 16 − 16 = 78dp.
        val metricWidth = (((maxWidth - fittedWidth) / 2f) - compactPaddingX - compactGap).coerceAtLeast(0.dp)

        Image(
            bitmap = bitmap,
            contentDescription = "车辆胎压位置",
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .align(Alignment.Center)
                .size(width = fittedWidth, height = fittedHeight),
        )
        // Left-side readouts align to CenterStart with a positive x offset; right-side ones align
        // to CenterEnd with the offset negated. Both front tires share the front recommended
        // value.
        TireMetric(
            pressure = status?.frontLeftPressureBar,
            recommended = status?.recommendedFrontPressureBar,
            authorized = authorized,
            softWarning = status?.frontLeftSoftWarning == true,
            hardWarning = status?.frontLeftHardWarning == true,
            wideTypography = wideTypography,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset(x = compactPaddingX, y = frontOffset)
                .width(metricWidth),
        )
        TireMetric(
            pressure = status?.frontRightPressureBar,
            recommended = status?.recommendedFrontPressureBar,
            authorized = authorized,
            softWarning = status?.frontRightSoftWarning == true,
            hardWarning = status?.frontRightHardWarning == true,
            wideTypography = wideTypography,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .offset(x = -compactPaddingX, y = frontOffset)
                .width(metricWidth),
        )
        // Rear readouts reuse the same layout with rearOffset and the rear recommended value.
        TireMetric(
            pressure = status?.rearLeftPressureBar,
            recommended = status?.recommendedRearPressureBar,
            authorized = authorized,
            softWarning = status?.rearLeftSoftWarning == true,
            hardWarning = status?.rearLeftHardWarning == true,
            wideTypography = wideTypography,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset(x = compactPaddingX, y = rearOffset)
                .width(metricWidth),
        )
        TireMetric(
            pressure = status?.rearRightPressureBar,
            recommended = status?.recommendedRearPressureBar,
            authorized = authorized,
            softWarning = status?.rearRightSoftWarning == true,
            hardWarning = status?.rearRightHardWarning == true,
            wideTypography = wideTypography,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .offset(x = -compactPaddingX, y = rearOffset)
                .width(metricWidth),
        )
    }
}

@Composable
private fun TireMetric(
    pressure: Double?,
    recommended: Double?,
    authorized: Boolean,
    softWarning: Boolean,
    hardWarning: Boolean,
    wideTypography: Boolean,
    modifier: Modifier,
) {
    // A reading is shown only when authorized and finite and positive; otherwise the value is "--"
    // and the status is a placeholder chosen by authorization.
    val displayPressure = authorized && pressure?.isFinite() == true && pressure > 0.0
    // Called without flags, so this captures only the ≤ 2.4 threshold, kept separate from the soft
    // and hard flags for colour priority.
    val warning = displayPressure && hasHomeTirePressureWarning(pressure)
    val isWarning = displayPressure && (hardWarning || warning || softWarning)
    // Priority is hard flag, then low threshold, then soft flag. A 2.2 reading with a hard flag
    // shows the critical colour.
    val color = when {
        !displayPressure -> MaodouColors.primaryText
        hardWarning -> MaodouColors.criticalBatteryWarning
        warning -> MaodouColors.tirePressureWarning
        softWarning -> MaodouColors.lowBatteryWarning
        else -> MaodouColors.primaryText
    }
    // The recommended value appears only when there is no warning and it is positive. Formatting
    // uses the default locale, so the decimal separator can be a comma.
    val status = when {
        !displayPressure -> if (authorized) "等待数据" else "授权后可用"
        hardWarning -> "胎压严重不足"
        warning || softWarning -> "请检查胎压"
        recommended != null && recommended > 0.0 -> "建议 %.1f bar".format(Locale.getDefault(), recommended)
        else -> "正常"
    }
    // The number uses a large span and the unit a smaller one; the unit is left out when no
    // reading is shown.
    val valueText = buildAnnotatedString {
        withStyle(style = SpanStyle(fontSize = if (wideTypography) 28.sp else 22.sp, fontWeight = FontWeight.ExtraBold)) {
            append(if (displayPressure) "%.1f".format(Locale.getDefault(), pressure) else "--")
        }
        if (displayPressure) {
            append(" ")
            withStyle(style = SpanStyle(fontSize = if (wideTypography) 14.sp else 12.sp, fontWeight = FontWeight.ExtraBold)) {
                append("bar")
            }
        }
    }
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // "tnum" requests tabular figures so digits keep a fixed width; the line height is 1.2
        // times the font size.
        MaodouText(
            text = valueText,
            color = color,
            maxLines = 1,
            style = TextStyle(
                fontFamily = MaodouFonts.numeric,
                fontSize = if (wideTypography) 28.sp else 22.sp,
                lineHeight = (if (wideTypography) 28.sp else 22.sp) * 1.2f,
                fontFeatureSettings = "tnum",
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
        // The status line takes the warning colour only when isWarning; otherwise it is primary
        // text at half alpha.
        MaodouText(
            text = status,
            color = if (isWarning) color else MaodouColors.primaryText.copy(alpha = 0.50f),
            maxLines = 1,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                fontSize = 11.sp,
                lineHeight = 13.2.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}
