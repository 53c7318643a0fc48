package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.VehicleControlCatalog
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouFonts

private val HomeWhite = Color(0xFFF3F3F3)

/**
 * Header row that opens the controls, followed by a grid of quick-control cells laid out as given
 * in controlRows.
 */
@Composable
private fun ColumnScope.VehicleControlHomeCardContent(
    subtitle: String?,
    state: AppUiState,
    hasVehicle: Boolean,
    controlRows: List<List<RenderedVehicleControl?>>,
    isRefreshing: Boolean,
    vehicleControlCatalog: VehicleControlCatalog?,
    vehicleControlExecutionState: VehicleControlExecutionState,
    shouldHideUnavailable: Boolean,
    onOpenVehicleControls: () -> Unit,
    onManageVehicleControls: () -> Unit,
    onRunVehicleControl: (RenderedVehicleControl) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(22.dp)
            .homeClickable(onClick = onOpenVehicleControls)
            .semantics { role = Role.Button },
        verticalAlignment = Alignment.CenterVertically
    ) {
        MaodouText(
            text = "车辆控制",
            color = HomeWhite.copy(alpha = .5f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = MaodouFonts.text,
            maxLines = 1
        )
        // Small chevron pointing right next to the title
        Canvas(
            modifier = Modifier
                .size(16.dp)
                .offset(x = (-1).dp)
        ) {
            val centerX = size.width / 2f
            val centerY = size.height / 2f
            val path = Path().apply {
                // Open chevron 4dp wide and 8dp tall, centred in the 16dp canvas. For example, it
                // runs from (c-2dp, c-4dp) to the tip at (c+2dp, c) and back to (c-2dp, c+4dp).
                moveTo(centerX - 2.dp.toPx(), centerY - 4.dp.toPx())
                lineTo(centerX + 2.dp.toPx(), centerY)
                lineTo(centerX - 2.dp.toPx(), centerY + 4.dp.toPx())
            }
            drawPath(
                path = path,
                color = HomeWhite.copy(alpha = .5f),
                style = Stroke(
                    width = 1.6.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )
        }
        // Pushes the optional subtitle to the right edge of the header.
        Spacer(Modifier.weight(1f))
        subtitle?.let { text ->
            MaodouText(
                text = text,
                modifier = Modifier.homeClickable(onClick = {
                    if (state.account.grantedScopes.isEmpty() || !hasVehicle) {
                        onManageVehicleControls()
                    } else {
                        onOpenVehicleControls()
                    }
                }),
                color = HomeWhite.copy(alpha = .5f),
                fontSize = 11.sp
            )
        }
    }
    Spacer(Modifier.height(12.dp))
    // Takes the card height left after the header. Each row below gets an equal weighted share,
    // less the 10dp gaps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        controlRows.forEach { rowControls ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowControls.forEach { control ->
                    if (control == null) {
                        // A null slot still takes one equal-width share, so the cells after it
                        // stay in the same columns as the rows above.
                        Spacer(Modifier.weight(1f))
                    } else {
                        // Unavailable for a reason that neither waking the car, a membership
                        // nor missing scopes explain
                        val blockedWithAllScopes = !isRefreshing && hasVehicle &&
                            vehicleControlCatalog != null &&
                            !control.available &&
                            !canRecoverThroughWake(control) &&
                            !isMembershipRequired(control.unavailableReason) &&
                            state.account.grantedScopes.containsAll(control.requiredScopes)
                        // With no vehicle, every cell is shown as unavailable, whatever the
                        // catalog says.
                        val unavailable = !hasVehicle || !control.available
                        val running = isVehicleControlExecuting(control.identifier, vehicleControlExecutionState)
                        // Labels are hidden when unavailable controls are meant to be hidden, or
                        // when the control is blocked even with all scopes granted. A control that
                        // is merely unavailable still keeps its label.
                        val showLabel = !shouldHideUnavailable && !blockedWithAllScopes
                        QuickControlCell(
                            control,
                            unavailable,
                            running,
                            showLabel,
                            Modifier.weight(1f),
                            { onRunVehicleControl(control) }
                        )
                    }
                }
            }
        }
    }
}
