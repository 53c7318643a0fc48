/*
 * Renders one card of the navigation dashboard stack, choosing its content from the stack item it
 * is given: speed readout, junction artwork, tappable navigation prompt, lane guidance or media.
 * NavigationInfoItem is the entry point, and the caller passes the data for every kind of item
 * even though each branch reads only part of it. Junction artwork reports its placement to the
 * diagnostics recorder after layout. Prompt taps play a haptic tick before running the caller's
 * action. Items whose data is missing (no junction bitmap, hidden prompt, no lane guidance)
 * compose nothing at all.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.LaneGuidanceSnapshot
import com.telnovel.tesla.model.ManeuverSnapshot
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

/**
 * itemModifier and cornerRadius go on the outermost element of every branch, so the caller alone
 * decides each card's size and shape within the stack.
 */
@Composable
internal fun NavigationInfoItem(
    item: NavigationDashboardStackItem,
    itemModifier: Modifier,
    cornerRadius: Dp,
    junctionBitmap: ImageBitmap?,
    junctionHost: String?,
    junctionDiagnostics: NavigationJunctionDiagnostics,
    promptVisible: Boolean,
    prompt: DashboardNavigationPrompt,
    haptic: HapticFeedback,
    onPromptClick: () -> Unit,
    maneuver: ManeuverSnapshot?,
    laneGuidance: LaneGuidanceSnapshot?,
    snapshot: ThemeDataSnapshot,
    factor: Float,
    speedCardHeight: Dp,
    state: DashboardRunUiState,
    wrapPrompt: Boolean,
    flat: Boolean,
    progressWidth: Dp,
    promptIconSize: Dp,
    artworkSize: Dp,
    laneMaxHeight: Dp
) {
    when (item) {
        NavigationDashboardStackItem.SPEED -> {
            GlassDashboardCard(itemModifier, cornerRadius) {
                SpeedReadout(factor, snapshot, speedCardHeight, state)
            }
        }

        NavigationDashboardStackItem.JUNCTION -> {
            if (junctionBitmap != null) {
                // The onGloballyPositioned callback runs again whenever the artwork's placement
                // changes, so the same host can be recorded to diagnostics more than once.
                NavigationJunctionArtwork(
                    image = junctionBitmap,
                    cornerRadius = cornerRadius,
                    modifier = itemModifier.onGloballyPositioned { coordinates ->
                        onJunctionLayoutMeasured(junctionHost, junctionDiagnostics, coordinates)
                    },
                    showSceneText = true
                )
            }
        }

        NavigationDashboardStackItem.PROMPT -> {
            if (promptVisible) {
                // A disabled prompt gets a plain Modifier, so the card is not clickable and a tap
                // produces neither haptic feedback nor onPromptClick.
                val clickModifier = if (prompt.enabled) {
                    Modifier.clickable { onPromptPointerUp(haptic, onPromptClick) }
                } else {
                    Modifier
                }
                GlassDashboardCard(
                    itemModifier.then(clickModifier).semantics(mergeDescendants = true) {
                        // mergeDescendants makes the card one accessibility node. Without a
                        // maneuver, the node gets an explicit description, for example title "Turn
                        // left" and subtitle "200 m" give "Turn left，200 m" with a full-width
                        // comma. With a maneuver, the merged child content speaks instead.
                        if (maneuver == null) {
                            contentDescription = "${prompt.title}，${prompt.subtitle}"
                        }
                    },
                    cornerRadius
                ) {
                    PromptBox(
                        maneuver,
                        snapshot,
                        wrapPrompt,
                        flat,
                        progressWidth,
                        prompt,
                        promptIconSize,
                        artworkSize,
                        state
                    )
                }
            }
        }

        NavigationDashboardStackItem.LANE_GUIDANCE -> {
            if (laneGuidance != null) {
                GlassDashboardCard(itemModifier, cornerRadius) {
                    LaneGuidanceContent(laneGuidance, laneMaxHeight)
                }
            }
        }

        NavigationDashboardStackItem.MEDIA -> {
            // The artwork is remembered inside the MEDIA branch, so it is only kept in composition
            // while this slot shows media.
            val mediaArtworkBitmap = rememberMusicArtwork(snapshot.media)
            GlassDashboardCard(itemModifier, cornerRadius) {
                MediaContent(snapshot, mediaArtworkBitmap, progressWidth, artworkSize)
            }
        }
    }
}

@Composable
private fun SpeedReadout(
    factor: Float,
    snapshot: ThemeDataSnapshot,
    speedCardHeight: Dp,
    state: DashboardRunUiState
) {
    // requiredHeight forces exactly speedCardHeight even when the parent's constraints differ, so
    // every speed card has the same height.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .requiredHeight(speedCardHeight),
        contentAlignment = Alignment.Center
    ) {
        // When the snapshot has no speed, the value stays null and is passed to dashboardSpeedText
        // as null rather than converted.
        val speed = snapshot.speedKilometersPerHour?.let { convertSpeed(it, state.speedUnit) }
        // Auto-size shrinks the text in 1 sp steps from 100×factor down to 40×factor until it fits
        // on one line, for example 80 sp down to 32 sp at factor 0.8. The "tnum" feature gives all
        // digits equal width, so the text does not shift as the speed changes.
        MaodouText(
            text = dashboardSpeedText(speed),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp),
            color = MaodouColors.mapOverlayPrimaryText,
            autoSize = TextAutoSize.StepBased(
                minFontSize = (40f * factor).sp,
                maxFontSize = (100f * factor).sp,
                stepSize = 1.sp
            ),
            fontSize = (100f * factor).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = dashboardSpeedFont,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                fontFeatureSettings = "tnum"
            )
        )
    }
}

@Composable
private fun PromptBox(
    maneuver: ManeuverSnapshot?,
    snapshot: ThemeDataSnapshot,
    wrapPrompt: Boolean,
    flat: Boolean,
    progressWidth: Dp,
    prompt: DashboardNavigationPrompt,
    promptIconSize: Dp,
    artworkSize: Dp,
    state: DashboardRunUiState
) {
    // The box fills the whole prompt card and centres PromptBoxContent inside it.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        PromptBoxContent(
            maneuver,
            snapshot,
            wrapPrompt,
            flat,
            progressWidth,
            prompt,
            promptIconSize,
            artworkSize,
            state
        )
    }
}

// Records whether the junction artwork got a visible, attached layout area.
private fun onJunctionLayoutMeasured(
    host: String?,
    diagnostics: NavigationJunctionDiagnostics,
    coordinates: LayoutCoordinates
) {
    // Without a host, the layout is not recorded at all.
    host ?: return
    // boundsInWindow is clipped by ancestor bounds. A positive size with zero-width or zero-height
    // window bounds therefore means the artwork was laid out but clipped out of view, and that
    // difference separates has_area from unclipped_area.
    val bounds = coordinates.boundsInWindow()
    diagnostics.record(
        "junction_layout",
        mapOf(
            "host" to host,
            "attached" to coordinates.isAttached,
            "has_area" to (coordinates.size.width > 0 && coordinates.size.height > 0),
            "unclipped_area" to (bounds.width > 0f && bounds.height > 0f)
        )
    )
}

private fun onPromptPointerUp(
    haptic: HapticFeedback,
    promptPoint: () -> Unit
) {
    // Feedback is played first, then the caller's action runs, so the tick does not depend on what
    // the action does.
    haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
    promptPoint()
}
