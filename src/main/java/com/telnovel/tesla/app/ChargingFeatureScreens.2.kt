package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.ui.components.MaodouText

// Live charging page body: status notices, the current session summary and its actions.
@Composable
private fun ColumnScope.LiveChargingFeatureScreenContent(
    state: LiveChargingUiState,
    adapter: ChargingFeatureAdapter,
    event: ChargingEvent?,
    showSessionBinding: MutableState<Boolean>,
) {
    RealtimeModeNotice(
        state.realtimeMode,
        state.lastSuccessfulAt,
    )
    if (state.stale) {
        ChargingNotice("实时状态可能已过期，请以车辆实际状态为准。", warning = true)
        OutlinedButton(
            onClick = { adapter.dispatch(ChargingFeatureAction.Refresh(ChargingRetryTarget.LIVE_STATUS)) },
            modifier = Modifier.fillMaxWidth(),
        ) { MaodouText("刷新实时状态") }
    }
    // The deep-linked id is compared but never applied, so a mismatch only warns while the current
    // session stays on screen.
    if (state.requestedSessionId != null && event != null && event.eventId != state.requestedSessionId) {
        ChargingNotice("深链指定的记录与当前会话不一致，未切换车辆或替换会话。", warning = true)
    }
    when {
        // Loading and error replace the page only when there is no session to show. Once an event
        // exists, the last session stays visible and a failure appears as a notice instead.
        state.phase == ChargingContentPhase.LOADING && event == null ->
            ChargingLoading("正在读取车辆充电状态…")

        state.phase == ChargingContentPhase.ERROR && event == null ->
            ChargingError(state.errorMessage ?: "当前充电状态加载失败") {
                adapter.dispatch(ChargingFeatureAction.Retry(ChargingRetryTarget.LIVE_STATUS))
            }

        // This check must come before the event checks, because the branches below read
        // status.charging.
        state.status == null -> ChargingEmpty("尚未取得实时充电状态")

        event == null -> ChargingEmpty(
            if (state.status.charging) "充电会话正在建立" else "车辆当前未在充电"
        )

        else -> {
            state.errorMessage?.let {
                ChargingNotice("实时刷新失败：$it，已保留上次状态。", warning = true)
            }
            // Either source reporting charging counts as charging, so a lag in one of them does
            // not show the session as stopped.
            ChargingNotice(
                if (state.status.charging || event.charging) "车辆正在充电" else "本次充电已停止",
                warning = false,
            )
            LiveChargingSummary(event)
            PowerSamplesChart(state.recentSamples)
            // Blank location names get no button.
            event.locationName?.takeIf { it.isNotBlank() }?.let { location ->
                OutlinedButton(
                    onClick = {
                        adapter.dispatch(ChargingFeatureAction.ShowLocation(location))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { MaodouText("查看地点：$location", overflow = TextOverflow.Ellipsis, maxLines = 1) }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = {
                        adapter.dispatch(ChargingFeatureAction.ShowSession(event.eventId))
                    },
                    modifier = Modifier.weight(1f),
                ) { MaodouText("查看本次充电记录") }
                // Editing is blocked while a price save is in flight.
                Button(
                    onClick = { showSessionBinding.value = true },
                    enabled = state.priceSaveState != ChargingPriceSaveState.SAVING,
                    modifier = Modifier.weight(1f),
                ) { MaodouText("编辑电价") }
            }
        }
    }
}
