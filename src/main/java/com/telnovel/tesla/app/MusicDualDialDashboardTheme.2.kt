package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Lays out the speed gauge, the now-playing or navigation icon, the power/navigation gauge and the
 * lane overlay inside the available constraints.
 */
@Composable
internal fun BoxWithConstraintsScope.MusicDualDialDashboardThemeContent(
    previewLayout: Boolean,
    previewAppearanceEnabled: Boolean,
    smartDashDrawLaneFrame: ((Float, Float, Float) -> Unit)?,
    speedValue: Float,
    presentation: MusicDualDialDashboardPresentation,
    speedSecondaryValue: State<Float>,
    mediaArtworkBitmap: ImageBitmap?,
    navigationIconBitmap: ImageBitmap?,
    navigationBarRemainingPercent: Double?,
    navigationBarRemainingAvailable: Boolean,
    powerValue: State<Float>,
) {
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val safeDrawing = WindowInsets.safeDrawing
    // Preview layout ignores the system insets, so it looks the same on any device. Insets become
    // plain dp floats to match maxWidth.value and maxHeight.value.
    val safeLeft = if (previewLayout) 0f else with(density) { safeDrawing.getLeft(this, layoutDirection).toDp().value }
    val safeTop = if (previewLayout) 0f else with(density) { safeDrawing.getTop(this).toDp().value }
    val safeRight = if (previewLayout) 0f else with(density) { safeDrawing.getRight(this, layoutDirection).toDp().value }
    val safeBottom = if (previewLayout) 0f else with(density) { safeDrawing.getBottom(this).toDp().value }
    // The lane area is reserved when preview appearance is on or a lane drawing callback exists.
    val laneVisible = previewAppearanceEnabled || smartDashDrawLaneFrame != null
    // Keyed only on size, insets, preview mode and lane visibility, so changing speed or power
    // values do not recompute the layout.
    val layout = remember(
        maxWidth,
        maxHeight,
        safeLeft,
        safeTop,
        safeRight,
        safeBottom,
        previewLayout,
        laneVisible,
    ) {
        musicDualDialLayout(
            width = maxWidth.value,
            height = maxHeight.value,
            safeLeft = safeLeft,
            safeTop = safeTop,
            safeRight = safeRight,
            safeBottom = safeBottom,
            previewAppearanceEnabled = previewLayout,
            laneVisible = laneVisible,
        )
    }

    // Shading over the right part of the screen, fading from transparent to half black.
    Box(
        modifier = Modifier
            .offset(x = maxWidth * 537f / 812f)
            .size(width = maxWidth * 275f / 812f, height = maxHeight)
            .background(
                Brush.horizontalGradient(
                    listOf(Color.Transparent, Color.Black.copy(alpha = 0.5f)),
                ),
            ),
    )

    // Both gauges are 300 dp times layout.scale and the center column is 164 dp times scale. Speed
    // text is clamped at 0, so negative speeds show "0".
    MusicDualDialLayoutContent(
        layout = layout,
        contentTopDp = safeTop,
        leftContent = {
            MusicDualDialGauge(
                kind = MusicDualDialGaugeKind.SPEED,
                valueText = speedValue.coerceAtLeast(0f).roundToInt().toString(),
                valueVisible = presentation.speedAvailable,
                unitText = presentation.speedUnitText,
                displayValue = speedSecondaryValue.value,
                adaptiveValueSize = false,
                arcSupplementaryText = presentation.speedSupplementaryText,
                arcSupplementaryProgress = presentation.speedSupplementaryProgress,
                arcSupplementaryPercent = null,
                arcSupplementaryColor = Color.White,
                arcSupplementaryUsesDrivingColorLogic = true,
                supplementaryIcon = presentation.speedSupplementarySymbol.resource,
                navigation = null,
                modifier = Modifier.size(Dp(layout.scale * 300f)),
            )
        },
        centerContent = {
            Box(
                modifier = Modifier.width(Dp(164f * layout.scale)),
            ) {
                MusicDualDialNowPlaying(
                    title = presentation.mediaTitle,
                    artist = presentation.mediaArtist,
                    scale = layout.scale,
                    previewAppearanceEnabled = previewAppearanceEnabled,
                    artworkBitmap = mediaArtworkBitmap,
                    modifier = Modifier
                        .width(Dp(164f * layout.scale))
                        .alpha(if (navigationIconBitmap == null) 1f else 0f)
                        .then(
                            if (navigationIconBitmap == null) {
                                Modifier
                            } else {
                                // While a navigation icon is shown, the now-playing block stays
                                // laid out at alpha 0 so the Box keeps its size, and its semantics
                                // are cleared so screen readers do not announce hidden text.
                                Modifier.clearAndSetSemantics { }
                            },
                        ),
                )
                // The icon is drawn over the invisible now-playing block and takes the same bounds
                // through matchParentSize.
                navigationIconBitmap?.let { icon ->
                    NavigationJunctionArtwork(
                        bitmap = icon,
                        size = Dp(12f * layout.scale),
                        modifier = Modifier.matchParentSize(),
                    )
                }
            }
        },
        rightContent = {
            MusicDualDialGauge(
                kind = MusicDualDialGaugeKind.POWER_NAVIGATION,
                valueText = navigationBarRemainingPercent?.let {
                    // The sign is dropped before rounding, so -12.6 shows as "13". The "0"
                    // fallback is never seen because a null value also hides the text.
                    round(kotlin.math.abs(it)).toInt().toString()
                } ?: "0",
                valueVisible = navigationBarRemainingPercent != null,
                unitText = "kW",
                displayValue = powerValue.value,
                adaptiveValueSize = navigationBarRemainingAvailable,
                arcSupplementaryText = presentation.batteryPercent?.let { "${round(it).toInt()}%" }.orEmpty(),
                arcSupplementaryProgress = presentation.batteryPercent?.let { presentation.batteryProgress },
                arcSupplementaryPercent = presentation.batteryPercent,
                arcSupplementaryColor = presentation.batteryColor,
                arcSupplementaryUsesDrivingColorLogic = presentation.batteryPercent != null,
                supplementaryIcon = null,
                navigation = presentation.navigation,
                modifier = Modifier.size(Dp(layout.scale * 300f)),
                vehicle = presentation.vehicle,
            )
        },
        laneContent = {
            MusicDualDialLaneOverlay(
                smartDashDrawLaneFrame = smartDashDrawLaneFrame,
                previewAppearanceEnabled = previewAppearanceEnabled,
                layout = layout,
            )
        },
        modifier = Modifier.fillMaxSize(),
    )
}
