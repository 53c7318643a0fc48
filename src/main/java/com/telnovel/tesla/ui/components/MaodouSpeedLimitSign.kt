/*
 * Draws a round speed-limit sign with displayLimit in bold numerals. The digit size and border
 * width are both scaled from diameter, so the sign keeps its look at any size. The box fixes the
 * circle's size and shape, and the text inside is trimmed and centred so the number sits in the
 * middle.
 */
package com.telnovel.tesla.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

@Composable
fun MaodouSpeedLimitSign(
    displayLimit: Int,
    modifier: Modifier = Modifier,
    diameter: Dp = 60.dp
) {
    // Divided by the font scale so the digits keep their size relative to the sign.
    val digitFontSize = (25f * diameter.value / 60f / LocalDensity.current.fontScale).sp
    // requiredSize ignores the parent's size constraints, and clipping before background makes the
    // fill round. The border is 5% of diameter: 3dp at 60dp, 4dp at 80dp.
    Box(
        modifier = modifier
            .requiredSize(diameter)
            .clip(CircleShape)
            .background(MaodouColors.speedLimitBackground)
            .border((0.05f * diameter.value).dp, MaodouColors.speedLimitBorder, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The font is 25sp per 60dp of diameter, then divided by font scale: 25sp at 60dp and
        // scale 1, about 19.2sp at scale 1.3. Setting line height equal to font size, trimming it
        // on both sides and turning font padding off centres the glyphs, and tnum gives every
        // digit the same width.
        MaodouText(
            text = displayLimit.toString(),
            color = MaodouColors.speedLimitText,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(
                fontFamily = MaodouFonts.numeric,
                fontFeatureSettings = "tnum",
                fontWeight = FontWeight.Bold,
                fontSize = digitFontSize,
                lineHeight = digitFontSize,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.Both
                ),
                textAlign = TextAlign.Center
            )
        )
    }
}
