package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.LocalPageWallpaperBackdrop
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouFrostedGlass
import com.telnovel.tesla.vehiclelab.LabChargingState

private val HomeWhite = Color(0xFFF3F3F3)
private val HomeVehicleEntryHeight = 40.dp

private fun homeShortcutCapsuleVehicleSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "车辆外观"
    semantics.role = Role.Button
}

private fun homeShortcutCapsuleNavigationSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "导航"
    semantics.role = Role.Button
}

private fun DrawScope.homeShortcutCapsuleNavigationCanvas() {
    drawHomeNavigationIcon(color = HomeWhite)
}

private fun DrawScope.drawHomeNavigationIcon(color: Color) {
    // Path points are on a 24-unit grid scaled by the width alone, so the icon assumes a square
    // draw area. At 48 px wide the scale is 2, the point (21.5, 3.0) lands at (43, 6) and the
    // stroke is 3.2 px.
    val scale = size.width / 24f
    fun point(x: Float, y: Float) = Offset(x * scale, y * scale)
    val path = Path().apply {
        moveTo(point(2.5f, 11.2f).x, point(2.5f, 11.2f).y)
        lineTo(point(21.5f, 3.0f).x, point(21.5f, 3.0f).y)
        lineTo(point(15.4f, 21.0f).x, point(15.4f, 21.0f).y)
        lineTo(point(11.8f, 14.1f).x, point(11.8f, 14.1f).y)
        lineTo(point(2.5f, 11.2f).x, point(2.5f, 11.2f).y)
        close()
        // A second, open subpath draws the inner fold from the arrow's notch to its tip, separate
        // from the closed outline.
        moveTo(point(11.8f, 14.1f).x, point(11.8f, 14.1f).y)
        lineTo(point(21.5f, 3.0f).x, point(21.5f, 3.0f).y)
    }
    drawPath(
        path = path,
        color = color,
        style = Stroke(
            width = 1.6f * scale,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ),
    )
}

/** 主页充电操作按钮 */
@Composable
private fun HomeChargingActionButtons(
    chargingState: LabChargingState,
    commandBusy: Boolean,
    modifier: Modifier = Modifier,
    onChargingAction: (HomeChargingAction) -> Unit,
    onUnlockChargePort: () -> Unit,
) {
    // Only CHARGING offers Stop. Any state outside the three listed gets no toggle button, and the
    // row shows just the unlock button.
    val control = when (chargingState) {
        LabChargingState.STARTING,
        LabChargingState.STOPPED -> "开始充电" to HomeChargingAction.Start

        LabChargingState.CHARGING -> "停止充电" to HomeChargingAction.Stop
        else -> null
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (control != null) {
            val (title, action) = control
            // The click lambda is remembered per action and callback, so recomposition with the
            // same pair keeps the same instance.
            HomeChargingActionButton(
                title = title,
                iconResource = R.drawable.vehicle_control_charging_vector,
                enabled = !commandBusy,
                onClick = remember(action, onChargingAction) { { onChargingAction(action) } },
            )
        }
        // The unlock button is always shown and, like the toggle, is disabled while a command is
        // busy.
        HomeChargingActionButton(
            title = "解锁充电口",
            iconResource = R.drawable.vehicle_control_charge_port_closed_vector,
            enabled = !commandBusy,
            onClick = onUnlockChargePort,
        )
    }
}

/** 主页充电操作按钮 */
@Composable
private fun HomeChargingActionButton(
    title: String,
    iconResource: Int,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val backdrop = LocalPageWallpaperBackdrop.current
    // A single faded colour tints both the icon and the label, so disabled buttons dim as a whole.
    val foregroundColor = HomeWhite.copy(alpha = if (enabled) 1f else 0.55f)
    // Without a wallpaper backdrop, the frosted glass gets a null layer and a zero offset.
    Row(
        modifier = Modifier
            .height(HomeVehicleEntryHeight)
            .maodouFrostedGlass(
                backdrop?.layer,
                backdrop?.position ?: Offset.Zero,
                shape = RoundedCornerShape(20.dp),
            )
            .homeClickable(enabled = enabled, onClick = onClick)
            .semantics(mergeDescendants = true) {
                // Descendants are merged, so the label text is the button's spoken name and
                // disabled state is announced.
                role = Role.Button
                if (!enabled) disabled()
            }
            .padding(horizontal = 16.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the label already names the action.
        Image(
            painter = painterResource(iconResource),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            colorFilter = ColorFilter.tint(foregroundColor),
        )
        MaodouText(title, color = foregroundColor, fontSize = 14.sp, maxLines = 1)
    }
}
