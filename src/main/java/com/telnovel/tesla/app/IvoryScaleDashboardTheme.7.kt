package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouFonts

private val IvoryScaleForeground = Color(0xFF090A08)
private val IvoryScaleMuted = Color(0xFF8D8C85)

@Composable
private fun IvoryScaleGearPanel(
    rect: IvoryScaleRect,
    surfaceWidthPx: Float,
    gear: String?,
    fontSizeSp: Float,
    isLandscape: Boolean,
    density: Float,
) {
    val panelWidth = (if (isLandscape) 180f else 78f) * density
    val panelHeight = (if (isLandscape) 42f else 40f) * density
    // Centred in one surface width. Landscape at density 2 gives panelWidth 360; with
    // surfaceWidthPx 600, x is rect.x + 120.
    Row(
        modifier = Modifier
            .offset(
                x = (rect.x + (surfaceWidthPx - panelWidth) * 0.5f).dp,
                y = (rect.y + (rect.height - panelHeight) * 0.5f).dp,
            )
            .requiredSize(panelWidth.dp, panelHeight.dp)
            .clearAndSetSemantics {
                contentDescription = "挡位"
                // A null gear is announced with the placeholder text instead of an empty state.
                stateDescription = gear ?: "暂无数据"
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed P, R, N, D order. Only an exact match with gear is highlighted, so a null or
        // unlisted gear leaves all four muted.
        listOf("P", "R", "N", "D").forEachIndexed { index, item ->
            if (index > 0) Spacer(Modifier.requiredSize((4f * density).dp, 1.dp))
            val selected = item == gear
            MaodouText(
                text = item,
                color = if (selected) IvoryScaleForeground else IvoryScaleMuted,
                fontSize = fontSizeSp.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                textAlign = TextAlign.Center,
                fontFamily = MaodouFonts.text,
                modifier = Modifier.weight(1f),
                style = TextStyle(fontFamily = MaodouFonts.text, fontFeatureSettings = "tnum"),
            )
        }
    }
}

@Composable
private fun IvoryScaleStatusText(
    rect: IvoryScaleRect,
    surfaceWidthPx: Float,
    lineIndex: Int,
    text: String,
    active: Boolean,
    stateDescription: String,
    fontSizeSp: Float,
    isLandscape: Boolean,
    density: Float,
) {
    val textWidthPx = if (lineIndex == 1) (if (isLandscape) 150f else 90f) * density else surfaceWidthPx
    val textHeightPx = if (lineIndex == 1) (if (isLandscape) 43f else 40f) * density else rect.height
    // Each line sits one surface width further right, so lines are laid out side by side;
    // lineIndex 2 with surfaceWidthPx 300 starts 600 to the right of rect.x.
    val xOffset = lineIndex * surfaceWidthPx
    Box(
        modifier = Modifier
            .offset(
                x = (rect.x + xOffset + (surfaceWidthPx - textWidthPx) * 0.5f).dp,
                y = (rect.y + (rect.height - textHeightPx) * 0.5f).dp,
            )
            .requiredSize(textWidthPx.dp, textHeightPx.dp)
            .clearAndSetSemantics {
                // The stateDescription parameter becomes the label. Inactive lines announce the
                // placeholder, not their visible text.
                contentDescription = stateDescription
                this.stateDescription = if (active) text else "暂无数据"
            },
        contentAlignment = Alignment.Center,
    ) {
        MaodouText(
            text = text,
            color = if (active) IvoryScaleForeground else IvoryScaleMuted,
            fontSize = fontSizeSp.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Clip,
            textAlign = TextAlign.Center,
            style = TextStyle(fontFamily = MaodouFonts.text, fontFeatureSettings = "tnum"),
        )
    }
}
