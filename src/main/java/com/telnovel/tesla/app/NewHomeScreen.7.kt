package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.LocalPageWallpaperBackdrop
import com.telnovel.tesla.ui.components.maodouFrostedGlass
import kotlin.math.min

private val HomeWhite = Color(0xFFF3F3F3)

private fun SemanticsPropertyReceiver.homeVehicleSummaryDescription(presentation: HomeVehicleSummaryPresentation) {
    contentDescription = presentation.energyText + if (presentation.charging) "，充电中" else ""
    // The summary is announced as a button only when tapping it can toggle the energy display.
    if (presentation.canToggleEnergy) {
        role = Role.Button
    }
}

// Draws a battery outline, its terminal cap and a fill proportional to the battery level,
// scaled to fit and centred in the available size.
private fun DrawScope.homeVehicleSummaryEnergyRing(color: Color, batteryLevel: Int?) {
    // Fits the 19.82 × 9.23077 design box by the smaller axis ratio, so the aspect ratio is kept.
    // For a 40 × 20 canvas the ratios are 2.018 and 2.167, so scale is 2.018.
    val scale = min(size.width / 19.82f, size.height / 9.23077f)
    // Splits the unused space evenly on each side, centring the fitted box on the axis that has
    // room left.
    val origin = Offset(
        x = (size.width - 19.82f * scale) / 2f,
        y = (size.height - 9.23077f * scale) / 2f
    )
    // Maps a point given in design units to canvas coordinates.
    fun center(xRatio: Float, yRatio: Float) = origin + Offset(xRatio * scale, yRatio * scale)

    drawRoundRect(
        color = color,
        topLeft = center(0.346154f, 0.346154f),
        size = Size(16.8462f * scale, 8.53846f * scale),
        cornerRadius = CornerRadius(1.5f * scale),
        style = Stroke(width = 0.692308f * scale)
    )
    drawRoundRect(
        color = color,
        topLeft = center(18.8969f, 2.76897f),
        size = Size(0.9231f * scale, 3.23077f * scale),
        cornerRadius = CornerRadius(0.46155f * scale)
    )
    // Fill width in design units. The level is clamped to 0..100 and null counts as 0. A level of
    // 50 gives 7.3846 of the 14.7692 maximum.
    val fillWidth = 14.7692f * (batteryLevel?.coerceIn(0, 100) ?: 0) / 100f
    // A level of 0 or null draws no fill at all.
    if (fillWidth > 0f) {
        drawRoundRect(
            color = color,
            topLeft = center(1.3847f, 1.38449f),
            size = Size(fillWidth * scale, 6.46154f * scale),
            cornerRadius = CornerRadius(minOf(0.708f, fillWidth / 2f) * scale)
        )
    }
}

@Composable
private fun HomeShortcutCapsule(
    onAppearanceClick: () -> Unit,
    onNavigationClick: () -> Unit,
    navigationEnabled: Boolean,
    modifier: Modifier = Modifier
) {
    val backdrop = LocalPageWallpaperBackdrop.current
    Row(
        modifier = modifier
            .size(width = 104.dp, height = 44.dp)
            .maodouFrostedGlass(
                backdrop = backdrop?.layer,
                backdropPosition = backdrop?.position ?: Offset.Zero,
                shape = RoundedCornerShape(22.dp)
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The two 52dp boxes exactly fill the 104dp capsule, splitting it into two tap targets.
        Box(
            modifier = Modifier
                .size(width = 52.dp, height = 44.dp)
                .semantics { homeShortcutCapsuleAppearanceSemantics() }
                .homeClickable(
                    onClick = onAppearanceClick
                ),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.home_palette),
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                colorFilter = ColorFilter.tint(HomeWhite)
            )
        }
        Box(
            modifier = Modifier
                .size(width = 52.dp, height = 44.dp)
                .semantics { homeShortcutCapsuleNavigationSemantics() }
                .homeClickable(
                    enabled = navigationEnabled,
                    onClick = onNavigationClick
                ),
            contentAlignment = Alignment.Center
        ) {
            Canvas(
                modifier = Modifier.size(30.dp),
                onDraw = { homeShortcutCapsuleIconDraw() }
            )
        }
    }
}
