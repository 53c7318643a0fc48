/*
 * Renders the contents of the dashboard's navigation overlays: a maneuver or prompt row, a lane
 * guidance strip and a music card. The info box row shows maneuver artwork when a maneuver
 * snapshot exists. Otherwise it shows an arrow icon drawn on a canvas, and both are sized from the
 * enclosing box's height. Its text column falls back to the prompt's title and subtitle when the
 * maneuver yields no distance text or a blank instruction. The lane and music functions only
 * forward their arguments, and all sizes are multiplied by scale factors the caller supplies.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.LaneGuidanceSnapshot
import com.telnovel.tesla.model.ManeuverSnapshot
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

@Composable
fun navigationInfoBoxContent(
    maneuver: ManeuverSnapshot?,
    speedSnapshot: ThemeDataSnapshot,
    navigationActive: Boolean,
    trafficInfoSilenced: Boolean,
    prompt: DashboardNavigationPrompt,
    iconScale: Float,
    maneuverScale: Float,
    promptScale: Float,
    uiState: DashboardRunUiState,
    boxScope: BoxWithConstraintsScope,
) {
    // Reserves 36dp of the box height for other space and clamps the result so a box shorter than
    // 36dp gives zero instead of a negative size. For example, a 100dp box gives 64dp artwork.
    val artworkSize = (boxScope.maxHeight - 36.dp).coerceAtLeast(0.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (maneuver != null) {
            // Traffic monitoring is requested only while navigation is active and traffic info is
            // not silenced.
            NavigationManeuverArtwork(
                snapshot = maneuver,
                modifier = Modifier.size(artworkSize),
                currentSpeed = speedSnapshot.speedKilometersPerHour,
                trafficMonitoringEnabled = navigationActive && !trafficInfoSilenced,
            )
        } else {
            // The icon is 48dp times iconScale but never larger than the artwork slot, so a scale
            // of 2 in a 64dp slot gives 64dp rather than 96dp.
            NavigationPromptIcon(
                modifier = Modifier.size(minOf(48.dp * iconScale, artworkSize)),
            )
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // With a maneuver, this line shows the formatted remaining distance. If the formatter
            // returns null, it shows the prompt title instead, still at the larger maneuver font
            // size, because the size depends only on whether a maneuver exists.
            val primaryText = if (maneuver == null) {
                prompt.title
            } else {
                navigationManeuverDistanceText(maneuver.remainingMeters, uiState.speedUnit)
                    ?: prompt.title
            }
            MaodouText(
                text = primaryText,
                color = MaodouColors.mapOverlayPrimaryText,
                fontSize = (if (maneuver == null) 17f * promptScale else 36f * maneuverScale).sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaodouFonts.numericStyle,
            )
            // The instruction is used only when it is non-blank, otherwise the prompt subtitle.
            // The size and weight still follow whether a maneuver exists, not which text was
            // chosen.
            MaodouText(
                text = maneuver?.instruction?.takeIf { it.isNotBlank() } ?: prompt.subtitle,
                color = MaodouColors.mapOverlaySecondaryText,
                fontSize = (if (maneuver == null) 14f * promptScale else 19f * maneuverScale).sp,
                fontWeight = if (maneuver == null) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun navigationLaneGuidanceContent(
    snapshot: LaneGuidanceSnapshot,
    scale: Float,
) {
    // Lane width and height are fixed at 58 each, and the caller's scale is passed alongside them.
    NavigationLaneGuidanceArtwork(
        snapshot = snapshot,
        scale = scale,
        laneWidth = 58f,
        laneHeight = 58f,
    )
}

@Composable
fun navigationMusicCardContent(
    snapshot: ThemeDataSnapshot,
    coverImage: ImageBitmap?,
    coverWidth: Float,
    coverHeight: Float,
) {
    // Forwards all arguments unchanged to the shared dashboard music card.
    DashboardMusicCardContent(
        snapshot = snapshot,
        coverImage = coverImage,
        coverWidth = coverWidth,
        coverHeight = coverHeight,
    )
}

@Composable
private fun NavigationPromptIcon(
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        // Arrow outline laid out on a 48-unit grid, scaled to the canvas.
        val scale = size.minDimension / 48f
        val path = Path().apply {
            // The closed subpath outlines the arrow. The second subpath adds a line from the notch
            // at (21, 27) to the tip at (43, 5).
            moveTo(4f * scale, 21f * scale)
            lineTo(43f * scale, 5f * scale)
            lineTo(28f * scale, 44f * scale)
            lineTo(21f * scale, 27f * scale)
            close()
            moveTo(21f * scale, 27f * scale)
            lineTo(43f * scale, 5f * scale)
        }
        // Stroke width uses the same scale, so the line stays 2.5 grid units thick at any canvas
        // size.
        drawPath(
            path = path,
            color = MaodouColors.mapOverlayPrimaryText,
            style = Stroke(
                width = 2.5f * scale,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )
    }
}
