package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.FrostedGlassSurface
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors

// This part of the screen file holds two private composables for the vehicle finder:
// a frosted navigation button and a one-line execution status text.
private val FinderSecondary = MaodouColors.mapOverlaySecondaryText

/**
 * Backdrop layer and position go straight to the glass card for its frosted effect.
 */
@Composable
private fun FinderNavigateButton(
    backdrop: GraphicsLayer,
    backdropPosition: Long,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(24.dp)

    // Clickable comes after the glass card, so the press target is the whole 56dp card; when
    // disabled, the card still draws but ignores taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .maodouGlassCard(
                shape = shape,
                surface = FrostedGlassSurface.Overlay,
                backdrop = backdrop,
                backdropPosition = backdropPosition
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Dim the icon and label while the button is disabled.
        val contentColor = MaodouColors.mapOverlayPrimaryText.copy(alpha = if (enabled) 1f else 0.55f)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The label beside the icon names the action, so the icon has no content description.
            Image(
                painter = painterResource(R.drawable.vehicle_finder_navigation_vector),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                colorFilter = ColorFilter.tint(contentColor)
            )
            MaodouText(
                text = "导航",
                color = contentColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
private fun FinderExecutionStatus(state: VehicleControlExecutionState) {
    // Nothing is shown while idle or after a recipe has finished.
    val message = when (state) {
        VehicleControlExecutionState.Idle,
        is VehicleControlExecutionState.RecipeFinished -> null

        is VehicleControlExecutionState.Executing -> "该操作正在执行，请稍候"
        is VehicleControlExecutionState.Succeeded -> state.message
        is VehicleControlExecutionState.Failed -> {
            // Only an unknown outcome shows its mapped reason; every other failure code collapses
            // into one generic retry message.
            if (state.reasonCode == "outcome_unknown") {
                vehicleControlReason(state.reasonCode)
            } else {
                "车辆控制执行失败，请稍后重试"
            }
        }
    } ?: return

    // Reached only with a non-null message; a null from any branch returns above and nothing is
    // drawn.
    MaodouText(
        text = message,
        modifier = Modifier.fillMaxWidth(),
        color = if (state is VehicleControlExecutionState.Failed && state.reasonCode != "outcome_unknown") {
            MaodouColors.danger
        } else {
            FinderSecondary
        },
        fontSize = 12.sp,
        textAlign = TextAlign.Center
    )
}
