/*
 * Renders the navigation side of the run dashboard. It first decides which maneuver, junction
 * artwork and lane guidance may appear, then feeds those decisions into an animated stack of cards
 * sized from the available height. The same visibility flags control both which frames the stack
 * lays out and what each slot draws. A remembered diagnostics recorder logs junction-image state
 * after each composition, but only for live data. Scale factors are divided by the device font
 * scale before they reach the stack content.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.PresentationSource
import kotlin.collections.mapOf

@Composable
private fun NavigationInfoColumn(
    state: DashboardRunUiState,
    onAddressSearch: () -> Unit,
    scale: Float,
    contentScale: Float,
    active: Boolean,
    overlayControlsVisible: Boolean,
    modifier: Modifier,
    cornerRadius: Dp
) {
    val haptic = LocalHapticFeedback.current
    val snapshot = state.snapshot
    val prompt = dashboardNavigationPrompt(snapshot)
    val rawManeuver = snapshot.mapManeuver
    // A maneuver survives only with artwork, a finite non-negative remaining distance and a prompt
    // that is not waiting for fresh GPS; a NaN or negative distance gives null.
    val maneuver = if (rawManeuver != null &&
        !prompt.waitingForFreshGps &&
        (snapshot.navigationActive || snapshot.mapManeuver != null) &&
        rawManeuver.artwork != null &&
        rawManeuver.remainingMeters.isFinite() &&
        rawManeuver.remainingMeters >= 0
    ) {
        rawManeuver
    } else {
        null
    }
    val screenInfo = state.screenInfo
    val navigationCardVisible = navigationDashboardCardVisible(
        snapshot = snapshot,
        navigationCardEnabled = screenInfo.navigationCard
    )
    val artworkVisible = navigationDashboardArtworkVisible(
        snapshot = snapshot,
        active = active,
        overlayControlsVisible = overlayControlsVisible
    )
    // remember keeps one recorder across recompositions, so every SideEffect records into the same
    // instance.
    val diagnostics = remember { NavigationJunctionDiagnostics() }
    // Only live data reports junction diagnostics.
    val diagnosticsHost =
        if (snapshot.presentationSource == PresentationSource.LIVE) "navigation-dashboard" else null
    // When artwork is not visible, both sources are passed as null, so no junction image is
    // requested.
    val loadedArtwork = rememberNavigationArtwork(
        assetName = if (artworkVisible) snapshot.junctionImageAssetName else null,
        filePath = if (artworkVisible) snapshot.junctionImageFilePath else null,
        diagnosticsEnabled = true,
        diagnosticsHost = diagnosticsHost
    )
    // Drop the artwork when neither a file nor a bundled resource backs it.
    val artworkBitmap = if (artworkVisible) {
        // A blank file path still passes if the asset name resolves to a bundled guidance
        // resource.
        loadedArtwork.takeIf {
            !snapshot.junctionImageFilePath.isNullOrBlank() ||
                navigationGuidanceResource(
                    assetName = snapshot.junctionImageAssetName
                ) != null
        }
    } else {
        null
    }
    // Lane guidance also needs visible artwork, the navigation card setting and guidance that
    // passes the availability check. A null result removes the maneuver strip frame.
    val laneGuidance = snapshot.laneGuidance.takeIf {
        it != null &&
            artworkVisible &&
            screenInfo.navigationCard &&
            navigationLaneGuidanceAvailable(guidance = it)
    }
    // SideEffect runs after every successful composition. A null host, meaning non-live data,
    // returns early, so nothing is recorded.
    SideEffect {
        val host = diagnosticsHost ?: return@SideEffect
        diagnostics.record(
            category = "junction_ui",
            attributes = mapOf(
                "host" to host,
                "source_present" to !snapshot.junctionImageFilePath.isNullOrBlank(),
                "decoded" to (artworkBitmap != null),
                "can_present" to artworkVisible,
                "active" to active,
                "controls_visible" to overlayControlsVisible,
                "navigation_active" to snapshot.navigationActive,
                "waiting_for_gps" to snapshot.navigationWaitingForFreshGps
            )
        )
    }
    val fontScale = LocalDensity.current.fontScale
    // For example, scale 1.2 with font scale 1.5 gives 0.8, and inverseScale is about 0.667.
    val retainedScale = scale / fontScale
    val navigationLayoutScale = contentScale / fontScale
    val inverseScale = 1f / fontScale
    // BoxWithConstraints supplies maxHeight for the item-height calculation. The content is
    // clipped to the box bounds.
    BoxWithConstraints(
        modifier = modifier
            .clipToBounds()
            .padding(0.5.dp)
    ) {
        // Spacing grows with scale: 13 at 1.0 and 19.5 at 1.5.
        val navigationSlotSpacingValue = 13f * scale
        // The height depends on the container height, the spacing and which of the navigation and
        // music cards show. value strips the Dp unit so the height can travel as a Float.
        val regularItemHeightValue =
            navigationDashboardRegularItemHeight(
                containerHeight = maxHeight,
                slotSpacing = navigationSlotSpacingValue.dp,
                navigationCardVisible = navigationCardVisible,
                musicCardVisible = screenInfo.musicCard
            ).value
        // Frames mirror the content decisions: the tray appears only with decoded artwork and the
        // strip only with lane guidance. When active is false, the stack is passed visible false.
        NavigationDashboardAnimatedStack(
            frames = navigationDashboardStackFrames(
                regularItemHeight = regularItemHeightValue.dp,
                slotSpacing = navigationSlotSpacingValue.dp,
                laneGuidanceTrayVisible = artworkBitmap != null,
                navigationCardVisible = navigationCardVisible,
                maneuverStripVisible = laneGuidance != null,
                musicCardVisible = screenInfo.musicCard
            ),
            visible = active,
            modifier = Modifier.fillMaxSize()
        ) { item, itemModifier ->
            navigationInfoColumnStackContent(
                cornerRadius.value,
                artworkBitmap,
                diagnosticsHost,
                diagnostics,
                navigationCardVisible,
                prompt,
                haptic,
                onAddressSearch,
                maneuver,
                laneGuidance,
                snapshot,
                regularItemHeightValue,
                retainedScale,
                state,
                active,
                overlayControlsVisible,
                contentScale,
                inverseScale,
                navigationLayoutScale,
                scale,
                item,
                itemModifier
            )
        }
    }
}
