package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.theme.MaodouFonts

private val IvoryScaleForeground = Color(0xFF090A08)
private val IvoryScaleMuted = Color(0xFF8D8C85)

@Composable
private fun IvoryScaleNavigationHud(
    layout: IvoryScaleLayout,
    navigation: IvoryScaleNavigation,
    density: Density,
) {
    if (!navigation.visible) return
    val rect = layout.navigation
    // Maneuver glyph, then stacked distance and road text.
    Row(
        modifier = Modifier
            .offset(rect.x.dp, rect.y.dp)
            .requiredSize(rect.width.dp, rect.height.dp)
            .clearAndSetSemantics {
                // This replaces the children's semantics, so the row is read as one description
                // and the glyph carries none.
                contentDescription = navigationAccessibilityText(navigation)
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (navigation.artwork.kind) {
            IvoryScaleArtworkKind.PROJECT_ASSET -> {
                // The shared maneuver artwork wins; the resource is only a fallback, and
                // checkNotNull throws if both are absent.
                val painter = rememberNavigationManeuverPainter(navigation.artwork.sharedArtwork)
                    ?: painterResource(checkNotNull(navigation.artwork.resource))
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier.requiredSize(layout.maneuverSize.dp),
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(IvoryScaleForeground),
                )
            }
            // A blank square of the same size keeps the text column in the same place when there
            // is no glyph.
            IvoryScaleArtworkKind.NONE -> Spacer(Modifier.requiredSize(layout.maneuverSize.dp))
        }
        Spacer(Modifier.requiredSize(layout.navigationSpacing.dp, 1f.dp))
        // weight(1f) gives the text all the row width left after the glyph and spacer.
        Box(
            modifier = Modifier
                .weight(1f)
                .requiredHeight(rect.height.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                IvoryScaleNavigationText(
                    text = navigation.distanceText.orEmpty(),
                    color = IvoryScaleForeground,
                    fontSize = (layout.navigationDistanceFontSize / density.fontScale).sp,
                    size = TextAutoSize.StepBased(
                        minFontSize = (layout.navigationDistanceFontSize * 0.65f / density.fontScale).sp,
                        maxFontSize = (layout.navigationDistanceFontSize / density.fontScale).sp,
                        stepSize = 0.5.sp,
                    ),
                    style = TextStyle(
                        fontFamily = MaodouFonts.text,
                        fontFeatureSettings = "tnum",
                    ),
                )
                // The road line is dropped when null, while the distance line always renders, even
                // if empty.
                navigation.roadText?.let { road ->
                    IvoryScaleNavigationText(
                        text = road,
                        color = IvoryScaleMuted,
                        fontSize = (layout.navigationRoadFontSize / density.fontScale).sp,
                        size = TextAutoSize.StepBased(
                            minFontSize = (layout.navigationRoadFontSize * 0.65f / density.fontScale).sp,
                            maxFontSize = (layout.navigationRoadFontSize / density.fontScale).sp,
                            stepSize = 0.25.sp,
                        ),
                    )
                }
            }
        }
    }
}
