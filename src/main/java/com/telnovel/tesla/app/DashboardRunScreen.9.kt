/*
 * Lays out the navigation map card of the dashboard run screen. The card shows one of three
 * things: the live native map surface, a bitmap captured earlier, or a text placeholder on a dark
 * background. It then stacks a frame canvas, a speed-limit warning and a navigation summary on
 * top. The card's fold state comes from a composition local, and a frame state keyed on the map
 * key ties these layers together. The card's screen position is recorded on layout and later
 * handed to the summary.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

// Width and height are swapped because the image is rotated by 90 degrees.
@Composable
private fun BoxWithConstraintsScope.themeBackgroundImage(
    option: PageBackgroundOption,
    bitmap: ImageBitmap,
) {
    // requiredSize ignores incoming constraints, so the image can be laid out taller or wider than
    // the box. It is then rotated about its centre, and Crop fills that area without distortion.
    Image(
        bitmap = bitmap,
        contentDescription = option.title,
        modifier = Modifier
            .requiredSize(maxHeight, maxWidth)
            .graphicsLayer { rotationZ = 90f },
        contentScale = ContentScale.Crop,
    )
}

@Composable
private fun NavigationMapCard(
    state: DashboardRunUiState,
    mapDataSnapshot: ThemeDataSnapshot,
    mapKey: String,
    active: Boolean,
    overlaysActive: Boolean,
    scale: Float,
    contentScale: Float,
    modifier: Modifier,
    cornerRadius: Dp,
) {
    // Rebuilt on every recomposition from the snapshot, with the alpha argument passed exactly as
    // written.
    val mapInput = dashboardMapInput(
        mapDataSnapshot,
        travelFriendAlpha = -10f,
    )
    // Navigation readouts are only computed while the overlays are active.
    val navigationReadouts = if (overlaysActive) {
        dashboardNavigationReadouts(state.snapshot, state.speedUnit)
    } else {
        emptyList()
    }
    val folding = LocalDashboardMapFold.current
    // Keyed on mapKey, so switching to a new key starts with no captured frame, while the same key
    // keeps its frame across recompositions.
    val primaryMapFrame = remember(mapKey) { mutableStateOf<ImageBitmap?>(null) }
    // The captured frame is only used while the map is folding.
    val heldFrame = if (folding == DashboardMapFold.FOLDING) primaryMapFrame.value else null
    // Holds the card's top-left position on screen, as reported by onGloballyPositioned, not its
    // size. It is passed on as f2CaptureOffset.
    val mapCardSize = remember { mutableStateOf(Offset.Zero) }
    // A single layer kept across recompositions and shared by the canvas drawing and the summary's
    // capture.
    val liveMapFrameLayer = rememberGraphicsLayer()
    Box(
        modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(Color(0xFF123A42))
            .onGloballyPositioned { coordinates ->
                mapCardSize.value = coordinates.positionOnScreen()
            },
    ) {
        // The live map needs both active and a non-blank key. If either is missing, a held frame
        // during folding comes next, and the placeholder last.
        if (active && mapKey.isNotBlank()) {
            DashboardNativeThemeSurface {
                NavigationMapCardContent(
                    mapInput,
                    state,
                    folding,
                    navigationReadouts,
                    primaryMapFrame,
                    mapKey,
                )
            }
        } else if (heldFrame != null) {
            // FillBounds stretches the held frame to exactly fill the card, even if the aspect
            // ratios differ.
            Image(
                bitmap = heldFrame,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
        } else if (active || folding != DashboardMapFold.FOLDING) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(MaodouColors.darkBackground),
                contentAlignment = Alignment.Center,
            ) {
                MaodouText(
                    text = if (active) "请配置百度地图 Android AK" else "地图已暂停",
                    color = MaodouColors.mapOverlaySecondaryText,
                    fontSize = 14.sp,
                )
            }
        }
        // Declared after the map branch, so in Box order it draws over whichever content was
        // chosen.
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawNavigationMapCardFrame(primaryMapFrame, liveMapFrameLayer, this)
        }
        DashboardSpeedLimitWarning(
            snapshot = state.snapshot,
            speedUnit = state.speedUnit,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp),
            experimentEnabled = overlaysActive,
        )
        // Declared last, so it sits above the map and canvas; scale and contentScale pass straight
        // through as f2Ready and f2Fps.
        DashboardMapNavigationSummary(
            navigationReadouts = navigationReadouts,
            showSnapshotIdentity = overlaysActive,
            f2Ready = scale,
            f2Fps = contentScale,
            modifier = Modifier.align(Alignment.BottomCenter),
            // The layer is handed over only when a frame exists and the live map or the held frame is shown.
            captureLayer = if (primaryMapFrame.value != null && (active || heldFrame != null)) {
                liveMapFrameLayer
            } else {
                null
            },
            f2CaptureOffset = mapCardSize.value,
        )
    }
}
