/*
 * Renders the live charging screen for the selected vehicle, along with the pure helpers that
 * derive and format its numbers. The caller computes an access state with
 * currentChargingAccessState and passes it in with a LiveChargingUiState. CurrentChargingScreen
 * owns the haptic handle and the saved price-editor flag, and CurrentChargingContent picks one
 * body based on access, phase, status and session. The session view is built from small cards
 * whose values come from helpers that validate telemetry, fall back to recent samples and format
 * for Locale.CHINA, showing '--' or a label when a value is missing. Price edits go through a
 * dialog that validates the input, reports the session's event id with the price, and closes
 * itself only after a save it submitted reports SAVED.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.ui.theme.MaodouColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.ui.theme.MaodouFonts
import java.util.Locale
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.model.ChargingSample
import androidx.compose.foundation.Canvas
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import com.telnovel.tesla.ui.parity.IosAlertDialog
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.error
import androidx.compose.ui.text.input.KeyboardType
import com.telnovel.tesla.ui.theme.maodouNumberVisualTransformation
import androidx.compose.ui.semantics.clearAndSetSemantics
import kotlinx.coroutines.delay
import java.time.Duration
import java.time.Instant
import kotlin.math.ceil
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.max
import androidx.compose.ui.tooling.preview.Preview
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Miles per kilometre: 100 km times this factor is about 62.14 mi.
 */
private const val CurrentChargingKilometersToMiles = 0.621_371_192_2

/**
 * Shared 24 dp rounded shape for the glass cards, the metric tiles and the battery card.
 */
private val CurrentChargingCardShape = RoundedCornerShape(24.dp)

/**
 * Secondary text colour, the primary text at 58% opacity. Disabled actions and the refresh label
 * while refreshing also use it.
 */
private val CurrentChargingMuted = MaodouColors.primaryText.copy(alpha = 0.58f)

/**
 * Faint outline colour for the bordered actions; it also paints the track behind the battery bar.
 */
private val CurrentChargingBorder = MaodouColors.primaryText.copy(alpha = 0.10f)

/**
 * Colour of the horizontal grid lines in the power chart.
 */
private val CurrentChargingGrid = MaodouColors.primaryText.copy(alpha = 0.08f)

/**
 * Maps an access state to the title, explanation and button label of the unavailable placeholder.
 * CurrentChargingContent calls this only when the state is not AVAILABLE, so the blank AVAILABLE
 * texts are never rendered there.
 */
internal fun currentChargingAccessPresentation(
    state: CurrentChargingAccessState,
): CurrentChargingAccessPresentation = when (state) {
    CurrentChargingAccessState.AVAILABLE -> CurrentChargingAccessPresentation(
        title = "",
        detail = "",
        actionTitle = "",
    )
    CurrentChargingAccessState.AUTHORIZATION_REQUIRED -> CurrentChargingAccessPresentation(
        title = "需要 Tesla 授权",
        detail = "请在授权管理中连接账号、选择车辆，并授予车辆数据与充电权限。",
        actionTitle = "授权管理",
    )
    CurrentChargingAccessState.MEMBERSHIP_REQUIRED -> CurrentChargingAccessPresentation(
        title = "会员权益已到期",
        detail = "恢复会员权益后，才能继续查看实时充电数据。",
        actionTitle = "恢复会员",
    )
    CurrentChargingAccessState.MEMBERSHIP_LOADING -> CurrentChargingAccessPresentation(
        title = "正在确认会员状态",
        detail = "会员状态尚未完成校验，暂不展示车辆充电数据。",
        actionTitle = "查看会员",
    )
}

/**
 * Decides the access gate, checking membership before the account. UNKNOWN yields
 * MEMBERSHIP_LOADING. Any state other than ACTIVE or TRIAL yields MEMBERSHIP_REQUIRED, even when
 * the account is fully authorized.
 */
internal fun currentChargingAccessState(
    account: AccountSnapshot,
    membership: MembershipSnapshot,
): CurrentChargingAccessState {
    if (membership.state == MembershipState.UNKNOWN) {
        return CurrentChargingAccessState.MEMBERSHIP_LOADING
    }
    if (membership.state !in setOf(MembershipState.ACTIVE, MembershipState.TRIAL)) {
        return CurrentChargingAccessState.MEMBERSHIP_REQUIRED
    }
    // Every condition must hold for AVAILABLE. A blank subject or VIN counts as missing, just like
    // null, and both named scopes must be granted. For example, a connected account with a
    // selected VIN that lacks "vehicle_charging_cmds" gets AUTHORIZATION_REQUIRED.
    return if (
        account.status == AccountStatus.CONNECTED &&
        !account.requiresDeviceAuthorization &&
        !account.teslaSubject.isNullOrBlank() &&
        !account.selectedVin.isNullOrBlank() &&
        "vehicle_device_data" in account.grantedScopes &&
        "vehicle_charging_cmds" in account.grantedScopes
    ) CurrentChargingAccessState.AVAILABLE
    else CurrentChargingAccessState.AUTHORIZATION_REQUIRED
}

/**
 * Owns the haptic handle and the price-editor flag. It lays out the navigation bar over the
 * scrolling content, then draws the price dialog when it is open.
 */
@Composable
internal fun CurrentChargingScreen(
    state: LiveChargingUiState,
    accessState: CurrentChargingAccessState,
    speedUnit: SpeedUnitPreference,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onSaveUnitPrice: (String, Double) -> Unit,
    onOpenLocation: (String) -> Unit,
    onOpenDetails: (String) -> Unit,
    onOpenAuthorization: () -> Unit,
    onOpenMembership: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val status = state.status
    val session = status?.session
    val haptic = LocalHapticFeedback.current

    // Plays a click haptic before running the action.
    fun perform(action: () -> Unit) {
        haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
        action()
    }

    // Keyed on the session id, so a different session resets the flag to its initial value, and
    // the flag survives configuration changes. It can start open only if the state asks for it and
    // a session exists.
    val priceEditorVisible = rememberSaveable(session?.eventId) {
        mutableStateOf(state.priceEditorInitiallyVisible && session != null)
    }
    val scrollState = rememberScrollState()
    // The back and refresh wrappers are remembered against the haptic handle and the callback, so
    // the bar receives stable lambdas. Refresh shows as busy, and is disabled, while the phase is
    // LOADING.
    MaodouScrollEdgeLayout(
        modifier = modifier.fillMaxSize().navigationBarsPadding(),
        scrollState = scrollState,
        navigationBar = {
            CurrentChargingNavigationBar(
                refreshing = state.phase == ChargingContentPhase.LOADING,
                onBack = remember(haptic, onBack) { { perform(onBack) } },
                onRefresh = remember(haptic, onRefresh) { { perform(onRefresh) } },
            )
        },
        content = { contentPadding ->
            CurrentChargingContent(
                scrollState = scrollState,
                state = state,
                session = session,
                accessState = accessState,
                haptic = haptic,
                onOpenAuthorization = onOpenAuthorization,
                onOpenMembership = onOpenMembership,
                onRetry = onRetry,
                onRefresh = onRefresh,
                speedUnit = speedUnit,
                priceEditorVisible = priceEditorVisible,
                onOpenLocation = onOpenLocation,
                onOpenDetails = onOpenDetails,
                bottomSpacing = contentPadding,
            )
        },
    )
    // The dialog needs the session's event id, so it stays hidden when the session is null even if
    // the flag is still set.
    if (priceEditorVisible.value && session != null) {
        // Dismissing only clears the flag. Saving forwards the session's event id together with
        // the validated price.
        ChargingUnitPriceEditor(
            session = session,
            saveState = state.priceSaveState,
            saveError = state.priceSaveError,
            onDismiss = remember(priceEditorVisible) { { priceEditorVisible.value = false } },
            onSave = remember(session, onSaveUnitPrice) {
                { price -> onSaveUnitPrice(session.eventId, price) }
            },
        )
    }
}

/**
 * Shows exactly one main body, in priority order: access gate, first load, load failure, missing
 * status, missing session, then the full session view. The loading and error phases replace the
 * view only while no session is known. Once a session exists, its data stays visible and a failed
 * refresh appears as a notice above it.
 */
@Composable
private fun CurrentChargingContent(
    scrollState: ScrollState,
    state: LiveChargingUiState,
    session: ChargingEvent?,
    accessState: CurrentChargingAccessState,
    haptic: HapticFeedback,
    onOpenAuthorization: () -> Unit,
    onOpenMembership: () -> Unit,
    onRetry: () -> Unit,
    onRefresh: () -> Unit,
    speedUnit: SpeedUnitPreference,
    priceEditorVisible: MutableState<Boolean>,
    onOpenLocation: (String) -> Unit,
    onOpenDetails: (String) -> Unit,
    bottomSpacing: Dp,
) {
    val uiState = state
    val detailChargingEvent = session
    val chargingAccessState = accessState
    val speedUnitPreference = speedUnit
    val hapticFeedback = haptic
    val onLocationClick = onOpenLocation
    val onDetailClick = onOpenDetails

    // Plays the haptic feedback, then runs the action
    fun perform(action: () -> Unit) {
        // Uses a long-press haptic, while the navigation bar wrappers use a context click.
        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
        action()
    }

            // The padding supplied by MaodouScrollEdgeLayout is applied at the top of the column,
            // with fixed side and bottom padding added after it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(top = bottomSpacing)
                    .padding(horizontal = 16.dp)
                    .padding(top = 2.dp, bottom = 34.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The transport line sits above every branch, including the access gate.
                CurrentChargingTransportNotice(uiState)

                // A stale state adds a warning but does not hide any data.
                if (uiState.stale) CurrentChargingNotice(
                    "实时状态可能已过期，请以车辆实际状态为准。",
                    warning = true
                )
                // Warns when the caller asked for a specific session id that differs from the live
                // session; the live session is still the one shown.
                if (detailChargingEvent != null && uiState.requestedSessionId != null && uiState.requestedSessionId != detailChargingEvent.eventId) CurrentChargingNotice(
                    "指定的充电记录与当前会话不一致，未替换当前车辆会话。",
                    warning = true
                )
                if (chargingAccessState != CurrentChargingAccessState.AVAILABLE) {
                    val accessPresentation = currentChargingAccessPresentation(chargingAccessState)
                    // AUTHORIZATION_REQUIRED opens authorization. Both membership states,
                    // including MEMBERSHIP_LOADING, open membership.
                    val onPrimaryAction = remember(hapticFeedback, chargingAccessState, onOpenAuthorization, onOpenMembership) {
                        {
                            perform(
                                if (chargingAccessState == CurrentChargingAccessState.AUTHORIZATION_REQUIRED) onOpenAuthorization
                                else onOpenMembership
                            )
                        }
                    }
                    CurrentChargingUnavailable(
                        title = accessPresentation.title,
                        detail = accessPresentation.detail,
                        actionTitle = accessPresentation.actionTitle,
                        onAction = onPrimaryAction,
                    )
                } else if (uiState.phase == ChargingContentPhase.LOADING && detailChargingEvent == null) {
                    // Reached only when access is available and no session has been loaded yet.
                    CurrentChargingLoading()
                } else if (uiState.phase == ChargingContentPhase.ERROR && detailChargingEvent == null) {
                    // Uses the state's error message if present and a generic failure text
                    // otherwise. Retry is passed without the haptic wrapper.
                    CurrentChargingUnavailable(
                        "当前充电状态加载失败",
                        uiState.errorMessage ?: "无法从车辆服务取得实时状态。",
                        "重试",
                        onRetry
                    )
                } else if (uiState.status == null) {
                    // In PAUSED mode the placeholder says that no realtime data bridge was
                    // received, instead of saying the service has not replied yet.
                    val isDemoMode = uiState.realtimeMode == ChargingRealtimeMode.PAUSED
                    CurrentChargingUnavailable(
                        title = if (isDemoMode) "实时充电数据不可用" else "尚未取得实时充电状态",
                        detail = if (isDemoMode) "当前页面没有收到车辆实时充电数据桥，未使用演示数据代替。" else "车辆服务尚未返回当前状态。",
                        actionTitle = "刷新",
                        onAction = onRefresh,
                    )
                } else if (detailChargingEvent == null) {
                    // A status exists but has no session, so the wording depends on whether that
                    // status reports charging.
                    CurrentChargingUnavailable(
                        title = if (uiState.status.charging) "充电会话正在建立" else "车辆当前未在充电",
                        detail = if (uiState.status.charging) "车辆已报告充电状态，但服务端尚未提供可展示的会话。" else "开始充电后，这里会显示本次充电的真实数据。",
                        actionTitle = "刷新",
                        onAction = onRefresh,
                    )
                } else {
                    // A refresh error while a session exists keeps the last data and only adds
                    // this notice.
                    if (uiState.errorMessage != null) CurrentChargingNotice(
                        "实时刷新失败：${uiState.errorMessage}。已保留上次成功数据。",
                        warning = true
                    )
                    val currentChargingEvent = detailChargingEvent
                    CurrentChargingHero(event = currentChargingEvent)
                    CurrentChargingBatteryProgress(event = currentChargingEvent)
                    CurrentChargingMetrics(
                        event = currentChargingEvent,
                        samples = uiState.recentSamples,
                        speedUnitPreference = speedUnitPreference,
                    )
                    CurrentChargingPowerChart(uiState.recentSamples)
                    // While a save is in flight, the pricing action shows a saving label and
                    // cannot be tapped.
                    val isPricingSaving = uiState.priceSaveState == ChargingPriceSaveState.SAVING
                    // Only the haptic handle is a key; the editor flag is a remembered state, so the
                    // same setter stays valid across recompositions.
                    val onOpenPricing = remember(hapticFeedback, priceEditorVisible) {
                        {
                            perform {
                                priceEditorVisible.value = true
                            }
                        }
                    }
                    CurrentChargingPricing(
                        session = currentChargingEvent,
                        saving = isPricingSaving,
                        onEdit = onOpenPricing,
                    )
                    // A location tap vibrates first, then forwards the trimmed location name.
                    val onLocationSelect: (String) -> Unit = remember(hapticFeedback, onLocationClick) {
                        { locationName: String ->
                            perform {
                                onLocationClick(locationName)
                            }
                        }
                    }
                    CurrentChargingLocation(
                        locationName = currentChargingEvent.locationName,
                        onOpenLocation = onLocationSelect,
                    )
                    // With a blank event id the details action is muted and ignores taps.
                    val detailEnabled = currentChargingEvent.eventId.isNotBlank()
                    // Keyed on the event, so a changed event rebuilds the lambda with that event's
                    // id.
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

// Navigation bar with the back button, the centered title and a refresh control that is
// disabled while a refresh is running.
@Composable
private fun CurrentChargingNavigationBar(
    refreshing: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
    ) {
        MaodouBackButton(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 16.dp),
            onClick = onBack
        )
        MaodouText(
            text = "当前充电",
            modifier = Modifier.align(Alignment.Center),
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The refresh label has a 44 dp minimum touch target and its own spoken description, and
        // both change while refreshing.
        MaodouText(
            text = if (refreshing) "刷新中" else "刷新",
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .sizeIn(minWidth = 44.dp, minHeight = 44.dp)
                .clickable(enabled = !refreshing, onClick = onRefresh)
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .semantics {
                    contentDescription = if (refreshing) "正在刷新" else "刷新实时充电"
                },
            color = if (refreshing) CurrentChargingMuted else MaodouColors.linkText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

// Shows the realtime mode and, when known, the time of the last successful update.
@Composable
private fun CurrentChargingTransportNotice(state: LiveChargingUiState) {
    // The when covers all three realtime modes exhaustively, so adding a mode requires a label
    // here.
    val modeText = when (state.realtimeMode) {
        ChargingRealtimeMode.STREAMING -> "实时数据"
        ChargingRealtimeMode.FALLBACK_POLLING_10_SECONDS -> "每 10 秒刷新"
        ChargingRealtimeMode.PAUSED -> "实时更新已暂停"
    }
    // The time appears only after at least one successful update.
    val timeText = state.lastSuccessfulAt?.let { "上次更新 " + formatCurrentChargingTime(it) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        MaodouText(text = modeText, color = CurrentChargingMuted, fontSize = 12.sp)
        if (timeText != null) {
            MaodouText(text = timeText, color = CurrentChargingMuted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun CurrentChargingHero(event: ChargingEvent) {
    // While charging, the second text is the remaining time. Otherwise it equals the type text,
    // and the distinct call below collapses the two into one.
    val typeText = chargingTypeText(event, emptyList())
    val remainingText = if (event.charging) currentChargingRemaining(event.estimatedEndAt) else typeText
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        MaodouText(
            text = currentChargingStatus(event),
            color = MaodouColors.primaryText.copy(alpha = 0.82f),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
            // One decimal place, for example 12.345 shows as "12.3". Missing, negative or
            // non-finite energy shows "--".
            MaodouText(
                text = currentChargingEnergy(event)?.let { "%.1f".format(Locale.CHINA, it) } ?: "--",
                color = MaodouColors.primaryText,
                fontSize = 76.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = MaodouFonts.numeric,
                lineHeight = 80.sp,
                style = MaodouFonts.numericStyle,
            )
            MaodouText("kWh", modifier = Modifier.padding(start = 7.dp, bottom = 10.dp), color = CurrentChargingMuted, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // Type and remaining time, de-duplicated; the line is omitted when both are blank
        val detailText = listOfNotNull(typeText.takeIf { it.isNotBlank() }, remainingText.takeIf { it.isNotBlank() }).distinct().joinToString(" · ")
        if (detailText.isNotBlank()) {
            MaodouText(
                text = detailText,
                color = CurrentChargingMuted,
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
private fun CurrentChargingBatteryProgress(event: ChargingEvent) {
    val soc = currentChargingStateOfCharge(event)
    val target = currentChargingTargetStateOfCharge(event)
    // Draws nothing when neither the current level nor the target is known.
    if (soc == null && target == null) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .maodouGlassCard(CurrentChargingCardShape)
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .semantics {
                // Gives the card one combined spoken description. For example, a current level of
                // 63.4 and a target of 80 read as "电池电量 63%，充电目标 80%", and a missing current level
                // reads as "电池电量不可用".
                contentDescription = buildString {
                    append("电池电量")
                    append(soc?.let { " ${formatCurrentChargingWhole(it)}%" } ?: "不可用")
                    if (target != null) {
                        append("，充电目标 ${formatCurrentChargingWhole(target)}%")
                    }
                }
            },
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            MaodouText("当前电量", color = CurrentChargingMuted, fontSize = 13.sp)
            MaodouText(
                text = buildString {
                    append(soc?.let { "${formatCurrentChargingWhole(it)}%" } ?: "--")
                    if (target != null) append(" / 目标 ${formatCurrentChargingWhole(target)}%")
                },
                color = MaodouColors.primaryText,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(6.dp)
                .background(CurrentChargingBorder, RoundedCornerShape(3.dp)),
        ) {
            if (soc != null) {
                // The fill width is the level as a fraction of the track. For example, 63.4 fills
                // 0.634 of the width, and coerceIn keeps the fraction within 0..1.
                Box(
                    Modifier
                        .fillMaxWidth((soc / 100.0).toFloat().coerceIn(0f, 1f))
                        .height(6.dp)
                        .background(MaodouColors.chargingProgress, RoundedCornerShape(3.dp)),
                )
            }
        }
    }
}

// Draws the metric grid for a charging session.
@Composable
private fun CurrentChargingMetrics(
    event: ChargingEvent,
    samples: List<ChargingSample>,
    speedUnitPreference: SpeedUnitPreference,
) {
    // The supporting line needs both the start and the current level; if either is missing, it
    // reports the start level as unavailable.
    val startChargeLevel = event.telemetry.startStateOfChargePercent
    val currentChargeLevel = currentChargingStateOfCharge(event)
    val chargeLevelDetail = when {
        startChargeLevel != null && currentChargeLevel != null -> {
            "起始 ${formatCurrentChargingWhole(startChargeLevel)}% · 当前 ${formatCurrentChargingWhole(currentChargeLevel)}%"
        }
        else -> "起始电量不可用"
    }
    // Ticks every second while charging and feeds the live duration tile.
    val now = rememberCurrentChargingTime(event)
    val addedRangeKilometers = event.telemetry.addedRangeKilometers
    val addedRange = currentChargingRange(addedRangeKilometers, speedUnitPreference)
    // Each power figure prefers the event's own value and falls back to samples that carry a power
    // reading. For example, sample powers null, 7.0, 11.0 with no event values give current 11.0,
    // average 9.0 and peak 11.0. With no readings at all, each figure is null and shows "--" or an
    // unavailable label.
    val liveSamplePowerValues = samples.mapNotNull { it.powerKilowatts }
    val currentRate = event.telemetry.latestPowerKilowatts ?: liveSamplePowerValues.lastOrNull()
    val averageRate = event.averagePowerKilowatts ?: liveSamplePowerValues.takeIf { it.isNotEmpty() }?.average()
    val peakRate = event.telemetry.peakPowerKilowatts ?: liveSamplePowerValues.maxOrNull()
    val targetLevel = currentChargingTargetStateOfCharge(event)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            CurrentChargingMetric(
                title = "电池电量",
                value = currentChargeLevel?.let { "${formatCurrentChargingWhole(it)}%" } ?: "--",
                supporting = chargeLevelDetail,
                modifier = Modifier.weight(1f),
            )
            // Added range is shown in km or mi according to the speed unit preference.
            CurrentChargingMetric(
                title = "新增里程",
                value = addedRange.value,
                supporting = "本次充电",
                modifier = Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            CurrentChargingMetric(
                title = "总费用",
                value = formatCurrentChargingMoney(currentChargingCost(event)),
                supporting = currentChargingPriceSource(event.electricityPriceSource),
                modifier = Modifier.weight(1f),
            )
            // The duration uses the ticking time, and the supporting line gives the start as
            // HH:mm.
            CurrentChargingMetric(
                title = "充电时长",
                value = currentChargingDuration(event, now),
                supporting = event.startedAt?.let { "${formatCurrentChargingTime(it)} 开始" } ?: "开始时间不可用",
                modifier = Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            CurrentChargingMetric(
                title = "当前功率",
                value = currentRate?.let { "${formatCurrentChargingDecimal(it)} kW" } ?: "--",
                supporting = averageRate?.let { "平均 ${formatCurrentChargingDecimal(it)} kW" } ?: "平均功率不可用",
                modifier = Modifier.weight(1f),
            )
            // The peak charge rate is converted with the same unit preference as the range.
            CurrentChargingMetric(
                title = "峰值功率",
                value = peakRate?.let { "${formatCurrentChargingDecimal(it)} kW" } ?: "--",
                supporting = event.telemetry.peakChargeRateKilometersPerHour?.let { "峰值 ${currentChargingRate(it, speedUnitPreference).value}" } ?: "充电速率不可用",
                modifier = Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The remaining time is measured against Instant.now(), not the ticking value.
            CurrentChargingMetric(
                title = "预计剩余",
                value = currentChargingRemainingValue(event.estimatedEndAt),
                supporting = event.estimatedEndAt?.let { "预计 ${formatCurrentChargingTime(it)} 完成" } ?: "预计结束时间不可用",
                modifier = Modifier.weight(1f),
            )
            // Without a target level, both the value and the supporting text show their
            // unavailable forms.
            CurrentChargingMetric(
                title = "充电目标",
                value = targetLevel?.let { "${formatCurrentChargingWhole(it)}%" } ?: "--",
                supporting = targetLevel?.let { "车辆充电上限" } ?: "车辆未提供",
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Shows the peak power and the number of samples with a power reading, then the curve, then the
 * times of the first and last samples.
 */
@Composable
private fun CurrentChargingPowerChart(samples: List<ChargingSample>) {
    CurrentChargingCard {
        MaodouText(
            "充电功率",
            color = MaodouColors.primaryText,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        val powerValues = samples.mapNotNull { it.powerKilowatts }
        // With no power readings, a placeholder is shown and the card content returns early,
        // leaving only the title.
        if (powerValues.isEmpty()) {
            MaodouText(
                text = "暂无功率样本",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 30.dp),
                color = CurrentChargingMuted,
                textAlign = TextAlign.Center,
            )
            return@CurrentChargingCard
        }
        // The count excludes samples without power, so 10 samples with 2 missing readings report
        // 8.
        MaodouText(
            "峰值 ${formatCurrentChargingDecimal(powerValues.maxOrNull())} kW · ${powerValues.size} 个有效样本",
            color = CurrentChargingMuted,
            fontSize = 12.sp,
        )
        // The draw lambda is remembered per sample list and power list, so the canvas reuses it
        // until they change.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(138.dp)
                .padding(vertical = 8.dp),
            onDraw = remember(samples, powerValues) {
                { drawCurrentChargingPowerChart(samples, powerValues) }
            },
        )
        Row {
            // The time labels come from the first and last samples, even when those samples have
            // no power reading.
            MaodouText(
                samples.firstOrNull()?.sampledAt?.let(::formatCurrentChargingTime) ?: "--",
                Modifier.weight(1f),
                color = CurrentChargingMuted,
                fontSize = 11.sp,
            )
            MaodouText(
                samples.lastOrNull()?.sampledAt?.let(::formatCurrentChargingTime) ?: "--",
                color = CurrentChargingMuted,
                fontSize = 11.sp,
            )
        }
        // Gaps in the curve come from samples without a power reading.
        if (samples.any { it.powerKilowatts == null }) {
            MaodouText(
                "曲线断点表示服务端未提供该样本；0 kW 会作为真实值显示在基线。",
                color = CurrentChargingMuted,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * A metric tile with a title, a single-line value and a single-line supporting text; long text is
 * cut with an ellipsis instead of wrapping.
 */
@Composable
private fun CurrentChargingMetric(
    title: String,
    value: String,
    supporting: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .maodouGlassCard(shape = CurrentChargingCardShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        MaodouText(title, color = CurrentChargingMuted, fontSize = 13.sp)
        MaodouText(
            value,
            color = MaodouColors.primaryText,
            fontFamily = MaodouFonts.numeric,
            fontWeight = FontWeight.SemiBold,
            fontSize = 20.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaodouFonts.numericStyle,
        )
        MaodouText(
            supporting,
            color = CurrentChargingMuted,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A full-width glass card with 16 dp padding and 10 dp gaps between the items of its content.
 */
@Composable
private fun CurrentChargingCard(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .maodouGlassCard(
                shape = CurrentChargingCardShape,
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        content()
    }
}

/**
 * A full-width bordered action. When disabled, it both blocks clicks and mutes the text colour.
 */
@Composable
private fun CurrentChargingTextAction(title: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .border(1.dp, CurrentChargingBorder, RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = title },
        contentAlignment = Alignment.Center,
    ) {
        MaodouText(
            title,
            color = if (enabled) MaodouColors.primaryText else CurrentChargingMuted,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * A compact bordered action with at least a 44 dp touch target; its spoken description is its
 * title.
 */
@Composable
private fun CurrentChargingInlineAction(title: String, enabled: Boolean, onClick: () -> Unit) {
    MaodouText(
        title,
        modifier = Modifier
            .sizeIn(minWidth = 44.dp, minHeight = 44.dp)
            .border(1.dp, CurrentChargingBorder, RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 12.dp)
            .semantics { contentDescription = title },
        color = if (enabled) MaodouColors.primaryText else CurrentChargingMuted,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * Expects an address that is already trimmed. An empty address shows the insufficient-address text
 * and no button.
 */
@Composable
private fun CurrentChargingLocationContent(address: String, onViewLocation: (String) -> Unit) {
    MaodouText("充电地点", color = CurrentChargingMuted, fontSize = 13.sp)
    MaodouText(
        address.ifEmpty { "地址信息不足" },
        color = MaodouColors.primaryText,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
    )
    // The button passes the same address it displays back to the caller.
    if (address.isNotEmpty()) {
        CurrentChargingInlineAction("查看地点", true) { onViewLocation(address) }
    }
}

/**
 * Every call in this screen passes warning = true, which gives danger-coloured text on a 10%
 * danger tint over the glass card.
 */
@Composable
private fun CurrentChargingNotice(text: String, warning: Boolean) {
    MaodouText(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .maodouGlassCard(RoundedCornerShape(12.dp))
            .background(
                if (warning) MaodouColors.danger.copy(alpha = 0.10f) else Color.Transparent,
                RoundedCornerShape(12.dp)
            )
            .padding(13.dp),
        color = if (warning) MaodouColors.danger else CurrentChargingMuted,
        fontSize = 13.sp
    )
}

/**
 * A centred spinner with a reading message, used only before any session is known.
 */
@Composable
private fun CurrentChargingLoading() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 120.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        CircularProgressIndicator(color = MaodouColors.chargingProgress)
        MaodouText("正在读取车辆充电状态…", color = CurrentChargingMuted, fontSize = 14.sp)
    }
}

/**
 * A centred message with one action button.
 */
@Composable
private fun CurrentChargingUnavailable(
    title: String,
    detail: String,
    actionTitle: String,
    onAction: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, top = 112.dp, end = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        MaodouText(
            text = title,
            color = MaodouColors.primaryText,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        MaodouText(
            text = detail,
            color = CurrentChargingMuted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(4.dp))
        // The action here is always enabled, whatever the state.
        CurrentChargingInlineAction(actionTitle, true, onAction)
    }
}

// Unit-price editor dialog for the charging screen.
@Composable
fun ChargingUnitPriceEditor(
    session: ChargingEvent,
    saveState: ChargingPriceSaveState,
    saveError: String?,
    onDismiss: () -> Unit,
    onSave: (Double) -> Unit,
) {
    // The text and cursor are saved per event id with TextFieldValue.Saver. The cursor starts
    // after the formatted current price, so typing appends to it.
    var priceState by rememberSaveable(session.eventId, stateSaver = TextFieldValue.Saver) {
        val initialText = formatDetailPriceInput(session.electricityUnitPrice)
        mutableStateOf(
            TextFieldValue(
                text = initialText,
                selection = TextRange(initialText.length),
            ),
        )
    }
    // submitted records that this dialog sent a save; it gates both the save-error text and the
    // auto-close.
    var submitError by rememberSaveable(session.eventId) { mutableStateOf<String?>(null) }
    var submitted by rememberSaveable(session.eventId) { mutableStateOf(false) }
    val isSaving = saveState == ChargingPriceSaveState.SAVING
    val focusRequester = remember { FocusRequester() }
    // A local validation error wins; the save error is only shown after this dialog submitted.
    val message = submitError
        ?: if (submitted && saveState == ChargingPriceSaveState.ERROR) saveError ?: "保存电费失败" else null
    // A light numeric style with font padding turned off, so the digits line up with the prefix.
    val priceTextStyle = TextStyle(
        color = MaodouColors.lightBackground,
        fontSize = 17.sp,
        fontFamily = MaodouFonts.numeric,
        lineHeight = 22.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )

    // Closes the dialog once a save it submitted reports SAVED. submitted starts false whenever
    // the dialog enters composition, so a SAVED state left over from an earlier save does not
    // close a freshly opened dialog.
    androidx.compose.runtime.LaunchedEffect(saveState, submitted) {
        if (submitted && saveState == ChargingPriceSaveState.SAVED) onDismiss()
    }

    // Outside taps and the cancel button do nothing while a save is running.
    IosAlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !isSaving,
                onClick = {
                    val price = priceState.text.toDoubleOrNull()
                    if (price == null || !price.isFinite() || price <= 0.0) {
                        // Empty or non-numeric text, or a price that is not a positive finite
                        // number, is reported here without calling onSave.
                        submitError = "请输入有效的电费"
                    } else {
                        // For example, "12.5" reaches this branch, while "0", "-3", "abc" and
                        // "NaN" set the local error instead. Clearing the error lets a later save
                        // error show through message.
                        submitError = null
                        submitted = true
                        onSave(price)
                    }
                },
            ) {
                Text(
                    text = if (isSaving) "保存中" else "保存",
                    color = if (isSaving) Color.White.copy(alpha = 0.62f) else Color.White,
                    fontWeight = FontWeight.W700,
                )
            }
        },
        dismissButton = {
            TextButton(
                enabled = !isSaving,
                onClick = { if (!isSaving) onDismiss() },
            ) {
                Text(
                    text = "取消",
                    color = MaodouColors.dimText,
                    fontWeight = FontWeight.W600,
                )
            }
        },
        title = {
            Text(
                text = "修改电费",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.W700,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        text = {},
    ) {
        androidx.compose.foundation.layout.Column {
            // Typing clears the local error. The field is locked while saving, and its red outline
            // reflects only the local validation error, not a save error.
            OutlinedTextField(
                value = priceState,
                onValueChange = {
                    priceState = it
                    submitError = null
                },
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                singleLine = true,
                enabled = !isSaving,
                isError = submitError != null,
                prefix = { Text(text = "￥", color = Color.White.copy(alpha = 0.42f)) },
                textStyle = priceTextStyle,
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White.copy(alpha = 0.032f),
                    unfocusedContainerColor = Color.White.copy(alpha = 0.032f),
                    disabledContainerColor = Color.White.copy(alpha = 0.032f),
                    focusedBorderColor = Color.White.copy(alpha = 0.18f),
                    unfocusedBorderColor = Color.White.copy(alpha = 0.16f),
                    errorBorderColor = Color(0xFFFF5A5A),
                    cursorColor = Color.White,
                ),
            )
            // message shows either the local error or a save error from this dialog's submit.
            if (message != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = message,
                    color = MaodouColors.danger,
                    fontSize = 13.sp,
                )
            }
            // Requests focus once, when the dialog content enters composition.
            androidx.compose.runtime.LaunchedEffect(Unit) {
                focusRequester.requestFocus()
            }
        }
    }
}

/**
 * A price field driven by states the caller owns: typing writes the value and clears the error
 * state, and the error text is both shown and exposed to accessibility.
 */
@Composable
fun ChargingUnitPriceEditorField(
    focusRequester: FocusRequester,
    error: String?,
    readOnly: Boolean,
    unitPrice: MutableState<TextFieldValue>,
    unitPriceError: MutableState<String?>,
    numberStyle: TextStyle,
) {
    // Focus is requested once, when the field enters composition.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
    Column(Modifier, verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        // Uses a decimal keyboard and the shared number transformation; readOnly disables editing.
        BasicTextField(
            value = unitPrice.value,
            onValueChange = { value ->
                unitPrice.value = value
                unitPriceError.value = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 46.dp)
                .clip(RoundedCornerShape(50))
                .then(Modifier.background(MaodouColors.overlayBackground))
                .focusRequester(focusRequester)
                .semantics {
                    contentDescription = "电价，元/千瓦时"
                    error?.let { this.error(it) }
                },
            enabled = !readOnly,
            textStyle = numberStyle,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            visualTransformation = maodouNumberVisualTransformation,
            cursorBrush = SolidColor(MaodouColors.lightBackground),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .heightIn(min = 46.dp)
                        .then(
                            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        ),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The unit hint shows only while the text is empty and is drawn under the
                    // inner field.
                    if (unitPrice.value.text.isEmpty()) {
                        MaodouText("元/千瓦时", style = numberStyle)
                    }
                    innerTextField()
                }
            },
        )
        // The error passed in is shown below the field; unitPriceError is not read here.
        if (error != null) {
            MaodouText(error, color = MaodouColors.danger, fontSize = 12.sp)
        }
    }
}

@Composable
fun ChargingUnitPriceEditorButton(
    readOnly: Boolean,
    unitPrice: MutableState<TextFieldValue>,
    unitPriceError: MutableState<String?>,
    unitPriceEditing: MutableState<Boolean>,
    onCommit: (Double) -> Unit,
) {
    // Accepts only prices above 0 and at most 100. For example, 1.2 commits, while 0, 150 or text
    // that parseDetailPrice rejects sets the error. The abs check also rejects infinities and NaN.
    // On success the error is cleared and unitPriceEditing is set before onCommit runs.
    TextButton(
        onClick = {
            val value = parseDetailPrice(unitPrice.value.text)
            if (value != null && kotlin.math.abs(value) <= Double.MAX_VALUE && value > 0.0 && value <= 100.0) {
                unitPriceError.value = null
                unitPriceEditing.value = true
                onCommit(value)
            } else {
                unitPriceError.value = "请输入有效电价"
            }
        },
        Modifier.fillMaxSize(),
        enabled = !readOnly,
        colors = ButtonDefaults.textButtonColors(
            containerColor = MaodouColors.lightBackground,
            contentColor = MaodouColors.darkText,
        ),
    ) {
        UnitPriceButtonLabel(readOnly)
    }
}

/**
 * Adds a small spinner in front of the label while readOnly is true.
 */
@Composable
private fun RowScope.UnitPriceButtonLabel(readOnly: Boolean) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (readOnly) {
            CircularProgressIndicator(Modifier.size(10.dp), color = MaodouColors.darkText, strokeWidth = 1.5.dp)
        }
        MaodouText("修改电价", color = MaodouColors.darkText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The visible idle text spaces out its two characters, while the replaced semantics reads the
 * plain word.
 */
@Composable
private fun RowScope.chargingUnitPriceButtonLabel(isSaving: Boolean) {
    val text = if (isSaving) "保存中" else "保 存"
    MaodouText(
        text = text,
        modifier = Modifier.clearAndSetSemantics {
            contentDescription = if (isSaving) "保存中" else "保存"
        },
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

// The button content does not depend on the saving state; it is supplied by the caller.
@Composable
private fun chargingUnitPriceButton(
    isSaving: Boolean,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxSize(),
        enabled = !isSaving,
        colors = ButtonDefaults.textButtonColors(contentColor = MaodouColors.lightBackground),
        content = content,
    )
}

// Ticks once per second while the session is charging.
@Composable
private fun rememberCurrentChargingTime(session: ChargingEvent): Instant {
    // A new event id resets the time to the current instant.
    var now by remember(session.eventId) { mutableStateOf(Instant.now()) }
    // The effect restarts when charging changes, so the loop stops once charging ends and the time
    // stays at its last tick.
    LaunchedEffect(session.eventId, session.charging) {
        if (!session.charging) return@LaunchedEffect
        while (true) {
            now = Instant.now()
            delay(1_000)
        }
    }
    return now
}

/**
 * An incomplete record takes precedence, even over an active charge.
 */
private fun currentChargingStatus(session: ChargingEvent): String {
    return when {
        session.incomplete -> "记录不完整"
        session.charging -> "正在充电"
        else -> "充电完成"
    }
}

/**
 * The primary energy value wins over the integrated one, and validity is checked after that
 * choice. So a primary value of -1.0 gives null rather than falling back, and 20.0 passes.
 */
fun currentChargingEnergy(session: ChargingEvent): Double? {
    return (session.energyKilowattHours ?: session.integratedEnergyKilowattHours)
        ?.takeIf { it.isFinite() && it >= 0.0 }
}

/**
 * A valid total cost is returned as it is. Otherwise the cost is energy times unit price, for
 * example 20 kWh at 1.5 gives 30.0, shown as ¥30.00.
 */
fun currentChargingCost(session: ChargingEvent): Double? {
    session.totalCost
        ?.takeIf { it.isFinite() && it >= 0.0 }
        ?.let { return it }
    // A missing, negative or non-finite unit price, or missing energy, makes the cost null.
    val unitPrice = session.electricityUnitPrice?.takeIf { it.isFinite() && it >= 0.0 }
        ?: return null
    val energy = currentChargingEnergy(session) ?: return null
    return energy * unitPrice
}

/**
 * While charging, the current level is preferred over the end level; after charging the order is
 * reversed. Either way, values outside 0..100 or non-finite values give null.
 */
fun currentChargingStateOfCharge(session: ChargingEvent): Double? {
    val value = if (session.charging) {
        session.telemetry.currentStateOfChargePercent ?: session.telemetry.endStateOfChargePercent
    } else {
        session.telemetry.endStateOfChargePercent ?: session.telemetry.currentStateOfChargePercent
    }
    return value?.takeIf { it.isFinite() && it in 0.0..100.0 }
}

/**
 * Looks for the charge limit under any of these names anywhere in the telemetry map, keeping only
 * finite values from 0 to 100.
 */
fun currentChargingTargetStateOfCharge(session: ChargingEvent): Double? {
    return findChargingTargetStateOfCharge(
        telemetryNames = setOf("chargelimitsoc", "charge_limit_soc", "chargelimit", "charge_limit"),
        telemetryValue = session.telemetry.values,
    )?.takeIf { it.isFinite() && it in 0.0..100.0 }
}

/**
 * Numbers convert directly, and strings must parse in full: "80" gives 80.0, "80%" gives null.
 */
private fun numericChargingValue(value: Any?): Double? = when (value) {
    is Number -> value.toDouble()
    is String -> value.toDoubleOrNull()
    else -> null
}

// Searches the map's own keys first, then its nested maps.
private fun findChargingTargetStateOfCharge(
    telemetryNames: Set<String>,
    telemetryValue: Map<*, *>,
): Double? {
    for ((rawKey, rawValue) in telemetryValue) {
        // Keys are lowercased and stripped of hyphens before matching, so "Charge-Limit-SOC"
        // matches "chargelimitsoc". A matching key with a non-numeric value is skipped and the
        // search continues.
        val key = rawKey?.toString()?.lowercase(Locale.ROOT)?.replace("-", "")
        if (key in telemetryNames) {
            numericChargingValue(rawValue)?.let { return it }
        }
    }
    // Nested maps are searched depth-first, in iteration order, only after no top-level key
    // matched; the first numeric hit is returned.
    telemetryValue.values
        .mapNotNull { it as? Map<*, *> }
        .forEach { nestedMap ->
            findChargingTargetStateOfCharge(telemetryNames, nestedMap)?.let { return it }
        }
    return null
}

/**
 * Uses the speed preference to choose between km and mi. For example, 100 km in miles becomes
 * 62.137, printed as "62 mi".
 */
fun currentChargingRange(
    kilometers: Double?,
    unit: SpeedUnitPreference,
): CurrentChargingMeasurement {
    // Null, negative or non-finite input shows "--".
    if (kilometers == null || !kilometers.isFinite() || kilometers < 0.0) {
        return CurrentChargingMeasurement("--")
    }
    return when (unit) {
        SpeedUnitPreference.KILOMETERS_PER_HOUR ->
            CurrentChargingMeasurement("${formatCurrentChargingWhole(kilometers)} km")
        SpeedUnitPreference.MILES_PER_HOUR ->
            CurrentChargingMeasurement("${formatCurrentChargingWhole(kilometers * 0.6213711922)} mi")
    }
}

/**
 * Same conversion as the range. For example, 250 km/h becomes 155.34, printed as "155 mph", and
 * negative or non-finite input shows "--".
 */
fun currentChargingRate(
    kilometersPerHour: Double,
    unit: SpeedUnitPreference,
): CurrentChargingMeasurement {
    if (!kilometersPerHour.isFinite() || kilometersPerHour < 0.0) {
        return CurrentChargingMeasurement("--")
    }
    return when (unit) {
        SpeedUnitPreference.KILOMETERS_PER_HOUR ->
            CurrentChargingMeasurement("${formatCurrentChargingWhole(kilometersPerHour)} km/h")
        SpeedUnitPreference.MILES_PER_HOUR ->
            CurrentChargingMeasurement("${formatCurrentChargingWhole(kilometersPerHour * 0.6213711922)} mph")
    }
}

/**
 * Adds the remaining-time label in front of the value; a "--" value gets the same label.
 */
private fun currentChargingRemaining(estimatedEndAt: Instant?): String {
    val value = currentChargingRemainingValue(estimatedEndAt)
    return if (value == "--") "预计剩余 --" else "预计剩余 $value"
}

/**
 * A missing end, or one at or before now, gives "--". now is a parameter, so a fixed instant can
 * be passed in.
 */
fun currentChargingRemainingValue(estimatedEndAt: Instant?, now: Instant = Instant.now()): String {
    if (estimatedEndAt == null) return "--"
    val seconds = Duration.between(now, estimatedEndAt).seconds
    if (seconds <= 0) return "--"

    // Rounds up to whole minutes with a minimum of one. For example, 3 s shows "1 分钟", 61 s shows
    // "2 分钟", and 5430 s rounds to 91 minutes, shown as "1 小时 31 分钟".
    val minutes = maxOf(ceil(seconds / 60.0).toLong(), 1L)
    if (minutes >= 60) {
        val hours = minutes / 60
        val remainingMinutes = minutes % 60
        return "$hours 小时 $remainingMinutes 分钟"
    }
    return "$minutes 分钟"
}

/**
 * Without a start time the duration is "--". Negative spans are clamped to zero.
 */
private fun currentChargingDuration(session: ChargingEvent, now: Instant): String {
    val startedAt = session.startedAt ?: return "--"
    // Uses the recorded end if there is one, otherwise the ticking time while charging. A finished
    // session with no end gives "--".
    val endedAt = session.endedAt ?: if (session.charging) now else return "--"
    val totalSeconds = maxOf(Duration.between(startedAt, endedAt).seconds, 0L)
    val totalMinutes = totalSeconds / 60
    if (totalMinutes >= 60) {
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return "$hours 小时 $minutes 分钟"
    }
    // Spans under an hour show as a clock, for example 754 s gives "00:12:34"; in this branch the
    // hour field is always 00.
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return String.format(Locale.CHINA, "%02d:%02d:%02d", hours, minutes, seconds)
}

/**
 * Matching ignores case, and null or unknown sources get the generic price label.
 */
private fun currentChargingPriceSource(source: String?): String {
    return when (source?.lowercase(Locale.ROOT)) {
        "tesla" -> "超充电价"
        "reference" -> "参考电价"
        "manual" -> "手动电价"
        else -> "电价"
    }
}

/**
 * Draws the grid, then the curve. X spreads samples evenly by index, and y scales power against
 * the largest reading. For example, with five samples, index 2 sits at half the width, and 50 kW
 * with a 100 kW peak sits at half the height.
 */
private fun DrawScope.drawCurrentChargingPowerChart(
    samples: List<ChargingSample>,
    renderedPower: List<Double>,
) {
    // Four lines at heights 0, 1/3, 2/3 and 3/3, that is the top, the two thirds and the baseline.
    repeat(4) { line ->
        val y = size.height * line / 3f
        drawLine(
            color = CurrentChargingGrid,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = 1f,
        )
    }
    // At least 1, so a single sample is drawn at x = 0 instead of dividing by zero.
    val maxIndex = max(samples.lastIndex, 1)
    // At least 1 kW, so all-zero samples sit on the baseline instead of dividing by zero.
    val maxPower = max(renderedPower.maxOrNull() ?: 0.0, 1.0)
    var lastPoint: Offset? = null
    samples.forEachIndexed { index, sample ->
        val power = sample.powerKilowatts
        // A missing reading resets the previous point, so the line breaks and the next reading
        // starts a new segment.
        if (power == null) {
            lastPoint = null
            return@forEachIndexed
        }
        val x = size.width * index / maxIndex
        val y = size.height * (1f - (power / maxPower).toFloat().coerceIn(0f, 1f))
        val point = Offset(x, y)
        // A segment connects only consecutive readings, and each reading also gets a dot, so an
        // isolated reading still shows.
        lastPoint?.let { previous ->
            drawLine(MaodouColors.chargingProgress, previous, point, strokeWidth = 5f, cap = StrokeCap.Round)
        }
        drawCircle(MaodouColors.chargingProgress, radius = 3.5f, center = point)
        lastPoint = point
    }
}

/**
 * Shows the price source, the unit price to two decimals or "未设置", and the derived total.
 */
@Composable
private fun CurrentChargingPricing(
    session: ChargingEvent,
    saving: Boolean,
    onEdit: () -> Unit,
) {
    CurrentChargingCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                MaodouText(currentChargingPriceSource(session.electricityPriceSource), color = CurrentChargingMuted, fontSize = 13.sp)
                MaodouText(
                    text = session.electricityUnitPrice?.let { "¥${"%.2f".format(Locale.CHINA, it)}/kWh" } ?: "未设置",
                    color = MaodouColors.primaryText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                MaodouText("电费合计 ${formatCurrentChargingMoney(currentChargingCost(session))}", color = CurrentChargingMuted, fontSize = 12.sp)
            }
            // Editing is disabled while saving or when the event id is blank.
            CurrentChargingInlineAction(
                if (saving) "保存中" else "编辑电价",
                !saving && session.eventId.isNotBlank(),
                onEdit,
            )
        }
    }
}

/**
 * Trimming makes null and whitespace-only names empty, so the card then shows the
 * insufficient-address text without an action.
 */
@Composable
private fun CurrentChargingLocation(
    locationName: String?,
    onOpenLocation: (String) -> Unit,
) {
    val normalizedLocation = locationName.orEmpty().trim()
    CurrentChargingCard {
        CurrentChargingLocationContent(normalizedLocation, onOpenLocation)
    }
}

/**
 * Two decimals with a yuan sign; null gives "未设置".
 */
private fun formatCurrentChargingMoney(value: Double?): String = value?.let { "¥%.2f".format(Locale.CHINA, it) } ?: "未设置"

/**
 * No decimals, using Formatter's half-up rounding, so 62.5 gives "63".
 */
private fun formatCurrentChargingWhole(value: Double): String = "%.0f".format(Locale.CHINA, value)

/**
 * One decimal; null gives "--".
 */
private fun formatCurrentChargingDecimal(value: Double?): String = value?.let { "%.1f".format(Locale.CHINA, it) } ?: "--"

/**
 * 24-hour HH:mm in the device's default zone; a new formatter is built on each call.
 */
private fun formatCurrentChargingTime(value: Instant): String = DateTimeFormatter.ofPattern(
    "HH:mm",
    Locale.CHINA,
)
    .withZone(ZoneId.systemDefault())
    .format(value)

/**
 * Preview of the unavailable placeholder with a no-op action.
 */
@Composable
@Preview(name = "车辆当前充电电量（无数据）")
private fun CurrentChargingUnavailablePreview() {
    MaodouTheme {
        CurrentChargingUnavailable(
            "暂无充电数据",
            "车辆当前未在充电",
            "刷新",
        ) {}
    }
}

private fun setChargingPriceTextFieldValue(
    state: MutableState<TextFieldValue?>,
    value: TextFieldValue?,
) {
    state.value = value
}

private fun setChargingPriceInputText(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

private fun setRememberedChargingTime(
    state: MutableState<Instant?>,
    value: Instant?,
) {
    state.value = value
}

/**
 * The visible text spaces out its two characters, while the replaced semantics reads the plain
 * word.
 */
@Composable
private fun RowScope.CurrentChargingCancelLabel() {
    MaodouText(
        text = "取 消",
        modifier = Modifier.clearAndSetSemantics { contentDescription = "取消" },
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Dialog title text in the light background colour.
 */
@Composable
private fun CurrentChargingEditPriceTitle() {
    MaodouText(
        text = "编辑电价",
        color = MaodouColors.lightBackground,
    )
}

/**
 * Note that the price only feeds this estimate and the real bill decides.
 */
@Composable
private fun CurrentChargingEstimateNote() {
    MaodouText(
        text = "仅用于本次估算，以实际账单为准。",
        color = MaodouColors.lightBackground,
        fontSize = 17.sp,
        lineHeight = 22.sp,
    )
}

/**
 * Preview of the whole screen with access available, the idle phase and paused realtime mode;
 * every callback is a no-op.
 */
@Preview(name = "车辆当前充电（空闲）")
@Composable
private fun CurrentChargingIdlePreview() {
    CurrentChargingScreen(
        LiveChargingUiState(
            phase = ChargingContentPhase.IDLE,
            realtimeMode = ChargingRealtimeMode.PAUSED,
        ),
        CurrentChargingAccessState.AVAILABLE,
        SpeedUnitPreference.KILOMETERS_PER_HOUR,
        {},
        {},
        {},
        { _, _ -> },
        {},
        {},
        {},
        {},
    )
}
