package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.model.VehicleRecipeResult
import com.telnovel.tesla.ui.components.AppleLoadingIndicator
import com.telnovel.tesla.ui.components.LocalPageWallpaperBackdrop
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouFrostedGlass
import com.telnovel.tesla.ui.components.maodouLiquidGlass

private val HomeWhite = Color(0xFFF3F3F3)

private val HomeVehicleEntryHeight = 40.dp

private fun SemanticsPropertyReceiver.homeChargingActionSemantics(idle: Boolean) {
    role = Role.Button
    // The idle state keeps the default description, so only running actions are announced as
    // executing.
    if (!idle) {
        stateDescription = "执行中"
    }
}

@Composable
private fun HomeVehicleEntryCapsule(
    state: HomeVehicleEntryState,
    landscape: Boolean,
    authorizationTrialDuration: String,
    showAuthorizationTrial: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val backdrop = LocalPageWallpaperBackdrop.current
    // Landscape ready state uses the same vehicle vector as the control card header instead of the
    // side view.
    val iconRes = when (state) {
        HomeVehicleEntryState.READY_TO_DRIVE ->
            if (landscape) R.drawable.vehicle_control_vehicle_vector else R.drawable.car_side
        HomeVehicleEntryState.BLUETOOTH_OFF,
        HomeVehicleEntryState.BLUETOOTH_UNAUTHORIZED -> R.drawable.icon_bluetooth
        else -> R.drawable.home_add
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        modifier = modifier
            .then(if (landscape) Modifier.width(240.dp) else Modifier)
            .height(HomeVehicleEntryHeight)
            .maodouFrostedGlass(
                backdrop = backdrop?.layer,
                backdropPosition = backdrop?.position ?: Offset.Zero,
                shape = RoundedCornerShape(20.dp)
            )
            .homeClickable(onClick = onClick)
            .padding(horizontal = 20.dp)
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            colorFilter = ColorFilter.tint(color = HomeWhite),
            modifier = if (state == HomeVehicleEntryState.READY_TO_DRIVE && !landscape) {
                // Only the portrait car-side artwork is drawn at its own wide size; every other
                // icon is a 16dp square.
                Modifier.size(35.1562.dp, 15.8301.dp)
            } else {
                Modifier.size(16.dp)
            }
        )
        MaodouText(
            text = homeVehicleEntryTitle(
                state,
                landscape,
                authorizationTrialDuration,
                showAuthorizationTrial
            ),
            modifier = if (landscape) Modifier.weight(1f, fill = false) else Modifier,
            color = Color.White.copy(alpha = 0.88f),
            fontSize = 14.sp,
            autoSize = if (landscape) TextAutoSize.StepBased(minFontSize = 10.5.sp, maxFontSize = 14.sp) else null,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun VehicleControlHomeCard(
    state: AppUiState,
    authorized: Boolean,
    membershipExpired: Boolean,
    width: Dp,
    onOpenAll: () -> Unit,
    onRefresh: () -> Unit,
    onControl: (RenderedVehicleControl) -> Unit
) {
    val vin = state.account.selectedVin
    // Only the selected vehicle's non-empty catalog is shown, and only when authorized.
    val catalog = state.vehicleControlCatalog?.takeIf {
        authorized && it.vin.equals(vin, ignoreCase = true) && it.controls.isNotEmpty()
    }
    val execution = state.vehicleControlExecutionState
    val slotIdentifiers = rememberHomeControlSlots(vin)
    val catalogByIdentifier = remember(catalog) {
        renderVehicleControlCatalog(catalog).associateBy { it.identifier }
    }
    // Rows are rebuilt only when the slots or the catalog change, and a slot with no matching
    // control is dropped.
    val controlRows = remember(slotIdentifiers, catalogByIdentifier) {
        homeControlGridRows(slotIdentifiers.mapNotNull { catalogByIdentifier[it] })
    }
    val executing = execution is VehicleControlExecutionState.Executing
    // The first matching branch wins: membership expiry hides every execution or catalog status,
    // and lack of authorization hides the rest.
    val status = when {
        membershipExpired -> "会员已过期"
        !authorized -> "授权后可用"
        // Only waking gets its own running text; other executing actions fall through to the
        // catalog loading and error checks.
        execution is VehicleControlExecutionState.Executing && execution.action == "wake_vehicle" -> "正在唤醒车辆"
        execution is VehicleControlExecutionState.Failed -> when (execution.reasonCode) {
                "vehicle_wake_unconfirmed" -> vehicleControlReason(execution.reasonCode)
                "outcome_unknown" -> "结果待确认"
                else -> "执行失败"
            }
        // Only a successful wake shows its message; other successes fall through to the later
        // branches.
        execution is VehicleControlExecutionState.Succeeded && execution.action == "wake_vehicle" -> execution.message
        execution is VehicleControlExecutionState.RecipeFinished -> when (execution.result.outcome) {
            VehicleRecipeResult.Outcome.SUCCEEDED -> "指令已执行"
            VehicleRecipeResult.Outcome.PARTIAL -> "部分完成"
            VehicleRecipeResult.Outcome.FAILED -> "执行失败"
            VehicleRecipeResult.Outcome.UNKNOWN -> "结果待确认"
        }
        state.vehicleControlCatalogLoading -> "正在刷新状态"
        state.vehicleControlCatalogError != null -> "点击重试"
        else -> null
    }
    HomeGlassCard(width = width, onClick = null) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.weight(1f).maodouLiquidGlass(shape = CircleShape, pressed = false).homeClickable(onClick = onOpenAll).vehicleControlSemantics("打开控车"),
                horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally)
            ) {
                Image(
                    painterResource(R.drawable.vehicle_control_vehicle_vector),
                    null,
                    Modifier.size(16.dp),
                    colorFilter = ColorFilter.tint(HomeWhite)
                )
                MaodouText("控车", color = HomeWhite, fontSize = 15.sp, fontWeight = FontWeight.Black)
            }
            status?.let {
                Spacer(Modifier.width(8.dp))
                MaodouText(
                    it,
                    modifier = Modifier.weight(1f),
                    color = if (membershipExpired || !authorized) Color.White.copy(0.62f) else HomeWhite,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = 10.sp,
                        maxFontSize = 14.sp,
                        stepSize = 1.sp
                    ),
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.maodouLiquidGlass(shape = CircleShape, pressed = false, interactive = true.takeIf { authorized && !state.busy }).homeClickable(enabled = authorized && !state.busy, onClick = onRefresh).vehicleControlSemantics("刷新车辆状态", enabled = authorized && !state.busy).size(34.dp)
            ) {
                // The spinner replaces the refresh icon while the catalog loads.
                if (state.vehicleControlCatalogLoading) AppleLoadingIndicator(false, 18, 2)
                else Image(
                    painter = painterResource(R.drawable.home_refresh_angle),
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    colorFilter = ColorFilter.tint(HomeWhite)
                )
            }
        }
        // The header row is always shown, but the control grid only with an authorization and an
        // unexpired membership.
        if (authorized && !membershipExpired) {
            Spacer(Modifier.height(10.dp))
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                controlRows.forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy((-4).dp),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Any running command disables every button, and so does a control with an
                        // unavailable reason.
                        row.forEach { control ->
                            HomeVehicleControlQuickButton(
                                control,
                                executing || control.unavailableReason != null,
                                Modifier.weight(1f)
                            ) { onControl(control) }
                        }
                    }
                }
            }
        }
    }
}
