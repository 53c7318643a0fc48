package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Themed content slot: custom content fills the box, otherwise an optional lane-guidance preview.
@Composable
private fun MusicDualDialThemeContent(
    content: @Composable (BoxScope.() -> Unit)?,
    showPreview: Boolean,
    layout: MusicDualDialLayout,
) {
    // Custom content always wins; the preview is shown only when no content is supplied.
    if (content != null) {
        Box(modifier = Modifier.fillMaxSize()) {
            content()
        }
    } else if (showPreview) {
        MusicDualDialPreviewLaneGuidance(layout.laneContentScale)
    }
}

@Composable
private fun MusicDualDialGauge(
    kind: MusicDualDialGaugeKind,
    valueText: String,
    valueAvailable: Boolean,
    unitText: String,
    ringFraction: Float,
    regenerating: Boolean,
    supplementaryText: String,
    supplementaryProgress: Float?,
    supplementaryBatteryPercent: Double?,
    supplementaryBatteryColor: Color,
    supplementaryIconReserved: Boolean,
    supplementaryIconResource: Int?,
    navigation: MusicDualDialNavigationPresentation?,
    modifier: Modifier,
    vehicle: DashboardVehiclePresentation = DashboardVehiclePresentation(),
) {
    // Clipping to a circle keeps offset children from drawing outside the round dial.
    BoxWithConstraints(
        modifier = modifier
            .clip(CircleShape)
            .semantics(mergeDescendants = false) {
                contentDescription = when (kind) {
                    MusicDualDialGaugeKind.SPEED -> if (valueAvailable) {
                        "速度 $valueText $unitText"
                    } else {
                        "速度 暂无数据"
                    }

                    // With no navigation data the power dial's description is empty rather than a
                    // placeholder.
                    MusicDualDialGaugeKind.POWER_NAVIGATION -> navigation?.accessibilityText.orEmpty()
                }
            },
    ) {
        // Layout is designed for a 260dp-wide gauge and scaled to the actual width.
        val gaugeScale = maxWidth.value / 260f
        // The canvas is composed first so the value, navigation and supplementary composables
        // render above the ring.
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawMusicDualDialGauge(
                available = valueAvailable,
                kind = kind,
                ringFraction = ringFraction,
                regenerating = regenerating,
                supplementaryProgress = supplementaryProgress,
                vehicle = vehicle,
            )
        }

        if (kind == MusicDualDialGaugeKind.SPEED) {
            MusicDualDialValue(valueText, unitText, gaugeScale, available = true)
        } else {
            // Without navigation data the power dial's centre stays blank; only the ring and
            // supplementary row are drawn.
            navigation?.let {
                MusicDualDialNavigationCenter(it, gaugeScale, vehicle)
            }
        }

        // With battery display off, the power dial shows the brand badge in the supplementary
        // slot: same 217-unit offset and 25-unit height, but 75 wide and centred instead of the
        // full 260 width. At 130dp width (scale 0.5) it sits 108.5dp down and is 12.5dp tall.
        if (kind == MusicDualDialGaugeKind.POWER_NAVIGATION && !vehicle.batteryDisplayEnabled) {
            DashboardBrandSport(
                vehicle = vehicle,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (217f * gaugeScale).dp)
                    .size(
                        width = (75f * gaugeScale).dp,
                        height = (gaugeScale * 25f).dp,
                    ),
            )
        } else {
            MusicDualDialSupplementary(
                text = supplementaryText,
                gaugeScale = gaugeScale,
                batteryPercent = supplementaryBatteryPercent,
                batteryColor = supplementaryBatteryColor,
                reserveIcon = supplementaryIconReserved,
                iconResource = supplementaryIconResource,
                powerGauge = kind == MusicDualDialGaugeKind.POWER_NAVIGATION,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(y = (gaugeScale * 217f).dp)
                    .size(
                        width = (gaugeScale * 260f).dp,
                        height = (25f * gaugeScale).dp,
                    ),
            )
        }

    }
}
