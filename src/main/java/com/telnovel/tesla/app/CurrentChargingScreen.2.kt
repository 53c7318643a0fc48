package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp

@Composable
fun CurrentChargingScreen(
    modifier: Modifier = Modifier,
    uiState: LiveChargingUiState,
    onAuthorize: () -> Unit,
    onRetryAccess: () -> Unit,
    onRetry: () -> Unit,
    onRefresh: () -> Unit,
    onSelectPrice: (String, Double) -> Unit,
    onLocationClick: (String) -> Unit,
    onDetailClick: (String) -> Unit,
) {
    val detailChargingEvent = uiState.currentChargingEvent
    val chargingAccessState = uiState.chargingAccessState
    val speedUnitPreference = uiState.speedUnitPreference
    val hapticFeedback = LocalHapticFeedback.current
    var showPricingConfirmation by remember { mutableStateOf(false) }

    // Plays the haptic feedback, then runs the action
    fun perform(action: () -> Unit) {
        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
        action()
    }

    Box(modifier = modifier.background(TeslaColors.Background).statusBarsPadding()) {
        val scrollState = rememberScrollState()

        // Current Charging Content
        MotionScrollSnapshot(scrollState) { headerInset ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(top = headerInset)
                    .padding(horizontal = 16.dp)
                    .padding(top = 2.dp, bottom = 34.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                CurrentChargingTransportNotice(uiState)

                if (uiState.stale) CurrentChargingNotice(
                    "实时状态可能已过期，请以车辆实际状态为准。",
                    isWarning = true
                )
                // Shown when a specific session was requested but the live event has a different
                // id. The live event is still displayed below rather than replaced.
                if (detailChargingEvent != null && uiState.requestedSessionId != null && uiState.requestedSessionId != detailChargingEvent.eventId) CurrentChargingNotice(
                    "指定的充电记录与当前会话不一致，未替换当前车辆会话。",
                    isWarning = true
                )
                // Access problems take priority over every other state, so loading, errors and
                // session data are all hidden until access is restored.
                if (chargingAccessState != CurrentChargingAccessState.AVAILABLE) {
                    val accessPresentation = currentChargingAccessPresentation(chargingAccessState)
                    // The access state is a key because it picks between authorizing and retrying.
                    // Without it, the remembered lambda could keep calling the wrong handler.
                    val onPrimaryAction = remember(hapticFeedback, chargingAccessState, onAuthorize, onRetryAccess) {
                        {
                            perform(if (chargingAccessState == CurrentChargingAccessState.AUTHORIZATION_REQUIRED) onAuthorize else onRetryAccess)
                        }
                    }
                    CurrentChargingUnavailable(
                        title = accessPresentation.title,
                        detail = accessPresentation.detail,
                        actionTitle = accessPresentation.actionTitle,
                        onAction = onPrimaryAction,
                    )
                } else if (uiState.phase == ChargingContentPhase.LOADING && detailChargingEvent == null) {
                    CurrentChargingLoading()
                } else if (uiState.phase == ChargingContentPhase.ERROR && detailChargingEvent == null) {
                    CurrentChargingUnavailable(
                        "当前充电状态加载失败",
                        uiState.errorMessage ?: "无法从车辆服务取得实时状态。",
                        "重试",
                        onRetry
                    )
                } else if (uiState.status == null) {
                    // The PAUSED realtime mode gets the "data unavailable" wording instead of the
                    // "not yet received" wording.
                    val isDemoMode = uiState.realtimeMode == ChargingRealtimeMode.PAUSED
                    CurrentChargingUnavailable(
                        title = if (isDemoMode) "实时充电数据不可用" else "尚未取得实时充电状态",
                        detail = if (isDemoMode) "当前页面没有收到车辆实时充电数据桥，未使用演示数据代替。" else "车辆服务尚未返回当前状态。",
                        actionTitle = "刷新",
                        onAction = onRefresh,
                    )
                } else if (detailChargingEvent == null) {
                    CurrentChargingUnavailable(
                        title = if (uiState.status.charging) "充电会话正在建立" else "车辆当前未在充电",
                        detail = if (uiState.status.charging) "车辆已报告充电状态，但服务端尚未提供可展示的会话。" else "开始充电后，这里会显示本次充电的真实数据。",
                        actionTitle = "刷新",
                        onAction = onRefresh,
                    )
                } else {
                    // A refresh error while an event is on screen is reported here, and the last
                    // successful data stays visible.
                    if (uiState.errorMessage != null) CurrentChargingNotice(
                        "实时刷新失败：${uiState.errorMessage}。已保留上次成功数据。",
                        isWarning = true
                    )
                    val currentChargingEvent = detailChargingEvent
                    CurrentChargingHero(event = currentChargingEvent)
                    CurrentChargingBatteryProgress(event = currentChargingEvent)
                    CurrentChargingMetrics(
                        event = currentChargingEvent,
                        samples = uiState.recentSamples,
                        speedPreference = speedUnitPreference,
                    )
                    CurrentChargingPowerChart(uiState.recentSamples)
                    val isPricingSaving = uiState.priceSaveState == ChargingPriceSaveState.SAVING
                    // Only the haptic handle is a key; the confirmation flag is a remembered
                    // state, so the same setter stays valid across recompositions.
                    val onOpenPricing = remember(hapticFeedback) {
                        {
                            perform {
                                showPricingConfirmation = true
                            }
                        }
                    }
                    CurrentChargingPricing(
                        event = currentChargingEvent,
                        saving = isPricingSaving,
                        onPricingClick = onOpenPricing,
                    )
                    val onLocationSelect: (String) -> Unit = remember(hapticFeedback, onLocationClick) {
                        { locationName: String ->
                            perform {
                                onLocationClick(locationName)
                            }
                        }
                    }
                    CurrentChargingLocation(
                        locationName = currentChargingEvent.locationName,
                        onLocationClick = onLocationSelect,
                    )
                    // The detail action is disabled for a blank event id, so the detail callback
                    // never receives an empty id from this button.
                    val detailEnabled = currentChargingEvent.eventId.isNotBlank()
                    // The event is a key so the remembered lambda reads the id of the event
                    // currently shown, not an earlier one.
                    val onOpenDetail = remember(hapticFeedback, onDetailClick, currentChargingEvent) {
                        {
                            perform {
                                onDetailClick(currentChargingEvent.eventId)
                            }
                        }
                    }
                    CurrentChargingTextAction(
                        "查看完整充电详情",
                        detailEnabled,
                        onOpenDetail,
                    )
                }
            }
        }

        // The sheet sits outside the scrolling column so it overlays the whole screen.
        val pricingEvent = detailChargingEvent
        // The sheet requires an event. If the event disappears, the flag stays set and the sheet
        // shows again once an event returns.
        if (showPricingConfirmation && pricingEvent != null) {
            val onDismiss = remember {
                {
                    showPricingConfirmation = false
                }
            }
            ChargingPriceConfirmationSheet(
                event = pricingEvent,
                onDismiss = onDismiss,
                onSelectPrice = { price: Double ->
                    onSelectPrice(
                        pricingEvent.eventId,
                        price
                    )
                }
            )
        }
    }
}
