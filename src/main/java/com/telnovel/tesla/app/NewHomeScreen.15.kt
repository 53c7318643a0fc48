package com.telnovel.tesla.app

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.ui.parity.IosToastCenter
import com.telnovel.tesla.vehiclelab.LabChargingState
import java.time.Instant
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

@Composable
private fun LiveChargingHomeCard(
    state: LiveChargingUiState,
    authorized: Boolean,
    speedUnit: SpeedUnitPreference,
    width: Dp,
    onEditPrice: () -> Unit,
    onClick: () -> Unit,
    vehicleSummary: HomeVehicleSummaryPresentation = HomeVehicleSummaryPresentation(),
    executionState: VehicleControlExecutionState = VehicleControlExecutionState.Idle,
    commandPending: Boolean = false,
    onSetLimit: (Int) -> Boolean = { false },
) {
    // Unauthorized callers see no status, so session, limit, power and samples all fall back to
    // null or empty.
    val current = if (authorized) state.status else null
    val session = current?.session
    val isActuallyCharging = authorized && homeChargingHasLiveSession(state.status)
    val batteryPercent =
        vehicleSummary.batteryPercent?.toDouble()
            ?: session?.let { currentChargingStateOfCharge(it) }
    val chargeLimitPercent =
        if (authorized) vehicleSummary.chargeLimitPercent ?: session?.let { currentChargingTargetStateOfCharge(it) } else null
    val limitEditor = remember { HomeChargingLimitEditor() }
    // 上限或执行状态变化时同步编辑器；未生效时弹出提示。
    LaunchedEffect(chargeLimitPercent, executionState) {
        // Only "outcome_unknown" gets its own reason text. Every other non-null reason shows the
        // generic message.
        limitEditor.update(chargeLimitPercent, executionState)?.let { reason ->
            IosToastCenter.show(
                if (reason == "outcome_unknown") vehicleControlReason(reason) else "充电上限未更新",
            )
        }
    }
    // Editing requires a known battery percent. When the charging state is UNKNOWN, a live session
    // counts as charging.
    val canAdjustLimit =
        authorized && batteryPercent != null &&
            (vehicleSummary.charging ||
                (vehicleSummary.chargingState == LabChargingState.UNKNOWN && isActuallyCharging))
    val samples = (if (authorized) state.recentSamples else null).orEmpty()
    val vehiclePower = session?.telemetry?.latestPowerKilowatts ?: samples.lastOrNull()?.powerKilowatts

    val hasLive = isActuallyCharging
    val status =
        buildString {
            append(if (hasLive) "充电中" else "最近充电")
            // The editor's displayPercent takes precedence over the reported limit. The reported
            // value is rounded, so 79.6 shows as 80.
            val limit = limitEditor.displayPercent ?: chargeLimitPercent?.roundToInt()
            limit?.let {
                append(" · 上限$it%")
            }
        }
    // Keyed on the session's eventId, so a new session starts from a fresh timestamp instead of
    // the previous one.
    var now by remember(session?.eventId) { mutableStateOf(Instant.now()) }
    // 充电中且界面处于 STARTED 时持续刷新当前时间。
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(hasLive, session?.eventId, lifecycleOwner) {
        if (hasLive) {
            // repeatOnLifecycle cancels the loop below STARTED and restarts it on return, so the
            // clock never ticks in the background. When hasLive is false, the effect ends without
            // ticking.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    now = Instant.now()
                    delay(1_000)
                }
            }
        }
    }
    val liveStateText: String? =
        when {
            !authorized -> null
            state.phase == ChargingContentPhase.LOADING -> "更新中"
            state.stale -> "数据可能已过期"
            state.phase == ChargingContentPhase.ERROR -> "更新失败"
            session == null -> "暂无记录"
            else -> null
        }
    HomeGlassCard(
        width = width,
        onClick = onClick,
        contentPadding = PaddingValues(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 16.dp),
    ) {
        liveChargingCardContent(
            batteryPercent = batteryPercent,
            limitEditor = limitEditor,
            canAdjustLimit = canAdjustLimit,
            commandPending = commandPending,
            executionState = executionState,
            onSetLimit = onSetLimit,
            samples = samples,
            session = session,
            hasLive = hasLive,
            liveStateText = liveStateText,
            onEditPrice = onEditPrice,
            status = status,
            vehiclePower = vehiclePower,
            speedUnit = speedUnit,
            now = now,
        )
    }
}
