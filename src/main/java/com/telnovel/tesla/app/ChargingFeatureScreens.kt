/*
 * Builds the Compose screens for live charging and charging history: a state mapper, the live
 * page, session and summary cards, a power chart, two price editors, and shared formatting and
 * validation helpers. chargingHistoryUiState turns the data-center state into history UI state,
 * and reuses loaded results only when they belong to the same account and route.
 * LiveChargingFeatureScreen owns the flag that shows the price dialog and hands it to the page
 * content. User intents go to the ChargingFeatureAdapter as ChargingFeatureAction values; the
 * screens do not change data themselves. Both price editors run their text through validatePricing
 * before any save callback, and the cards format numbers, money and times with the helpers at the
 * bottom.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.ChargingPeriod
import com.telnovel.tesla.model.MembershipState
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.ui.components.MaodouText
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouBackButton
import androidx.compose.material3.Text
import com.telnovel.tesla.model.ChargingSummary
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import com.telnovel.tesla.model.ChargingSample
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextAlign
import com.telnovel.tesla.ui.parity.IosAlertDialog
import com.telnovel.tesla.ui.parity.IosTextField
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.KeyboardType
import com.telnovel.tesla.ui.theme.maodouNumberVisualTransformation
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import com.telnovel.tesla.ui.components.MaodouGlassCard
import java.time.Instant
import androidx.compose.foundation.layout.Box
import com.telnovel.tesla.ui.theme.MaodouColors
import java.math.BigDecimal
import java.time.ZoneId
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Maps the data-center state into history UI state for one account and an optional route. When the
 * loaded results do not match, the result falls back to the route's requested period and offset,
 * or DAY and 0. It then carries no summary, sessions or error, and its phase is LOADING for an
 * authorized account or IDLE otherwise, so nothing from another account or route reaches the
 * screen.
 */
internal fun DataCenterUiState.chargingHistoryUiState(
    account: AccountSnapshot,
    route: AppRoute? = null,
    membership: MembershipState = MembershipState.UNKNOWN
): ChargingHistoryUiState {
    // Any other route type casts to null, so its period and offset fall back to DAY and 0.
    val requestForRoute = route as? AppRoute.ChargingHistoryRequest
    // Loaded data is reused only when it belongs to the same account and route.
    val hasDataForRoute = account.hasDataCenterAuthorization(true) &&
        chargingHistoryAccount?.matches(account) == true &&
        chargingHistoryRoute == route
    // Example: an authorized account opening a new request with offset 3 gets offset 0, because
    // coerceAtMost(0) clamps positive offsets; an offset of -2 passes through unchanged. With no
    // route at all, the stored period and offset are kept even when the data itself is cleared.
    return ChargingHistoryUiState(
        period = if (hasDataForRoute || route == null) chargingPeriod
        else requestForRoute?.period ?: ChargingPeriod.DAY,
        offset = if (hasDataForRoute || route == null) chargingOffset
        else requestForRoute?.offset?.coerceAtMost(0) ?: 0,
        authorizationPreview = account.hasDataCenterAuthorization(true).not(),
        phase = if (hasDataForRoute) chargingPhase
        else if (account.hasDataCenterAuthorization(true)) ChargingContentPhase.LOADING
        else ChargingContentPhase.IDLE,
        summary = if (hasDataForRoute) chargingSummary else null,
        sessions = if (hasDataForRoute) chargingSessions.orEmpty() else emptyList(),
        currentSession = if (hasDataForRoute) chargingCurrentSession else null,
        errorMessage = if (hasDataForRoute) chargingErrorMessage else null,
        refreshing = hasDataForRoute && chargingRefreshing,
        historyAccount = if (hasDataForRoute) chargingHistoryAccount else null,
        historyRoute = if (hasDataForRoute) route else null,
        membership = membership
    )
}

/**
 * Live charging page: it draws the scaffold and content, and shows the price dialog on top when
 * its flag is set. Saving from the dialog dispatches SavePricing with the session's eventId but
 * does not clear the flag. The dialog closes only through its dismiss callback or when the
 * remember keys change.
 */
@Composable
internal fun LiveChargingFeatureScreen(
    state: LiveChargingUiState,
    adapter: ChargingFeatureAdapter,
    onBack: () -> Unit
) {
    val status = state.status
    val session = status?.session
    // Keyed on the session id and the initial-visibility flag, so a different session or flag
    // recreates the state. It starts open only when requested and a session exists. Because it is
    // saveable, an open dialog survives configuration changes.
    val priceEditorState = rememberSaveable(session?.eventId, state.priceEditorInitiallyVisible) {
        mutableStateOf(state.priceEditorInitiallyVisible && session != null)
    }
    ChargingPageScaffold(
        "当前充电",
        onBack
    ) {
        // The content receives this same MutableState, so its edit button opens the dialog drawn
        // below.
        LiveChargingFeatureScreenContent(
            state = state,
            adapter = adapter,
            event = session,
            showSessionBinding = priceEditorState
        )
    }
    // The null check on the session also lets the editor receive a non-null event.
    if (priceEditorState.value && session != null) {
        ChargingPriceEditor(
            session,
            state.priceSaveState,
            state.priceSaveError,
            { priceEditorState.value = false },
            { pricePerKwh, totalCost ->
                adapter.dispatch(ChargingFeatureAction.SavePricing(session.eventId, pricePerKwh, totalCost))
            }
        )
    }
}

/**
 * Shared by formatInstant. The pattern has no zone, so each instant is first converted to the
 * device's zone. DateTimeFormatter is immutable, so one instance serves every call.
 */
private val DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

// Live charging page body: status notices, the current session summary and its actions.
@Composable
private fun ColumnScope.LiveChargingFeatureScreenContent(
    state: LiveChargingUiState,
    adapter: ChargingFeatureAdapter,
    event: ChargingEvent?,
    showSessionBinding: MutableState<Boolean>,
) {
    // Shown first, so the connection mode stays visible during loading and on error as well.
    RealtimeModeNotice(
        state.realtimeMode,
        state.lastSuccessfulAt,
    )
    // When the data is marked stale, a warning and a manual refresh button are added above the
    // main content; the refresh targets LIVE_STATUS only.
    if (state.stale) {
        ChargingNotice("实时状态可能已过期，请以车辆实际状态为准。", warning = true)
        OutlinedButton(
            onClick = { adapter.dispatch(ChargingFeatureAction.Refresh(ChargingRetryTarget.LIVE_STATUS)) },
            modifier = Modifier.fillMaxWidth(),
        ) { MaodouText("刷新实时状态") }
    }
    // Only a warning: when a deep link asked for a different session than the live one, the live
    // session is still the one shown and edited.
    if (state.requestedSessionId != null && event != null && event.eventId != state.requestedSessionId) {
        ChargingNotice("深链指定的记录与当前会话不一致，未切换车辆或替换会话。", warning = true)
    }
    when {
        // Order matters. The loading and error placeholders replace the page only when no session
        // is on hand; once a session exists, a running or failed refresh keeps the last data
        // visible.
        state.phase == ChargingContentPhase.LOADING && event == null ->
            ChargingLoading("正在读取车辆充电状态…")

        // The retry button dispatches a Retry action, which is separate from the Refresh action
        // used by the stale notice.
        state.phase == ChargingContentPhase.ERROR && event == null ->
            ChargingError(state.errorMessage ?: "当前充电状态加载失败") {
                adapter.dispatch(ChargingFeatureAction.Retry(ChargingRetryTarget.LIVE_STATUS))
            }

        // A missing status and a status without a session get different empty messages; the second
        // also tells whether the car reports charging.
        state.status == null -> ChargingEmpty("尚未取得实时充电状态")

        event == null -> ChargingEmpty(
            if (state.status.charging) "充电会话正在建立" else "车辆当前未在充电"
        )

        else -> {
            // Here an error means a later refresh failed, so it appears as a notice above the kept
            // data instead of as the error card.
            state.errorMessage?.let {
                ChargingNotice("实时刷新失败：$it，已保留上次状态。", warning = true)
            }
            // The session is reported as charging if either the status or the session says so.
            ChargingNotice(
                if (state.status.charging || event.charging) "车辆正在充电" else "本次充电已停止",
                warning = false,
            )
            LiveChargingSummary(event)
            // The chart draws the state's recent samples, not data from the session.
            PowerSamplesChart(state.recentSamples)
            // The location button appears only for a non-blank name, and it passes that name as
            // the ShowLocation payload.
            event.locationName?.takeIf { it.isNotBlank() }?.let { location ->
                OutlinedButton(
                    onClick = {
                        adapter.dispatch(ChargingFeatureAction.ShowLocation(location))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { MaodouText("查看地点：$location", overflow = TextOverflow.Ellipsis, maxLines = 1) }
            }
            // Both buttons carry weight 1f, so they split the row equally.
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
                // Disabled while a price save is SAVING, so a new edit cannot start mid-save.
                Button(
                    onClick = { showSessionBinding.value = true },
                    enabled = state.priceSaveState != ChargingPriceSaveState.SAVING,
                    modifier = Modifier.weight(1f),
                ) { MaodouText("编辑电价") }
            }
        }
    }
}

/**
 * Scrollable page frame shared by the charging screens. The outer padding is fixed, and
 * contentPadding adds only its bottom inset; for example, a 56.dp bottom inset adds 56.dp after
 * the 12.dp vertical padding.
 */
@Composable
private fun ChargingPageScaffold(
    title: String,
    onBack: () -> Unit,
    embedded: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .padding(bottom = contentPadding.calculateBottomPadding()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // When embedded, the hosting screen supplies its own header
        if (!embedded) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                MaodouBackButton(onClick = onBack)
                MaodouText(
                    title,
                    Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall
                )
            }
            HorizontalDivider()
        }
        // Content runs in the Column's scope, so it can use weight and other ColumnScope
        // modifiers. The trailing spacer leaves 20.dp below the last item, on top of the 12.dp
        // gap.
        content()
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Row of period buttons, one per ChargingPeriod entry in enum order, each weighted 1f so they
 * share the width equally. Tapping a button calls onSelect with its period; the selected one
 * cannot be tapped.
 */
@Composable
private fun ChargingPeriodSelector(
    selected: ChargingPeriod,
    onSelect: (ChargingPeriod) -> Unit
) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        ChargingPeriod.entries.forEach { period ->
            if (period == selected) {
                // The current period is shown as a disabled filled button
                Button(
                    onClick = {},
                    enabled = false,
                    modifier = Modifier.weight(1f)
                ) {
                    MaodouText(chargingPeriodText(period), fontSize = 12.sp)
                }
            } else {
                OutlinedButton(
                    onClick = { onSelect(period) },
                    modifier = Modifier.weight(1f)
                ) {
                    MaodouText(chargingPeriodText(period), fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Period summary card. The session count, total energy and cost come from the server summary. The
 * AC and DC lines are summed here from the listed sessions and marked partial when some sessions
 * lack the value; a missing summary shows dashes.
 */
@Composable
private fun HistorySummary(
  summary: ChargingSummary?,
  sessions: List<ChargingEvent>,
) {
  // Example: AC values of 2.0, null and 3.0 give a value of 5.0 with complete false, which
  // formatAggregate shows as 5 kWh（部分）.
  val acTotal = nullableTotal(sessions.map { it.telemetry.acEnergyKilowattHours })
  val dcTotal = nullableTotal(sessions.map { it.telemetry.dcEnergyKilowattHours })
  ChargingSurface {
    MaodouText(
      text = "周期汇总",
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium,
    )
    MetricRow("充电次数", summary?.sessionCount?.toString() ?: "--")
    MetricRow("累计电量", formatMetric(summary?.totalKilowattHours, "kWh"))
    MetricRow("交流电量", formatAggregate(acTotal, "kWh"))
    MetricRow("直流电量", formatAggregate(dcTotal, "kWh"))
    MetricRow("累计费用", formatMoney(summary?.totalCost, summary?.currency))
  }
}

/**
 * Card for one history session. A blank or missing location name shows a fallback label, and the
 * pill marks the current session. onOpen drives the main button. The location button exists only
 * when onLocation is non-null, and then the two buttons split the row.
 */
@Composable
internal fun ChargingSessionCard(
  session: ChargingEvent,
  isCurrent: Boolean,
  onOpen: () -> Unit,
  onLocation: (() -> Unit)?,
) {
  ChargingSurface {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) {
        MaodouText(
          text = session.locationName?.ifBlank { null } ?: "未知地点",
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.titleMedium,
        )
        MaodouText(
          text = formatInstant(session.startedAt),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          fontSize = 13.sp,
        )
      }
      if (isCurrent) StatusPill("当前会话", MaterialTheme.colorScheme.primary)
    }
    MetricRow("充电状态", chargingStateText(session))
    MetricRow("总电量", formatMetric(session.energyKilowattHours, "kWh"))
    MetricRow("AC / DC", formatAcDc(session))
    MetricRow("SOC", formatSocRange(session))
    MetricRow("费用", formatMoney(session.totalCost, session.currency))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      onLocation?.let {
        OutlinedButton(onClick = it, modifier = Modifier.weight(1f)) { Text("查看位置") }
      }
      Button(onClick = onOpen, modifier = Modifier.weight(1f)) { Text("查看会话") }
    }
  }
}

/**
 * Live metrics for the current session; each missing value renders as --.
 */
@Composable
private fun LiveChargingSummary(event: ChargingEvent) {
    ChargingSurface {
        MaodouText(
            text = "实时数据",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        MetricRow("当前 SOC", formatMetric(event.telemetry.currentStateOfChargePercent, "%"))
        // This row shows only the estimated end time, formatted in the device's zone.
        MetricRow("充电目标 / 预计结束", formatInstant(event.estimatedEndAt))
        MetricRow("当前功率", formatMetric(event.telemetry.latestPowerKilowatts, "kW"))
        MetricRow("峰值功率", formatMetric(event.telemetry.peakPowerKilowatts, "kW"))
        MetricRow("累计电量", formatMetric(event.energyKilowattHours, "kWh"))
        MetricRow("交流电量", formatMetric(event.telemetry.acEnergyKilowattHours, "kWh"))
        MetricRow("直流电量", formatMetric(event.telemetry.dcEnergyKilowattHours, "kWh"))
        MetricRow("增加续航", formatMetric(event.telemetry.addedRangeKilometers, "km"))
        // The unit price and the total both take their symbol from the session's currency.
        MetricRow("电价", formatUnitPrice(event.electricityUnitPrice, event.currency))
        MetricRow("总费用", formatMoney(event.totalCost, event.currency))
    }
}

/**
 * Power chart of recent samples. Samples are placed evenly by list index, not by timestamp, and
 * scaled against the peak. A null power value breaks the line, while 0 kW is drawn on the
 * baseline.
 */
@Composable
private fun PowerSamplesChart(powerSamples: List<ChargingSample>) {
    // Counts only the samples that carry a power value. With none, the placeholder is shown and
    // the early return skips the chart and the time labels.
    val sampleCount = powerSamples.count { it.powerKilowatts != null }
    ChargingSurface {
        MaodouText(
            text = "充电功率",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        if (sampleCount == 0) {
            MaodouText(
                text = "暂无功率样本",
                modifier = Modifier.padding(vertical = 28.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            return@ChargingSurface
        }
        val lineColor = MaterialTheme.colorScheme.primary
        val gridColor = MaterialTheme.colorScheme.outlineVariant
        // At least one value is non-null here, so the list is not empty; the 0.0 fallback only
        // satisfies the nullable type.
        val peak = powerSamples.mapNotNull(ChargingSample::powerKilowatts).maxOrNull() ?: 0.0
        MaodouText(
            text = "峰值 ${formatMetric(peak, "kW")} · $sampleCount 个有效样本",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(170.dp)
                .padding(vertical = 8.dp),
        ) {
            val width = size.width
            val height = size.height
            // Draws four horizontal grid lines, at 0, one third, two thirds and the full height.
            repeat(4) { row ->
                val y = height * row / 3f
                drawLine(gridColor, Offset(0f, y), Offset(width, y), strokeWidth = 1f)
            }
            // Kept at least 1, so a single sample at index 0 gets x = 0 instead of a division by
            // zero. With five samples, lastIndex is 4 and index 2 sits at half the width.
            val sampleSpan = maxOf(1, powerSamples.lastIndex)
            // The scale never drops below 1 kW, so small readings are not stretched: a 0.5 kW peak
            // draws at mid-height. With a 150 kW peak, a 75 kW sample also lands at mid-height.
            val powerScale = maxOf(peak, 1.0)
            // Holds the last drawn point so that each new point connects to it; it is local to the
            // draw pass and starts empty on every redraw.
            var previous: Offset? = null
            powerSamples.forEachIndexed { index, sample ->
                val value = sample.powerKilowatts
                // A missing sample breaks the curve instead of connecting across the gap.
                if (value == null) {
                    previous = null
                    return@forEachIndexed
                }
                val x = width * index / sampleSpan
                // Canvas y grows downward, hence 1 minus the ratio. The ratio is clamped to 0..1,
                // so negative readings sit on the baseline.
                val y = height * (1f - (value / powerScale).toFloat().coerceIn(0f, 1f))
                val point = Offset(x, y)
                previous?.let { drawLine(lineColor, it, point, strokeWidth = 5f, cap = StrokeCap.Round) }
                // Each point also gets a dot, so an isolated sample between two gaps stays
                // visible.
                drawCircle(lineColor, radius = 3.5f, center = point)
                previous = point
            }
        }
        Row(verticalAlignment = Alignment.Top) {
            // The time labels come from the first and last samples in the list, whether or not
            // those samples have power; a missing timestamp shows --.
            MaodouText(
                text = powerSamples.firstOrNull()?.sampledAt?.let { formatInstant(it) } ?: "--",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
            MaodouText(
                text = powerSamples.lastOrNull()?.sampledAt?.let { formatInstant(it) } ?: "--",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }
        // The explanation of gaps appears only when at least one sample lacks power.
        if (powerSamples.any { it.powerKilowatts == null }) {
            MaodouText(
                "曲线断点表示服务端未提供该样本；0 kW 会按真实值绘制在基线。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Dialog for editing one session's total cost and unit price. Both fields start from the session's
 * current values. Validation runs on save, and only a valid result reaches onSave. The outcome
 * comes back from the caller through saveState and saveError.
 */
@Composable
private fun ChargingPriceEditor(
    event: ChargingEvent,
    saveState: ChargingPriceSaveState,
    saveError: String?,
    onDismiss: () -> Unit,
    onSave: (electricityUnitPrice: Double?, totalCost: Double?) -> Unit,
) {
    // Keyed on the event and its stored price, so the text resets when that value changes, for
    // example after a save. Otherwise edits survive recomposition and configuration changes.
    // Example: 1.50 shows as 1.5, and null shows as empty.
    var electricityUnitPriceText by rememberSaveable(event.eventId, event.electricityUnitPrice) {
        mutableStateOf(event.electricityUnitPrice?.toEditableNumber().orEmpty())
    }
    var totalCostText by rememberSaveable(event.eventId, event.totalCost) {
        mutableStateOf(event.totalCost?.toEditableNumber().orEmpty())
    }
    // Records that a save was started in this dialog, so a saveError from before is not shown
    // until the user saves here.
    var saveRequested by rememberSaveable(event.eventId) { mutableStateOf(false) }
    var validationError by rememberSaveable(event.eventId) { mutableStateOf<String?>(null) }
    // While saving, the fields, both buttons and dismissal are all disabled.
    val isSaving = saveState == ChargingPriceSaveState.SAVING

    IosAlertDialog(
        onDismissRequest = {
            // The dialog cannot be dismissed while a save is running
            if (!isSaving) {
                onDismiss()
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val result = validatePricing(
                        unitPriceText = electricityUnitPriceText,
                        totalCostText = totalCostText,
                    )
                    if (result.error != null) {
                        // Commas are read as dots ("12,5" becomes 12.5). Text that fails to parse
                        // or falls outside the allowed range is reported here.
                        validationError = result.error
                    } else {
                        validationError = null
                        // Set before onSave, so a failure reported back through saveError can be
                        // displayed.
                        saveRequested = true
                        // Either argument may be null. Only a field that was filled in is passed
                        // as a number.
                        onSave(result.unitPrice, result.totalCost)
                    }
                },
                enabled = !isSaving,
            ) {
                Text(text = if (isSaving) "保存中…" else "保存")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isSaving,
            ) {
                Text(text = "取消")
            }
        },
        title = {
            Text(text = "编辑充电费用")
        },
        text = {
            Column {
                // Each edit clears the validation message, so it never describes text the user has
                // since changed.
                IosTextField(
                    value = totalCostText,
                    onValueChange = { newValue ->
                        validationError = null
                        totalCostText = newValue
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = "总费用 SEK",
                    placeholder = "请输入充电总费用",
                    enabled = !isSaving,
                    decimal = true,
                )
                Spacer(modifier = Modifier.height(10.dp))
                IosTextField(
                    value = electricityUnitPriceText,
                    onValueChange = { newValue ->
                        validationError = null
                        electricityUnitPriceText = newValue
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = "电价 SEK/kWh",
                    placeholder = "请输入单价",
                    enabled = !isSaving,
                    decimal = true,
                )
                // A local validation message takes precedence. A save error shows only after a
                // save was requested here and once saving has finished.
                val errorText = validationError
                    ?: saveError?.takeIf { saveRequested && saveState != ChargingPriceSaveState.SAVING }
                errorText?.let { error ->
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = error,
                        color = MaodouColors.danger,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        },
    )
}

/**
 * Stateless body of the second price editor. The caller owns the text, mode and error states, and
 * PriceEditorConfirmButton reads the same MutableState objects. totalMode chooses between a fixed
 * total (0 allowed) and a per-kWh price (above 0, at most 100), and only the active field is
 * shown.
 */
@Composable
internal fun PriceEditorBody(
    isLocked: Boolean,
    unitPriceText: MutableState<String>,
    totalCostText: MutableState<String>,
    totalMode: MutableState<Boolean>,
    priceError: MutableState<String?>,
    saveState: ChargingPriceSaveState,
    prefsError: String?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        MaodouText(
            text = if (totalMode.value) {
                "直接设置本次总费用，可输入 0。"
            } else {
                "按每 kWh 电价计算费用，电价必须大于 0 且不超过 100 元。"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each mode button is enabled only when its mode is not already active and nothing is
            // locked. Switching modes clears the error but keeps both texts.
            OutlinedButton(
                onClick = {
                    totalMode.value = false
                    priceError.value = null
                },
                enabled = !isLocked && totalMode.value,
                modifier = Modifier.weight(1f),
            ) { MaodouText("按每度电价计费") }
            OutlinedButton(
                onClick = {
                    totalMode.value = true
                    priceError.value = null
                },
                enabled = !isLocked && !totalMode.value,
                modifier = Modifier.weight(1f),
            ) { MaodouText("直接设置总费用") }
        }
        if (totalMode.value) {
            OutlinedTextField(
                value = totalCostText.value,
                onValueChange = {
                    totalCostText.value = it
                    priceError.value = null
                },
                label = { MaodouText("输入总费用") },
                visualTransformation = maodouNumberVisualTransformation,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                enabled = !isLocked,
            )
        } else {
            OutlinedTextField(
                value = unitPriceText.value,
                onValueChange = {
                    unitPriceText.value = it
                    priceError.value = null
                },
                label = { MaodouText("输入每度电价") },
                visualTransformation = maodouNumberVisualTransformation,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                enabled = !isLocked,
            )
        }
        // The local price error wins. When it exists, let returns Unit, so the elvis falls through
        // to prefsError only when no price error is set.
        priceError.value?.let { message ->
            MaodouText(
                text = message,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
            )
        } ?: prefsError?.let { message ->
            MaodouText(
                text = message,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
            )
        }
        // The success text depends only on the SAVED state passed in.
        if (saveState == ChargingPriceSaveState.SAVED) {
            MaodouText(
                text = "费用已保存",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Close button for the hoisted editor, disabled while locked.
 */
@Composable
internal fun PriceEditorCancelButton(
    onDismiss: () -> Unit,
    isLocked: Boolean,
) {
    TextButton(onClick = onDismiss, enabled = !isLocked) {
        MaodouText("关闭")
    }
}

/**
 * Validates only the active mode's field; the other is passed as blank text, so it parses to null.
 * On success exactly one of the two values is non-null; for example, total mode with 0 yields
 * (null, 0.0). On failure the message goes into priceError and the callback is not called.
 */
@Composable
internal fun PriceEditorConfirmButton(
    unitPriceText: MutableState<String>,
    totalCostText: MutableState<String>,
    totalMode: MutableState<Boolean>,
    priceError: MutableState<String?>,
    onVehicleVerified: (unitPriceYuan: Double?, fixedTotalCostYuan: Double?) -> Unit,
    isLocked: Boolean,
) {
    TextButton(onClick = {
        val result = validatePricing(
            unitPriceText = if (totalMode.value) "" else unitPriceText.value,
            totalCostText = if (totalMode.value) totalCostText.value else "",
        )
        if (result.error != null) {
            priceError.value = result.error
        } else {
            onVehicleVerified(result.unitPrice, result.totalCost)
        }
    }, enabled = !isLocked) {
        PriceConfirmLabel(isLocked = isLocked)
    }
}

/**
 * Shows a small spinner instead of the label while locked; the button is disabled at the same
 * time.
 */
@Composable
private fun RowScope.PriceConfirmLabel(isLocked: Boolean) {
    if (isLocked) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = MaterialTheme.colorScheme.primary,
        )
    } else {
        MaodouText("确认并刷新费用")
    }
}

/**
 * Notice for the realtime connection mode. Every mode except STREAMING is styled as a warning, and
 * the last successful time is appended when one exists.
 */
@Composable
private fun RealtimeModeNotice(mode: ChargingRealtimeMode, instant: Instant?) {
    val modeText = when (mode) {
        ChargingRealtimeMode.STREAMING -> "实时数据通道已连接"
        ChargingRealtimeMode.FALLBACK_POLLING_10_SECONDS -> "实时通道不可用，已切换为每 10 秒刷新；页面不可见时应停止轮询"
        ChargingRealtimeMode.PAUSED -> "实时刷新已暂停"
    }
    val suffix = instant?.let { " · 最近成功 ${formatInstant(it)}" }.orEmpty()
    ChargingNotice(
        message = "$modeText$suffix",
        warning = mode != ChargingRealtimeMode.STREAMING,
    )
}

/**
 * Common card frame; the content runs in a padded Column with 9.dp between items.
 */
@Composable
private fun ChargingSurface(content: @Composable ColumnScope.() -> Unit) {
    MaodouGlassCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(9.dp), content = content)
    }
}

/**
 * Label and value split the width 1 : 1.45, so the value gets about 59% of the row; long values
 * are cut after two lines.
 */
@Composable
private fun MetricRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        MaodouText(
            text = label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        MaodouText(
            text = value,
            modifier = Modifier.weight(1.45f),
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/**
 * warning selects the error container colors; otherwise the primary container colors are used.
 */
@Composable
private fun ChargingNotice(message: String, warning: Boolean) {
    val container = if (warning) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.primaryContainer
    val onContainer = if (warning) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onPrimaryContainer
    MaodouText(
        message,
        modifier = Modifier
            .fillMaxWidth()
            .background(container, RoundedCornerShape(12.dp))
            .padding(12.dp),
        color = onContainer,
        fontSize = 13.sp,
    )
}

/**
 * The 99.dp corner radius is more than half the pill's height, which gives fully round ends. The
 * background is the text color at 14% opacity.
 */
@Composable
private fun StatusPill(text: String, color: Color) {
    MaodouText(
        text = text,
        modifier = Modifier
            .background(color.copy(alpha = 0.14f), RoundedCornerShape(99.dp))
            .padding(horizontal = 9.dp, vertical = 4.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

// Label inside the price editor's save button.
@Composable
private fun RowScope.SaveLabel(saving: Boolean) {
    MaodouText(if (saving) "保存中…" else "保存")
}

/**
 * Centered spinner with a message, padded 44.dp vertically like ChargingEmpty.
 */
@Composable
private fun ChargingLoading(message: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 44.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = MaodouColors.primaryText)
            Spacer(Modifier.height(12.dp))
            MaodouText(message, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Error card whose button calls onRetry; the caller decides what is retried.
 */
@Composable
private fun ChargingError(message: String, onRetry: () -> Unit) {
    ChargingSurface {
        MaodouText("加载失败", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        MaodouText(message, color = MaterialTheme.colorScheme.error)
        Button(onClick = onRetry, modifier = Modifier.fillMaxWidth()) { MaodouText("重试") }
    }
}

@Composable
private fun ChargingEmpty(message: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 44.dp), contentAlignment = Alignment.Center) {
        MaodouText(message, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

// Sums the non-null values; the total is complete only when no value is missing.
private fun nullableTotal(values: List<Double?>): NullableTotal {
    // Empty or all-null input gives no value, which formatAggregate shows as --.
    if (values.isEmpty() || values.all { it == null }) return NullableTotal(null, false)
    // Example: [1.5, 2.0] gives 3.5 and complete; [1.5, null] gives 1.5 and incomplete.
    return NullableTotal(values.filterNotNull().sum(), values.none { it == null })
}

/**
 * Parses and range-checks the two price texts. The checks run in order: unparseable unit price,
 * unparseable total, both empty, then the ranges. The first failure returns its message with both
 * values null. A single blank field is not an error on its own; only both blank together are.
 */
private fun validatePricing(unitPriceText: String, totalCostText: String): PricingValidation {
    // Accepts a comma as decimal separator; blank input parses to null.
    fun parse(value: String): Double? =
        value.trim().replace(',', '.').takeIf(String::isNotEmpty)?.toDoubleOrNull()

    val unitPrice = parse(unitPriceText)
    val totalCost = parse(totalCostText)
    // Checks the raw text, so whitespace-only input counts as empty, while non-blank text that
    // fails to parse, such as abc, is an error.
    if (unitPriceText.isNotBlank() && unitPrice == null) {
        return PricingValidation(null, null, "请输入有效电价")
    }
    if (totalCostText.isNotBlank() && totalCost == null) {
        return PricingValidation(null, null, "请输入有效总费用")
    }
    if (unitPrice == null && totalCost == null) {
        return PricingValidation(null, null, "请输入要保存的费用")
    }
    unitPrice?.let {
        // isFinite is needed because NaN fails every comparison and would otherwise pass. The unit
        // price must lie above 0 and at most 100.
        if (!it.isFinite() || it <= 0 || it > 100.0) {
            return PricingValidation(null, null, "电价必须大于 0 且不超过 100 元/kWh")
        }
    }
    totalCost?.let {
        // A total of 0 is accepted, unlike the unit price; the upper limit is 1,000,000.
        if (!it.isFinite() || it < 0 || it > 1_000_000.0) {
            return PricingValidation(null, null, "总费用必须在 0 到 1000000 元之间")
        }
    }
    // On success either value may be null, but never both.
    return PricingValidation(unitPrice, totalCost, null)
}

/**
 * Single-character unit for each period, used by the selector buttons and by the fallback label.
 */
private fun chargingPeriodText(period: ChargingPeriod): String = when (period) {
    ChargingPeriod.DAY -> "日"
    ChargingPeriod.WEEK -> "周"
    ChargingPeriod.MONTH -> "月"
    ChargingPeriod.YEAR -> "年"
}

/**
 * Label relative to the current period. Example with WEEK: offset 0 gives 本周, -2 gives 前 2 个周, and
 * 3 gives 后 3 个周.
 */
private fun chargingPeriodFallbackLabel(period: ChargingPeriod, offset: Int): String {
    val unit = chargingPeriodText(period)
    return when {
        offset == 0 -> "本$unit"
        offset < 0 -> "前 ${-offset} 个$unit"
        else -> "后 $offset 个$unit"
    }
}

/**
 * Priority order: charging, then incomplete, then the non-blank status text, then the non-blank
 * chargingState, and otherwise the ended label.
 */
private fun chargingStateText(session: ChargingEvent): String {
    val status = session.status
    val chargingState = session.chargingState
    return when {
        session.charging -> "充电中"
        session.incomplete -> "数据未完整"
        !status.isNullOrBlank() -> status
        !chargingState.isNullOrBlank() -> chargingState
        else -> "已结束"
    }
}

private fun formatSocRange(session: ChargingEvent): String {
    val start = formatMetric(session.telemetry.startStateOfChargePercent, "%")
    // An ongoing session has no end value yet, so the current one is shown instead.
    val end = formatMetric(
        session.telemetry.endStateOfChargePercent ?: session.telemetry.currentStateOfChargePercent,
        "%"
    )
    // Example: start 20, no end value and current 45.5 give 20 % → 45.5 %.
    return "$start → $end"
}

/**
 * Each part is formatted on its own, so one side can show -- while the other has a value.
 */
private fun formatAcDc(session: ChargingEvent): String {
    return "${formatMetric(session.telemetry.acEnergyKilowattHours, "kWh")} / " +
        formatMetric(session.telemetry.dcEnergyKilowattHours, "kWh")
}

/**
 * Whole numbers print without decimals and all others with one, always with a dot because of
 * Locale.US. Examples: 42.0 gives 42 kW, and 7.26 gives 7.3 kW. 41.96 gives 42.0 kW, because the
 * whole-number check runs before rounding.
 */
private fun formatMetric(value: Double?, unit: String): String {
    if (value == null) return "--"
    val valueText = if (value % 1.0 == 0.0) {
        "%.0f".format(Locale.US, value)
    } else {
        "%.1f".format(Locale.US, value)
    }
    return "$valueText $unit"
}

/**
 * Appends the partial marker when some inputs were missing.
 */
private fun formatAggregate(total: NullableTotal, unit: String): String {
    return total.value
        ?.let { "${formatMetric(it, unit)}${if (total.complete) "" else "（部分）"}" }
        ?: "--"
}

/**
 * Currency codes are compared upper-cased. Null, empty, CNY and RMB use ¥, and USD and EUR use
 * their symbols. Any other code is printed as given, followed by a space; for example, sek with
 * 12.5 gives sek 12.50. Amounts always have two decimals.
 */
private fun formatMoney(value: Double?, currency: String?): String {
    if (value == null) return "--"
    val symbol = when (currency?.uppercase(Locale.ROOT)) {
        "CNY", "RMB", "", null -> "¥"
        "USD" -> "$"
        "EUR" -> "€"
        else -> "$currency "
    }
    return "$symbol${"%.2f".format(Locale.US, value)}"
}

/**
 * Example: 0.85 in CNY gives ¥0.85 / kWh.
 */
private fun formatUnitPrice(value: Double?, currency: String?): String {
    if (value == null) return "--"
    return "${formatMoney(value, currency)} / kWh"
}

/**
 * Converts to the device's default zone at call time, so the same instant can read differently
 * after a zone change.
 */
private fun formatInstant(value: Instant?): String {
    if (value == null) return "--"
    return DATE_TIME_FORMATTER.format(value.atZone(ZoneId.systemDefault()))
}

/**
 * Goes through Double.toString so the digits match the shown double, then strips trailing zeros.
 * toPlainString avoids exponent form, so 100.0 gives 100 rather than 1E+2.
 */
private fun Double.toEditableNumber(): String {
    return BigDecimal(toString()).stripTrailingZeros().toPlainString()
}

/**
 * Fixed-text labels. The RowScope receiver means they can only be called inside a Row or a
 * button's content.
 */
@Composable
private fun RowScope.ChargingFeatureEditCostLabel() {
    MaodouText(text = "编辑费用")
}

@Composable
private fun RowScope.ChargingFeatureRetryLabel() {
    MaodouText(text = "重试")
}

@Composable
private fun RowScope.ChargingFeatureCancelLabel() {
    MaodouText(text = "取消")
}

@Composable
private fun RowScope.ChargingFeatureByTotalCostLabel() {
    MaodouText(text = "按总费用")
}

@Composable
private fun RowScope.ChargingFeatureRefreshNowLabel() {
    MaodouText(text = "立即刷新")
}

/**
 * Unlike the RowScope labels, this title and the two field labels below can be used in any
 * composable scope.
 */
@Composable
private fun ChargingFeatureEditPriceAndCostTitle() {
    MaodouText(text = "编辑电价与总费用")
}

@Composable
private fun RowScope.ChargingFeatureFullDetailsLabel() {
    MaodouText(text = "完整详情")
}

@Composable
private fun RowScope.ChargingFeatureLocationLabel() {
    MaodouText(text = "地点")
}

@Composable
private fun RowScope.ChargingFeatureViewDetailsLabel() {
    MaodouText(text = "查看详情")
}

@Composable
private fun RowScope.ChargingFeatureByUnitPriceLabel() {
    MaodouText(text = "按电价")
}

@Composable
private fun ChargingFeatureTotalCostFieldLabel() {
    MaodouText(text = "总费用（元）")
}

@Composable
private fun ChargingFeatureUnitPriceFieldLabel() {
    MaodouText(text = "电价（元/kWh）")
}
