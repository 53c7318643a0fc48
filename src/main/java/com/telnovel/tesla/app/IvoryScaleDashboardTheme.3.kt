package com.telnovel.tesla.app

import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.measureMaodou
import kotlin.math.roundToInt

private val IvoryScaleForeground = Color(0xFF090A08)

@Composable
private fun IvoryScaleManifestoContent(
    layout: IvoryScaleLayout,
    density: Density
) {
    MaodouText(
        text = "D R I V E\nA  B R I G H T E R\nT O M O R R O W",
        color = IvoryScaleForeground,
        autoSize = TextAutoSize.StepBased(
            minFontSize = (layout.scale * 5.85f / density.fontScale).sp,
            maxFontSize = (layout.scale * 9f / density.fontScale).sp,
            stepSize = 0.1.sp
        ),
        fontSize = (layout.scale * 9f / density.fontScale).sp,
        fontWeight = FontWeight.Bold,
        lineHeight = (layout.scale * 11f / density.fontScale).sp,
        overflow = TextOverflow.Clip,
        maxLines = 3
    )
}

@Composable
private fun IvoryScaleSpeed(
    layout: IvoryScaleLayout,
    presentation: IvoryScalePresentation,
    displayedSpeed: Float,
    density: Density
) {
    // Negative speeds are shown as 0.
    val speed = displayedSpeed.roundToInt().coerceAtLeast(0).toString()
    // Dividing by fontScale cancels the user's font scaling, so the text size follows the layout
    // alone.
    val measuredTextSize = layout.speedFontSize / density.fontScale
    val measurer = rememberTextMeasurer()
    // Shrinks the text to fit 96% of the speed box, never below a tenth of its size.
    val autofittedBaseSize = measurer.measureMaodou(
        text = speed,
        style = TextStyle(
            fontSize = measuredTextSize.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = DashboardSpeedFont,
            fontFeatureSettings = "tnum"
        ),
        softWrap = false,
        maxLines = 1
    ).size.let { measured ->
        if (measured.width <= 0 || measured.height <= 0) {
            // A zero-size measurement would divide by zero, so the base size is kept unchanged.
            1f
        } else {
            // Example: a 100-wide box at density 2 gives 192 px usable; text measured at 240 px
            // wide scales by 0.8. The cap at 1 means the speed only ever shrinks, never grows past
            // the layout size.
            minOf(layout.speed.width * density.density * 0.96f / measured.width, layout.speed.height * density.density * 0.96f / measured.height, 1f).coerceAtLeast(0.1f)
        }
    }
    val accessibilitySpeed = remember<SemanticsPropertyReceiver.() -> Unit>(presentation, speed) {
        {
            contentDescription = "速度"
            // The digits stay on screen, but when the speed is unknown screen readers announce no
            // data instead of the number.
            stateDescription = if (!presentation.speedKnown) "暂无数据" else speed
        }
    }
    IvoryScaleFrame(
        rect = layout.speed,
        alignment = Alignment.CenterStart,
        modifier = Modifier.clearAndSetSemantics(accessibilitySpeed)
    ) {
        MaodouText(
            text = speed,
            color = IvoryScaleForeground,
            fontSize = (measuredTextSize * autofittedBaseSize).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = DashboardSpeedFont,
            overflow = TextOverflow.Clip,
            maxLines = 1,
            style = TextStyle(fontFamily = MaodouFonts.text, fontFeatureSettings = "tnum")
        )
    }
}
