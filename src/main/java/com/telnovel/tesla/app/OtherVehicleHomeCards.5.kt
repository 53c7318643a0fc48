package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.components.MaodouBatteryIcon
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

// A card that shows the clock, the date and the phone battery, and a text
// helper that shrinks its text to fit the width it is given.

private val homeCardTextStyle = TextStyle(
    fontFamily = MaodouFonts.text,
    fontFeatureSettings = "tnum",
    letterSpacing = 0.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false)
)

@Composable
private fun BoxWithConstraintsScope.OtherVehicleClockCardContent(
    batteryText: String,
    formatter: OtherVehicleClockFormatter,
    snapshot: ThemeDataSnapshot,
    batteryLevel: Int?,
    batteryColor: Color,
    textColor: Color
) {
    // Scale factor from the box height, clamped to 0.45..1. For example, 124dp gives 1.0, 84dp
    // gives 0.6, and anything under 69dp stays at 0.45. Both font sizes below share this factor.
    val secondaryScale = ((maxHeight.value - 24f) / 100f).coerceIn(0.45f, 1f)
    val primarySize = 48f * secondaryScale
    val secondarySize = 18f * secondaryScale
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 12.dp, end = 20.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // At full scale the time can shrink from 48sp to 28.8sp.
        HomeCardFittedText(
            text = formatter.timeText(snapshot.clock),
            fontSize = primarySize,
            weight = FontWeight.SemiBold,
            color = MaodouColors.primaryText,
            minimumScale = 0.60f
        )
        HomeCardFittedText(
            text = formatter.dateText(snapshot.clock),
            fontSize = secondarySize,
            weight = FontWeight.Medium,
            color = MaodouColors.mapOverlaySecondaryText,
            minimumScale = 0.70f
        )
    }

    Row(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .padding(start = 20.dp, end = 20.dp, bottom = 20.dp)
            .semantics(mergeDescendants = true) { contentDescription = "手机电量 $batteryText" },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MaodouBatteryIcon(
            percent = batteryLevel,
            color = batteryColor,
            modifier = Modifier.size(22.dp, 10.246061.dp)
        )
        // This text is not auto-sized. Its line height is set in sp from secondarySize, so it
        // matches the date line.
        Text(
            text = batteryText,
            color = textColor,
            fontSize = secondarySize.sp,
            fontWeight = FontWeight.Medium,
            style = homeCardTextStyle.copy(lineHeight = (secondarySize * 1.2f).sp)
        )
    }
}

@Composable
private fun HomeCardFittedText(
    text: String,
    fontSize: Float,
    weight: FontWeight,
    color: Color,
    minimumScale: Float,
    modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.Start
) {
    // Line height is in em, so it follows whatever size auto-size picks.
    val textStyle = homeCardTextStyle.copy(lineHeight = 1.2.em)
    // Auto-size steps down from fontSize to fontSize * minimumScale in 0.25sp steps. If the text
    // still doesn't fit at the minimum, it stays on one line and ends in an ellipsis.
    Text(
        text = text,
        color = color,
        fontWeight = weight,
        textAlign = textAlign,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
        style = textStyle,
        autoSize = TextAutoSize.StepBased(
            minFontSize = (fontSize * minimumScale).sp,
            maxFontSize = fontSize.sp,
            stepSize = 0.25.sp
        ),
        modifier = modifier.fillMaxWidth()
    )
}
