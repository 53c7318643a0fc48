package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.R
import com.telnovel.tesla.model.LocationAvailability
import kotlin.math.roundToInt

// Shifts the direction surface vertically only; the horizontal offset stays zero.
private fun Density.finderDirectionOffset(
    position: Float,
    diameter: Dp
): IntOffset = IntOffset(
    x = 0,
    y = (position - diameter.toPx()).roundToInt()
)

/**
 * Uses a 74 dp diameter. At density 2 that is 148 px, so a position of 300 px gives y = 152.
 */
private fun Density.finderDirectionOffset(position: Float): IntOffset = finderDirectionOffset(
    position = position,
    diameter = 74.dp
)

private fun finderPhoneLocationNeedsResolution(availability: LocationAvailability): Boolean {
    // True for exactly these two availability values; all others need no resolution.
    return availability == LocationAvailability.PERMISSION_REQUIRED ||
        availability == LocationAvailability.SERVICE_DISABLED
}

fun finderLocationNotice(state: VehicleFinderUiState): String? {
    // A notice is shown only for a stale load; every other load state yields null.
    if (state.loadState != VehicleFinderLoadState.STALE) return null
    return when {
        // An error message takes priority over any fallback reason; unrecognised reasons fall
        // through to the generic notice.
        state.errorMessage != null -> "位置更新失败 · 显示上次位置"
        state.locationFallbackReason == "vehicle_asleep" -> "车辆休眠中 · 显示上次位置"
        state.locationFallbackReason == "vehicle_unavailable" -> "车辆暂不可用 · 显示上次位置"
        else -> "显示上次车辆位置"
    }
}

@Composable
private fun FinderActionCard(
    backdrop: GraphicsLayer,
    backdropPosition: Offset,
    executionState: VehicleControlExecutionState,
    modifier: Modifier,
    onHonk: () -> Unit,
    onFlash: () -> Unit,
    onNavigate: () -> Unit
) {
    // While any command is executing, all three buttons are disabled, not only the one whose
    // action is running.
    val controlsEnabled = executionState !is VehicleControlExecutionState.Executing
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            FinderCommandButton(
                backdrop,
                backdropPosition,
                if (executionState is VehicleControlExecutionState.Executing && executionState.action == "honk_horn") {
                    "执行中…"
                } else {
                    "鸣笛"
                },
                R.drawable.vehicle_control_honk_vector,
                34,
                controlsEnabled,
                Modifier.weight(1f),
                onHonk
            )
            FinderCommandButton(
                backdrop,
                backdropPosition,
                if (executionState is VehicleControlExecutionState.Executing && executionState.action == "flash_lights") {
                    "执行中…"
                } else {
                    "闪灯"
                },
                R.drawable.vehicle_control_flash_lights_vector,
                30,
                controlsEnabled,
                Modifier.weight(1f),
                onFlash
            )
        }
        FinderNavigateButton(
            backdrop,
            backdropPosition,
            controlsEnabled,
            onNavigate
        )
        FinderExecutionStatus(executionState)
    }
}
