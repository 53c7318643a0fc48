/*
 * Renders the detail screen for one charging session in Jetpack Compose and turns its telemetry
 * into display strings and a power chart. ChargingDetailFeatureScreen holds the screen-local
 * state: lifecycle tracking, a one-second clock while charging, which price field is being edited,
 * and whether this screen submitted a save. It passes a presentation frame to
 * ChargingDetailColumnContent, which picks notices, a loading, failure or empty view, or the hero,
 * metric cards, power chart and location card. Price edits go through DetailPricingEditor and
 * confirmDetailPricing, then submitPricing dispatches SavePricing through the adapter; the
 * resulting save state returns through the next ChargingDetailUiState. The top-level format and
 * detail functions are pure helpers that turn nullable telemetry into text, with "--" for missing
 * or non-finite values.
 */
@file:JvmName("ChargingDetailScreenKt")

package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.model.PageBackgroundPreference
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import java.time.Instant
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.telnovel.tesla.model.ChargingEvent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.MaodouText
import androidx.compose.foundation.clickable
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import com.telnovel.tesla.ui.components.MaodouEditIcon
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import com.telnovel.tesla.ui.theme.measureMaodou
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import com.telnovel.tesla.model.ChargingSample
import java.time.Duration
import kotlin.math.roundToInt
import com.telnovel.tesla.ui.parity.IosAlertDialog
import kotlin.math.abs
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.semantics.role
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import androidx.compose.ui.tooling.preview.Preview
import com.telnovel.tesla.model.ChargingSessionDetail
import com.telnovel.tesla.model.ChargingTelemetry
import com.telnovel.tesla.ui.theme.MaodouTheme
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.maodouGlassCard
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.ui.text.input.KeyboardType
import com.telnovel.tesla.ui.theme.maodouNumberVisualTransformation

/**
 * Text tints all come from the light background colour at different alphas: titles 0.78, muted
 * captions 0.42, units 0.62 and values 0.94. The visual hierarchy therefore comes from opacity,
 * not from hue.
 */
private val DetailTitle = MaodouColors.lightBackground.copy(alpha = .78f)

private val DetailMuted = MaodouColors.lightBackground.copy(alpha = .42f)

private val DetailUnit = MaodouColors.lightBackground.copy(alpha = .62f)

private val DetailValueColor = MaodouColors.lightBackground.copy(alpha = .94f)

private val DetailShape = RoundedCornerShape(16.dp)

/**
 * Base style for all detail text; with includeFontPadding off, the 20sp lineHeight alone sets the
 * line box, and DetailFittedText copies this style before scaling it.
 */
private val DetailTextStyle = TextStyle(fontFamily = MaodouFonts.text, letterSpacing = 0.sp, lineHeight = 20.sp, platformStyle = PlatformTextStyle(includeFontPadding = false))

/**
 * Entry composable for the screen. It owns only local UI state: the editor and submit flag are
 * keyed by sessionId and pricingAccount, so opening another session or account starts them fresh.
 * All loading, refreshing and saving is requested through adapter.dispatch.
 */
@Composable
internal fun ChargingDetailFeatureScreen(
    state: ChargingDetailUiState,
    adapter: ChargingFeatureAdapter,
    onBack: () -> Unit,
    referenceNow: Instant = Instant.now(),
    backgroundPreference: PageBackgroundPreference = PageBackgroundPreference(),
    pricingAccount: ChargingDetailAccount? = null,
    presentationRoute: AppRoute? = null,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val inspectionMode = LocalInspectionMode.current
    val detailSession = state.detail?.session
    // Seeded from the lifecycle's current state so the ticking effect knows on first composition
    // whether to run, before the observer has delivered any event.
    val isResumed = remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Drives live durations and the remaining-time estimate; it is reset to referenceNow whenever
    // the session or the pricing account changes.
    val latestNow = remember(state.sessionId, pricingAccount) { mutableStateOf(referenceNow) }
    // Saved across configuration changes; when the state asks for the editor up front, it opens on
    // the unit price field.
    val editor = rememberSaveable(state.sessionId, pricingAccount) {
        mutableStateOf(if (state.priceEditorInitiallyVisible) DetailPricingField.UNIT_PRICE else null)
    }
    // True only between this screen's own save dispatch and its completion, so a SAVING or SAVED
    // state caused elsewhere never shows up in this editor.
    val priceSubmitted = rememberSaveable(state.sessionId, pricingAccount) { mutableStateOf(false) }
    val openedField = editor.value
    // Content counts as showable only in the CONTENT phase with fresh data; stale cached detail is
    // shown but cannot be edited.
    val canShowContent = state.phase == ChargingContentPhase.CONTENT && !state.stale
    // The opened field stays in state while it is hidden here, so a brief reload can hide the
    // dialog without losing the user's choice.
    val visibleField = openedField?.takeIf { canShowContent && it.canEdit(detailSession, state.sessionId) }
    // While a save is in flight, the metric cards get no edit callbacks, which blocks a second
    // edit from being opened.
    val canEdit = canShowContent && state.priceSaveState != ChargingPriceSaveState.SAVING
    // Registration is renewed whenever the owner, preview mode, session or account changes, and
    // onDispose removes the old observer.
    DisposableEffect(lifecycleOwner, inspectionMode, state.sessionId, pricingAccount) {
        observeLifecycle(inspectionMode, lifecycleOwner, isResumed, latestNow, this)
    }
    // Any key change cancels and restarts the loop. Pausing flips isResumed and stops the ticking,
    // and a session that stops charging stops it as well.
    LaunchedEffect(isResumed.value, inspectionMode, state.sessionId, pricingAccount, detailSession?.charging) {
        if (inspectionMode || !isResumed.value) return@LaunchedEffect
        val session = detailSession
        if (session == null) return@LaunchedEffect
        if (!session.charging) return@LaunchedEffect

        // The first tick waits a second because latestNow was just set, either seeded or by the
        // resume observer.
        delay(1_000L)
        while (true) {
            latestNow.value = Instant.now()
            delay(1_000L)
        }
    }
    // Closes the editor only when the SAVED state follows this screen's own submission; an error
    // leaves it open with saveError shown.
    LaunchedEffect(state.priceSaveState) {
        if (priceSubmitted.value && state.priceSaveState == ChargingPriceSaveState.SAVED) {
            editor.value = null
            priceSubmitted.value = false
        }
    }
    // Clears an editor that can no longer be shown, but only once the phase has settled on CONTENT
    // or ERROR. During IDLE or LOADING the field is kept so that it reappears afterwards.
    LaunchedEffect(openedField, visibleField, state.phase) {
        if (
            editor.value != null &&
            visibleField == null &&
            (state.phase == ChargingContentPhase.CONTENT || state.phase == ChargingContentPhase.ERROR)
        ) {
            editor.value = null
            priceSubmitted.value = false
        }
    }
    val scroll = rememberScrollState()
    // Kept for the composable's lifetime. resolve gets the candidate frame and the current
    // scroll-in-progress flag, and the returned frame, not the raw state, feeds everything below.
    // commit runs in SideEffect, so only a frame from a successful composition is recorded.
    val presentation = remember { ChargingDetailPresentation() }
    val frame = presentation.resolve(
        ChargingDetailPresentation.Frame(
            route = presentationRoute,
            account = pricingAccount,
            sessionId = state.sessionId,
            detail = state.detail,
            summary = state.initialSummary,
            now = latestNow.value,
        ),
        scroll.isScrollInProgress,
    )
    SideEffect { presentation.commit(frame) }
    val session = frame.detail?.session
    val summary = frame.summary
    // Normalisation runs again only when the sample list instance changes, not on every one-second
    // tick.
    val samples = remember(frame.detail?.samples) {
        normalizeChargingDetailSamples(frame.detail?.samples ?: emptyList())
    }

    // The navigation bar sits above the scrolling column, and topInset tells the column how far
    // down to start.
    DetailBackground(backgroundPreference) {
        MaodouScrollEdgeLayout(
            modifier = Modifier.navigationBarsPadding(),
            scrollState = scroll,
            navigationBar = { DetailNavigationBar(onBack) },
        ) { topInset ->
            ChargingDetailColumnContent(scroll, state, adapter, session, summary, samples, frame, canEdit, detailSession, editor, topInset)
        }
    }
    // The editor uses the session from state, not from the frame, so it always edits the latest
    // loaded record.
    if (visibleField != null && detailSession != null) {
        // Keyed by account, so switching account discards the dialog's remembered input and error.
        key(pricingAccount) {
            DetailPricingEditor(
                field = visibleField,
                session = detailSession,
                saveState = if (priceSubmitted.value) state.priceSaveState else ChargingPriceSaveState.IDLE,
                saveError = if (priceSubmitted.value) state.priceSaveError else null,
                onDismiss = { clearPricingEdit(editor, priceSubmitted) },
                onSave = { unitPrice, totalCost ->
                    submitPricing(adapter, detailSession, priceSubmitted, unitPrice, totalCost)
                },
            )
        }
    }
}

/**
 * Resets both flags together so the next opened editor starts in the IDLE save state.
 */
internal fun clearPricingEdit(editingField: MutableState<DetailPricingField?>, saving: MutableState<Boolean>) {
    editingField.value = null
    saving.value = false
}

/**
 * Sends whichever of unitPrice and totalCost the dialog filled, identified by the event's id.
 */
internal fun submitPricing(
    adapter: ChargingFeatureAdapter,
    event: ChargingEvent,
    saving: MutableState<Boolean>,
    unitPrice: Double?,
    totalCost: Double?
) {
    // The flag is raised before dispatching so that any save-state change produced by the dispatch
    // is already counted as this screen's submission.
    saving.value = true
    adapter.dispatch(ChargingFeatureAction.SavePricing(event.eventId, unitPrice, totalCost))
}

/**
 * Scrollable body. Up to two notice groups come first, then exactly one branch of the when:
 * summary fallback, spinner, failure card, empty text, or the full detail.
 */
@Composable
internal fun ChargingDetailColumnContent(
    scrollState: ScrollState,
    uiState: ChargingDetailUiState,
    adapter: ChargingFeatureAdapter,
    event: ChargingEvent?,
    summaryEvent: ChargingEvent?,
    samples: List<ChargingSample>,
    frame: ChargingDetailPresentation.Frame,
    editable: Boolean,
    pricingSession: ChargingEvent?,
    editingField: MutableState<DetailPricingField?>,
    headerInset: Dp
) =     Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(horizontal = 16.dp)
            .padding(top = headerInset + 2.dp, bottom = 34.dp)
    ) {
        // Shown in addition to any content when an outside request named a different vehicle than
        // the selected one.
        if (uiState.requestedVinMismatch) {
            DetailNotice("外部入口指定了另一辆车。为保护账号安全，未自动切换车辆；当前仍使用已选择车辆查询。")
        }
        // Stale cached detail stays visible and gets a Refresh action, as opposed to the Retry
        // action used after a failure.
        if (uiState.stale) {
            DetailNotice("当前详情来自缓存，部分实时字段可能已变化。")
            DetailAction("立即刷新") { adapter.dispatch(ChargingFeatureAction.Refresh(ChargingRetryTarget.DETAIL, uiState.sessionId)) }
        }
        when {
            // This branch comes first, so a list summary is preferred over the spinner while
            // detail loads or after it fails.
            event == null && summaryEvent != null -> {
                if (uiState.phase == ChargingContentPhase.ERROR) {
                    DetailNotice("充电详情加载失败，已保留列表摘要。")
                    DetailAction("重试") { adapter.dispatch(ChargingFeatureAction.Retry(ChargingRetryTarget.DETAIL, uiState.sessionId)) }
                } else DetailNotice("正在加载充电详情…")
                DetailHero(summaryEvent)
                // The summary has no live clock, so a running session's duration is measured up to
                // the summary's lastUpdatedAt, falling back to integratedAt. Both edit callbacks
                // are null, which makes the cards read-only.
                DetailMetrics(summaryEvent, referenceNow = summaryEvent.lastUpdatedAt ?: summaryEvent.integratedAt, onEditUnitPrice = null, onEditTotalCost = null)
                DetailLocation(summaryEvent.locationName.orEmpty())
            }
            // Nothing requested yet or still loading, and no detail to show
            (uiState.phase == ChargingContentPhase.IDLE || uiState.phase == ChargingContentPhase.LOADING) && event == null -> {
                DetailLoading()
            }
            // Reached only with neither detail nor summary, so the failure card replaces all
            // content.
            uiState.phase == ChargingContentPhase.ERROR && event == null -> {
                DetailFailure(uiState.errorMessage ?: "充电详情加载失败") { adapter.dispatch(ChargingFeatureAction.Retry(ChargingRetryTarget.DETAIL, uiState.sessionId)) }
            }
            // Detail is absent even though the phase is neither loading nor error, so the record
            // is reported as not found.
            event == null -> DetailEmpty()
            else -> {
                // A failed refresh on top of already loaded detail shows a notice and a retry, and
                // keeps the previous data.
                uiState.errorMessage?.let {
                    DetailNotice("更新失败：$it，已保留上次详情。")
                    DetailAction("重试更新") { adapter.dispatch(ChargingFeatureAction.Retry(ChargingRetryTarget.DETAIL, uiState.sessionId)) }
                }
                // The status detail is computed against frame.now, so the remaining-time estimate
                // updates with each clock tick.
                DetailHero(event, detailStatusDescription(event, samples, frame.now))
                DetailMetrics(
                    event,
                    referenceNow = frame.now,
                    onEditUnitPrice = if (editable && DetailPricingField.UNIT_PRICE.canEdit(pricingSession, uiState.sessionId)) {
                        { editingField.value = DetailPricingField.UNIT_PRICE }
                    } else null,
                    onEditTotalCost = if (editable && !event.charging && DetailPricingField.TOTAL_COST.canEdit(pricingSession, uiState.sessionId)) {
                        { editingField.value = DetailPricingField.TOTAL_COST }
                    } else null
                )
                // Chart and cards share frame.now, so an ongoing AC chart end and the live
                // duration move together.
                DetailPowerChart(event, samples, frame.now)
                DetailLocation(event.locationName.orEmpty())
            }
        }
    }

// Status line with icon and optional detail, followed by the charged energy.
@Composable
private fun DetailHero(session: ChargingEvent, statusDetail: String = "") {
    val status = detailStatusText(session)
    // Incomplete wins over charging, matching the order used by detailStatusText.
    val icon = when {
        session.incomplete -> R.drawable.charging_detail_incomplete
        session.charging -> R.drawable.charging_detail_active
        else -> R.drawable.charging_detail_complete
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Shifted down 10dp so the status line sits closer to the large energy value below it.
        Row(
            Modifier.offset(y = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(painterResource(icon), null, Modifier.size(20.dp), DetailTitle)
            Spacer(Modifier.width(2.dp))
            MaodouText(
                status,
                color = DetailTitle,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                style = DetailTextStyle
            )
            // The separator and detail appear only when a detail string exists. The detail takes
            // the remaining width and can shrink to 70% before it is clipped.
            if (statusDetail.isNotBlank()) {
                MaodouText(" · ", color = DetailTitle, fontSize = 16.sp, style = DetailTextStyle)
                DetailFittedText(
                    AnnotatedString(statusDetail),
                    16f,
                    0.7f,
                    FontWeight.Medium,
                    DetailTitle,
                    Modifier.weight(1f)
                )
            }
        }
        // Large 88sp energy figure with a 20sp unit; it may shrink to 72% to fit narrow screens.
        DetailValue(
            formatDetailNumber(session.energyKilowattHours, 1),
            "kWh",
            Modifier.semantics {
                // The spoken label repeats the value with its unit, for example 40.4 becomes "充电量
                // 40.4 kWh", or just "--" when energy is missing.
                contentDescription = "充电量 " + formatDetailMetric(session.energyKilowattHours, "kWh", 1)
            },
            88f,
            20f,
            0.72f,
            FontWeight.Bold,
            MaodouColors.primaryText
        )
    }
}

// Lays out the metric cards for one charging session: battery level, added range, total cost and duration.
@Composable
private fun DetailMetrics(
    event: ChargingEvent,
    referenceNow: Instant?,
    onEditUnitPrice: (() -> Unit)?,
    onEditTotalCost: (() -> Unit)?
) {
    // A running session prefers the live state of charge and a finished one prefers the end value;
    // each falls back to the other when missing.
    val stateOfCharge = if (event.charging) {
        event.telemetry.currentStateOfChargePercent
            ?: event.telemetry.endStateOfChargePercent
    } else {
        event.telemetry.endStateOfChargePercent
            ?: event.telemetry.currentStateOfChargePercent
    }
    val unit = detailCurrencyUnit(event.currency)
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            DetailMetricCard(
                title = "电池电量",
                value = formatDetailNumber(stateOfCharge, decimals = 0),
                subtitle = detailSocRange(event),
                modifier = Modifier.weight(1f),
                unit = "%",
                progress = stateOfCharge?.let { (it / 100.0).toFloat() },
                targetProgress = detailChargeLimit(event)?.let { (it / 100.0).toFloat() }
            )
            DetailMetricCard(
                title = "新增里程",
                value = formatDetailNumber(
                    event.telemetry.addedRangeKilometers,
                    decimals = 0
                ),
                subtitle = detailRangeChange(event),
                modifier = Modifier.weight(1f),
                unit = "km"
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both edit paths live on this card: tapping the value edits the total cost, and
            // tapping the price subtitle edits the unit price.
            DetailMetricCard(
                title = "总费用",
                value = formatDetailMoneyAmount(event.totalCost),
                subtitle = "电价 ${formatDetailNumber(
                    event.electricityUnitPrice,
                    decimals = 2
                )} $unit/kWh",
                modifier = Modifier.weight(1f),
                unit = unit,
                onEditValue = onEditTotalCost,
                onEditSubtitle = onEditUnitPrice
            )
            // A running session has no endedAt, so its duration runs to referenceNow; when both
            // are missing the card shows "--".
            val reportedEndedAt = event.endedAt ?: referenceNow
            DetailMetricCard(
                title = "充电时长",
                value = reportedEndedAt?.let { detailDuration(event, it) } ?: "--",
                subtitle = detailDurationSupportingText(event),
                modifier = Modifier.weight(1f)
            )
        }
    }
}

// Card showing a titled value, an optional battery progress bar and a subtitle;
// the value and the subtitle become tappable when an edit callback is given.
@Composable
private fun DetailMetricCard(
  title: String,
  value: String,
  subtitle: String,
  modifier: Modifier,
  unit: String = "",
  progress: Float? = null,
  targetProgress: Float? = null,
  onEditValue: (() -> Unit)? = null,
  onEditSubtitle: (() -> Unit)? = null
) {
  // The edit-value click covers the whole card and gives a long-press haptic before calling the
  // callback.
  val haptic = LocalHapticFeedback.current
  val valueClick = onEditValue?.let {
    Modifier.clickable(
      role = Role.Button,
      onClick = {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        it()
      }
    )
  } ?: Modifier
  // A fixed 156dp height keeps the two cards in each row the same size whatever their content.
  Column(
    modifier = modifier
      .height(156.dp)
      .detailGlass()
      .then(valueClick)
      .padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 16.dp)
  ) {
    // Title and value merge into one accessibility node with a single spoken label, and it carries
    // its own onClick so screen readers can start the value edit.
    Column(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
      contentDescription = if (unit.isEmpty()) "$title $value" else "$title $value $unit"
      if (onEditValue != null) {
        onClick {
          onEditValue()
          true
        }
      }
    }) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        MaodouText(title, color = DetailTitle, fontSize = 14.sp, lineHeight = 17.sp, fontWeight = FontWeight.Medium, style = DetailTextStyle)
        if (onEditValue != null) {
          MaodouEditIcon(DetailTitle, Modifier.padding(start = 4.dp))
        }
      }
      Spacer(Modifier.height(10.dp))
      DetailValue(value, unit)
    }
    // Flexible spacers push the subtitle to the card bottom, and when there is a progress bar they
    // centre it in the free space.
    Spacer(Modifier.weight(1f))
    if (progress != null) {
      DetailBatteryProgress(progress, targetProgress)
      Spacer(Modifier.weight(1f))
    }
    val subtitleClick = onEditSubtitle?.let {
      Modifier.clickable(
        role = Role.Button,
        onClick = {
          haptic.performHapticFeedback(HapticFeedbackType.LongPress)
          it()
        }
      )
    } ?: Modifier
    // The subtitle row has its own click and semantics, separate from the card-wide value click,
    // so the unit price can be edited on its own.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .then(subtitleClick)
        .semantics(mergeDescendants = true) {
          contentDescription = subtitle
          if (onEditSubtitle != null) {
            onClick {
              onEditSubtitle()
              true
            }
          }
        },
      verticalAlignment = Alignment.CenterVertically
    ) {
      // fill = false lets the text keep its natural width so the edit icon sits right after it
      // instead of at the far edge.
      DetailFittedText(AnnotatedString(subtitle), fontSize = 13f, minScale = 0.7f, weight = FontWeight.Normal, color = DetailMuted, modifier = Modifier.weight(1f, fill = false))
      if (onEditSubtitle != null) {
        MaodouEditIcon(DetailMuted, Modifier.padding(start = 4.dp))
      }
    }
  }
}

@Composable
private fun Modifier.detailMetricClickable(onClick: (() -> Unit)?): Modifier {
    val feedback = LocalHapticFeedback.current
    return this.then(
        if (onClick == null) {
            Modifier
        } else {
            Modifier.clickable {
                feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                onClick()
            }
        }
    )
}

@Composable
private fun Modifier.detailMetricDescription(title: String, value: String, unit: String, onClick: (() -> Unit)?): Modifier =
    this.semantics {
        contentDescription = buildString {
            append(title)
            append("，")
            append(value)
            append(" ")
            append(unit)
            if (onClick != null) append("，编辑")
        }
    }

@Composable
private fun Modifier.detailPriceClickable(onClick: (() -> Unit)?): Modifier {
    val feedback = LocalHapticFeedback.current
    return this.then(
        if (onClick == null) {
            Modifier
        } else {
            Modifier.clickable {
                feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                onClick()
            }
        }
    )
}

@Composable
private fun Modifier.detailPriceDescription(value: String, onClick: (() -> Unit)?): Modifier =
    this.semantics {
        contentDescription = buildString {
            append(value)
            if (onClick != null) append("，编辑电价")
        }
    }

/**
 * Builds the value-plus-unit text and hands it to DetailFittedText with tabular digits, so the
 * width does not jump as digits change.
 */
@Composable
private fun DetailValue(
    value: String,
    unit: String = "",
    modifier: Modifier = Modifier,
    fontSize: Float = 30f,
    unitFontSize: Float = 16f,
    minScale: Float = 0.45f,
    weight: FontWeight = FontWeight.ExtraBold,
    color: Color = DetailValueColor
) {
    val annotated = buildAnnotatedString {
        // A value with a unit becomes the value, a 4sp space and the unit in the unit colour and
        // size.
        if (unit.isNotBlank()) {
            append(value)
            withStyle(SpanStyle(fontSize = 4.sp, letterSpacing = 1.sp)) { append(" ") }
            withStyle(SpanStyle(color = DetailUnit, fontSize = unitFontSize.sp)) { append(unit) }
        } else {
            // Hour/minute words get the unit style, whitespace becomes a narrow spacer
            Regex("小时|分钟|\\s+|[^\\s小时分钟]+").findAll(value).forEach { match ->
                val token = match.value
                // For a duration such as "5 小时 37 分钟", the regex yields "5", " ", "小时", " ", "37",
                // " ", "分钟": digits stay large, the unit words get the unit style and each space
                // becomes a 4sp gap.
                if (token == "小时" || token == "分钟") {
                    withStyle(SpanStyle(color = DetailUnit, fontSize = unitFontSize.sp)) { append(token) }
                } else if (token.isBlank()) {
                    withStyle(SpanStyle(fontSize = 4.sp, letterSpacing = 1.sp)) { append(" ") }
                } else {
                    append(token)
                }
            }
        }
    }
    DetailFittedText(
        value = annotated,
        fontSize = fontSize,
        minScale = minScale,
        weight = weight,
        color = color,
        modifier = modifier,
        tabularDigits = true
    )
}

// Shrinks the text (down to minScale) so that it fits the available width on one line.
@Composable
private fun DetailFittedText(
    value: AnnotatedString,
    fontSize: Float,
    minScale: Float,
    weight: FontWeight,
    color: Color,
    modifier: Modifier = Modifier,
    tabularDigits: Boolean = false
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val baseStyle = DetailTextStyle.copy(
            color = color,
            fontSize = fontSize.sp,
            fontWeight = weight,
            fontFeatureSettings = if (tabularDigits) "tnum" else null,
            lineHeight = (fontSize * 1.2f).sp
        )
        // Measured once at full size on a single line, giving the width the text would need
        // unscaled.
        val measuredWidth = measurer.measureMaodou(value, baseStyle, softWrap = false, maxLines = 1).size.width
        val targetWidthPx = with(density) { maxWidth.toPx() }
        // The scale is available width over needed width, clamped to the range from minScale to 1.
        // For example, 150px available and 200px needed gives 0.75; 300px needed gives 0.5, raised
        // to a 0.7 minScale, and the text is then clipped. coerceAtLeast(1) avoids dividing by
        // zero for empty text.
        val scale = ((targetWidthPx / measuredWidth.coerceAtLeast(1)).coerceIn(minScale, 1f))
        // Span styles carry absolute sp sizes that the base style does not affect, so each sp font
        // size and letter spacing is multiplied by the same scale; other units stay as they are.
        val scaledValue = AnnotatedString(
            value.text,
            spanStyles = value.spanStyles.map { range ->
                val style = range.item
                AnnotatedString.Range(
                    style.copy(
                        fontSize = if (style.fontSize.isSp) (style.fontSize.value * scale).sp else style.fontSize,
                        letterSpacing = if (style.letterSpacing.isSp) (style.letterSpacing.value * scale).sp else style.letterSpacing
                    ),
                    range.start,
                    range.end
                )
            }
        )
        // The line height is scaled with the font so the shrunken text does not keep the full-size
        // line box.
        MaodouText(
            text = scaledValue,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
            style = baseStyle.copy(
                fontSize = (fontSize * scale).sp,
                lineHeight = (fontSize * scale * 1.2f).sp
            )
        )
    }
}

// Battery progress bar of the charging detail screen. It draws a rounded track, an optional
// target bar and the current progress bar, and it describes the level to accessibility services.
@Composable
private fun DetailBatteryProgress(progress: Float, targetProgress: Float?) {
    // The spoken level is clamped to 0–100%, even if the telemetry value falls outside that range.
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(14.dp)
            .semantics { contentDescription = "当前电量 ${formatDetailNumber(progress.coerceIn(0f, 1f) * 100.0, 0)}%" },
    ) {
        // The bar is 6dp thick and centred vertically in the 14dp canvas, so it starts 4dp from
        // the top.
        val y = (size.height - 6.dp.toPx()) / 2f
        val h = 6.dp.toPx()
        // The rounded track doubles as a clip, so the square fills drawn inside it get rounded
        // ends.
        val clipPath = Path().apply {
            addRoundRect(RoundRect(0f, y, size.width, y + h, CornerRadius(h / 2f)))
        }
        drawPath(clipPath, MaodouColors.overlayBackground)
        clipPath(clipPath) {
            // The translucent target is drawn first so the solid current progress covers its
            // start.
            targetProgress?.also { target ->
                drawRect(
                    MaodouColors.chargingProgress.copy(alpha = 0.3f),
                    Offset(0f, y),
                    Size(size.width * target.coerceIn(0f, 1f), h),
                )
            }
            drawRect(
                MaodouColors.chargingProgress,
                Offset(0f, y),
                Size(size.width * progress.coerceIn(0f, 1f), h),
            )
        }
    }
}

private object DetailIcon {
    const val back = "chevron.backward"
}

@Composable
private fun DetailPowerChart(
    event: ChargingEvent,
    samples: List<ChargingSample>,
    referenceNow: Instant
) {
    // AC sessions show peak and average power; DC sessions show delivered energy and loss.
    val acCharging = isAcChargingSession(event, samples)
    // Only finite sample powers count towards the peak, the chart's vertical scale and the
    // empty-chart message.
    val powers = samples
        .mapNotNull { sample -> sample.powerKilowatts?.takeIf(Double::isFinite) }
    // The peak is the larger of the reported peak and the highest sample, and it is null when both
    // are missing.
    val peakKw = listOf(event.telemetry.peakPowerKilowatts?.takeIf(Double::isFinite), powers.maxOrNull())
        .filterNotNull()
        .maxOrNull()
    // AC sessions may derive the average from energy and elapsed time, while DC uses only the
    // stored average; a non-finite result becomes null and prints as "--".
    val averageKw = (if (acCharging) detailAveragePower(event, referenceNow) else event.averagePowerKilowatts)
        .takeIf { it?.isFinite() == true }
    val textMeasurer = rememberTextMeasurer()
    val profileStart = samples.firstNotNullOfOrNull { it.sampledAt }
    val profileEnd = samples.asReversed().firstNotNullOfOrNull { it.sampledAt }
    // The end is endedAt; otherwise referenceNow for an ongoing AC session, otherwise
    // integratedAt.
    val profileEndValue = event.endedAt
        ?: if (event.charging && acCharging) referenceNow else null
        ?: event.integratedAt
    // The time axis is widened to the earliest and latest of the session bounds and the sample
    // timestamps, so no sample falls outside it.
    val profileStartValue = listOfNotNull(event.startedAt, profileStart).minOrNull()
    val profileEndValueResolved = listOfNotNull(profileEndValue, profileEnd).maxOrNull()

    Column(Modifier.fillMaxWidth().detailGlass().padding(bottom = 16.dp)) {
        Column(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            MaodouText(
                if (acCharging) "最高功率" else "充电桩输出",
                fontSize = 14.sp,
                color = DetailTitle,
                fontWeight = FontWeight.Medium,
                lineHeight = 17.sp,
                style = DetailTextStyle
            )
            // DC shows integrated energy and its loss. The " kWh" suffix is removed from the loss
            // text because the unit string supplies it, and "--" passes through unchanged.
            DetailValue(
                value = formatDetailNumber(if (acCharging) peakKw else event.integratedEnergyKilowattHours, 1),
                unit = if (acCharging) {
                    "kW（平均 ${formatDetailNumber(averageKw, 1)} kW）"
                } else {
                    "kWh · 损耗 ${detailDisplayedLoss(event).removeSuffix(" kWh")} kWh"
                }
            )
        }
        Spacer(Modifier.height(4.dp))
        Box(Modifier.fillMaxWidth().height(174.dp), contentAlignment = Alignment.TopStart) {
            // acCharging is passed as the compact flag, so AC charts get grid lines and no average
            // or peak markers, while DC charts get those markers and no grid.
            Canvas(Modifier.fillMaxSize().semantics { describeDetailPowerChart(powers) }) {
                drawDetailPowerCanvas(acCharging, powers, averageKw, profileStartValue, profileEndValueResolved, samples, textMeasurer)
            }
            // Overlays a message when no sample had a usable power; the canvas then draws only its
            // axis labels.
            if (powers.isEmpty()) {
                MaodouText(
                    "暂无功率样本",
                    Modifier.align(Alignment.Center),
                    DetailMuted,
                    fontSize = 13.sp,
                    style = DetailTextStyle
                )
            }
        }
    }
}

private data class ChartTick(
    val ratio: Float,
    val label: String
)

/**
 * Returns the stored finite average if there is one. Otherwise it returns integrated energy
 * divided by elapsed hours, for example 40.4 kWh over 20,220 s (5.6167 h) gives about 7.19 kW.
 */
fun detailAveragePower(session: ChargingEvent, referenceNow: Instant): Double? {
    val finalAverage = session.averagePowerKilowatts?.takeIf(Double::isFinite)
    if (finalAverage != null) return finalAverage
    val energy = session.integratedEnergyKilowattHours
    val from = session.startedAt
    /**
     * Elapsed time ends at endedAt, at referenceNow while charging, or at integratedAt for a
     * finished session without an end.
     */
    val to = session.endedAt ?: if (session.charging) referenceNow else session.integratedAt
    /**
     * A missing start, a missing end or a non-positive span gives no duration, so the function
     * returns null instead of dividing by zero.
     */
    val duration = from?.let { start ->
        to?.toEpochMilli()?.minus(start.toEpochMilli())?.takeIf { it > 0L }
    }
    return if (energy != null && energy.isFinite() && duration != null) {
        energy / (Duration.ofMillis(duration).toMillis().toDouble() / 3_600_000.0)
    } else null
}

// Smooth curve through the points; inner tangents are the harmonic mean of the neighbouring slopes.
private fun detailPowerPath(points: List<Offset>): Path = Path().apply {
    val first = points.firstOrNull() ?: return@apply
    moveTo(first.x, first.y)
    // With fewer than three points there are not enough slopes for tangents, so the points are
    // joined by straight lines.
    if (points.size < 3) {
        points.drop(1).forEach { lineTo(it.x, it.y) }
        return@apply
    }
    val slopes = mutableListOf<Float>()
    var previous = points.first()
    points.drop(1).forEach { current ->
        val dx = current.x - previous.x
        // A near-zero horizontal step gets slope 0, which keeps the tangents finite when two
        // points share an x.
        slopes += if (abs(dx) <= 0.001f) 0f else (current.y - previous.y) / dx
        previous = current
    }
    val tangents = FloatArray(points.size)
    tangents[0] = slopes.first()
    tangents[points.lastIndex] = slopes.last()
    for (index in 1 until points.lastIndex) {
        val before = slopes[index - 1]
        val after = slopes[index]
        // At a local peak or valley, where the slopes change sign or one is zero, the tangent is
        // flat so the curve does not overshoot. Otherwise it is the harmonic mean: slopes 2 and 6
        // give 2·2·6/8 = 3.
        tangents[index] = if (before * after <= 0f) 0f else (2f * before * after / (before + after))
    }
    var index = 0
    points.zipWithNext().forEach { (current, next) ->
        val dx = next.x - current.x
        // Each span is a cubic Bézier whose control points sit at one and two thirds of dx along
        // the endpoint tangents, the Bézier form of a Hermite curve.
        val c1x = current.x + dx / 3f
        val c2x = next.x - dx / 3f
        val c1y = current.y + tangents[index] * dx / 3f
        val c2y = next.y - tangents[index + 1] * dx / 3f
        cubicTo(c1x, c1y, c2x, c2y, next.x, next.y)
        index += 1
    }
}

@Composable private fun DetailLocation(location: String) {
    // A blank location shows a fixed fallback text instead of an empty card, and a present one has
    // its administrative prefix removed first.
    val address = if (location.isNotBlank()) trimAdministrativePrefix(location) else "地址信息不足"
    Row(
        Modifier.fillMaxWidth().detailGlass().semantics(mergeDescendants = true) { contentDescription = "充电地点 $address" }.padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(R.drawable.charging_detail_location),
            contentDescription = null, Modifier.width(24.dp).height(30.dp), MaodouColors.primaryText
        )
        MaodouText(
            address, Modifier.weight(1f), MaodouColors.primaryText, fontSize = 16.sp, fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis, maxLines = 2, style = DetailTextStyle
        )
    }
}

/**
 * Dialog for editing one price field. The input and local error are saved per event and field, and
 * the save state comes from ChargingDetailFeatureScreen.
 */
@Composable private fun DetailPricingEditor(
    field: DetailPricingField,
    session: ChargingEvent,
    saveState: ChargingPriceSaveState,
    saveError: String?,
    onDismiss: () -> Unit,
    onSave: (Double?, Double?) -> Unit
) {
    val haptics = LocalHapticFeedback.current
    // Pre-filled from the current value of the edited field, see createPriceState.
    val priceInput = rememberSaveable(session.eventId, field) { createPriceState(field, session) }
    val inputError = rememberSaveable(session.eventId, field) { createNullableTextState() }
    val isSaving = saveState == ChargingPriceSaveState.SAVING
    val isUnitPrice = field == DetailPricingField.UNIT_PRICE
    val title = if (isUnitPrice) "编辑电价" else "编辑总费用"
    val currencyUnit = detailCurrencyUnit(session.currency)
    // The unit shown for unit price is currency per kWh, and for total cost just the currency.
    val energyUnit = if (isUnitPrice) "$currencyUnit/千瓦时" else currencyUnit
    val priceLabel = if (isUnitPrice) "电价（$energyUnit）" else "总费用（$energyUnit）"
    // The dismiss callback runs only when no save is in flight, so tapping outside the dialog
    // cannot abandon a pending save.
    IosAlertDialog(
        { runIfNotReadOnly(isSaving, onDismiss) },
        { detailPricingActionButton(isSaving, haptics, priceInput, field, inputError, onSave) },
        Modifier,
        { DetailPricingCancelButton(haptics, onDismiss, isSaving) },
        { detailPricingValueText(title) },
        { detailPricingInput(isUnitPrice, priceLabel, isSaving, priceInput, inputError, saveError, saveState, energyUnit) },
        4.dp
    )
}

// Validates the entered price for the selected field; shows an error or saves the value.
private fun confirmDetailPricing(
    feedback: HapticFeedback,
    field: DetailPricingField,
    onSave: (pricePerKwh: Double?, totalCost: Double?) -> Unit,
    priceState: MutableState<String>,
    errorState: MutableState<String?>
) {
    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
    // Commas are accepted as the decimal mark, and any unparsable or non-finite text becomes null
    // and fails validation.
    val value = parseDetailPrice(priceState.value)
    val error = when (field) {
        // Unit price must be in (0, 100] and total cost in [0, 1,000,000]. An input of 0 is
        // therefore rejected as a unit price but accepted as a total cost.
        DetailPricingField.UNIT_PRICE ->
            if (value == null || value <= 0.0 || value > 100.0) "电价必须大于 0 且不超过 100 元" else null

        DetailPricingField.TOTAL_COST ->
            if (value == null || value < 0.0 || value > 1_000_000.0) "总费用必须在 0 到 1000000 元之间" else null
    }
    // Only the edited field is sent and the other is null. An error stays visible until the next
    // keystroke clears it in onPriceInputChanged.
    if (error != null) {
        errorState.value = error
    } else if (field == DetailPricingField.UNIT_PRICE) {
        onSave(value, null)
    } else {
        onSave(null, value)
    }
}

@Composable
private fun RowScope.DetailPricingButtonLabel(saving: Boolean) {
    MaodouText(text = if (saving) "保存中…" else "保存")
}

@Composable
private fun DetailGlassCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .detailGlass()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        content = content
    )
}

@Composable
private fun DetailNotice(message: String, actionLabel: String? = null, onAction: () -> Unit = {}) {
    val haptic = LocalHapticFeedback.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaodouColors.danger.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MaodouText(
            text = message,
            modifier = Modifier.weight(1f),
            color = MaodouColors.primaryText.copy(alpha = 0.78f),
            fontSize = 13.sp
        )
        actionLabel?.let { label ->
            MaodouText(
                text = label,
                modifier = Modifier
                    .clickable {
                        haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                        onAction()
                    }
                    .semantics { role = Role.Button }
                    .padding(6.dp),
                color = MaodouColors.linkText,
                fontSize = 13.sp
            )
        }
    }
}

@Composable
private fun DetailLoading() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = MaodouColors.primaryText)
    }
}

@Composable
private fun DetailEmpty() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp),
        contentAlignment = Alignment.Center,
    ) {
        MaodouText(text = "未找到这条充电记录", color = DetailMuted)
    }
}

@Composable
private fun DetailFailure(message: String, retry: () -> Unit) {
    DetailGlassCard {
        DetailFailureContent(message, retry)
    }
}

@Composable
private fun DetailAction(title: String, onClick: () -> Unit) {
    val haptic = LocalHapticFeedback.current
    val actionModifier = Modifier
        .fillMaxWidth()
        .height(48.dp)
        .detailGlass()
    Box(
        modifier = actionModifier.clickable {
            haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
            onClick()
        }.semantics {
            role = Role.Button
            contentDescription = title
        },
        contentAlignment = Alignment.Center,
    ) {
        MaodouText(text = title, color = MaodouColors.primaryText, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun ColumnScope.DetailFailureContent(message: String, onRetry: () -> Unit) {
    MaodouText("加载失败", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = MaodouColors.primaryText)
    MaodouText(message, fontSize = 14.sp, color = MaodouColors.danger)
    DetailAction("重试", onRetry)
}

/**
 * Incomplete takes priority, then charging; any other session counts as completed.
 */
fun detailStatusText(session: ChargingEvent): String = when {
    session.incomplete -> "记录不完整"
    session.charging -> "正在充电"
    else -> "充电完成"
}

/**
 * A running session shows the remaining time and a finished one shows its charging type.
 */
fun detailStatusDescription(
    session: ChargingEvent,
    samples: List<ChargingSample>,
    referenceNow: Instant
): String {
    if (session.charging) {
        // estimatedEndAt is preferred; the telemetry TimeToFullCharge hours are used only when the
        // end is missing or already passed. For example, 1.25 h becomes 4,500 s, shown as "1 小时 15
        // 分钟", and no positive value gives "--".
        val remaining = session.estimatedEndAt?.let { endAt ->
            Duration.between(referenceNow, endAt).seconds.takeIf { it > 0 }
        } ?: detailTelemetryNumber(session, bucket = "latest", field = "TimeToFullCharge")?.let { hours ->
            (hours * 3_600.0).toLong().takeIf { it > 0 }
        }
        return "预计剩余 ${remaining?.let(::detailCompactRemaining) ?: "--"}"
    }

    return chargingTypeText(session, samples)
}

/**
 * Labels AC and DC sessions differently, and DC is further split by charger type or brand; an
 * unknown source gives an empty string, which hides the status detail in DetailHero.
 */
fun chargingTypeText(
    session: ChargingEvent,
    samples: List<ChargingSample>
): String {
    val fastChargerType = normalizedFastChargerType(session.telemetry.fastChargerType)
    return when (knownChargingSource(session, samples, fastChargerType)) {
        "ac" -> "\u5bb6\u5145"
        "dc" -> if (
            fastChargerType == "supercharger" ||
            fastChargerType == "tesla" ||
            session.telemetry.fastChargerBrand.equals("Tesla", ignoreCase = true)
        ) "\u8d85\u7ea7\u5feb\u5145" else "\u5feb\u5145"
        else -> ""
    }
}

/**
 * When the source is unknown, the session counts as AC only if it reports AC energy and no DC
 * energy.
 */
fun isAcChargingSession(session: ChargingEvent, samples: List<ChargingSample>): Boolean = when (
    knownChargingSource(session, samples)
) {
    "ac" -> true
    "dc" -> false
    else -> (session.telemetry.acEnergyKilowattHours ?: 0.0) > 0 &&
        !((session.telemetry.dcEnergyKilowattHours ?: 0.0) > 0)
}

/**
 * Resolves "ac" or "dc" in priority order: the session's own source, then the charger type, then
 * the source of the sample with the highest sampleId. It returns null when none of them decides.
 */
private fun knownChargingSource(
    session: ChargingEvent,
    samples: List<ChargingSample>,
    fastChargerType: String = normalizedFastChargerType(session.telemetry.fastChargerType)
): String? {
    session.source?.lowercase()?.let { source ->
        if (source == "ac" || source == "dc") return source
    }

    when (fastChargerType) {
        "acsinglewirecan", "mcsinglewirecan" -> return "ac"
        "supercharger", "gb", "tesla", "combo", "chademo" -> return "dc"
    }

    return samples.maxByOrNull { it.sampleId }
        ?.source
        ?.lowercase()
        ?.takeIf { it == "ac" || it == "dc" }
}

/**
 * Separators and case are removed first, then the prefix. For example "FAST_CHARGER_1" becomes
 * "fastcharger1", then "1", then "supercharger"; unmapped values pass through as they are.
 */
private fun normalizedFastChargerType(value: String?): String {
    val normalized = value.orEmpty()
        .lowercase()
        .replace("_", "")
        .replace("-", "")
        .replace(" ", "")
        .removePrefix("fastcharger")
    return when (normalized) {
        "1" -> "supercharger"
        "2" -> "chademo"
        "3" -> "gb"
        "4" -> "acsinglewirecan"
        "5" -> "combo"
        "6" -> "mcsinglewirecan"
        "7" -> "other"
        "8" -> "sna"
        else -> normalized
    }
}

/**
 * Locale.US forces a dot decimal mark whatever the device locale; null or non-finite input gives
 * "--". For example 78.6 with 0 decimals prints "79".
 */
fun formatDetailNumber(value: Double?, decimals: Int): String {
    val finite = value?.takeIf { it.isFinite() } ?: return "--"
    return "%.${decimals}f".format(Locale.US, finite)
}

fun formatDetailMetric(
    value: Double?,
    unit: String,
    decimals: Int = 1
): String {
    val number = formatDetailNumber(value, decimals)
    // The unit is omitted when there is no number, so a missing value reads "--" and not "-- kWh".
    return if (number == "--") number else "$number $unit"
}

/**
 * Rounds up to one decimal, so 12.01 becomes "12.1". BigDecimal.valueOf starts from the Double's
 * shortest text, so 12.1 stays 12.1. Negative amounts print as "--".
 */
fun formatDetailMoneyAmount(value: Double?): String {
    val amount = value?.takeIf { it.isFinite() && it >= 0.0 } ?: return "--"
    return BigDecimal.valueOf(amount)
        .setScale(1, RoundingMode.CEILING)
        .toPlainString()
}

/**
 * A missing, blank, CNY or RMB code maps to the yuan character; any other code is shown trimmed
 * and upper-cased.
 */
fun detailCurrencyUnit(currency: String?): String {
    return when (val unit = currency?.trim()?.uppercase()) {
        null, "", "CNY", "RMB" -> "元"
        else -> unit
    }
}

/**
 * Two-decimal text used to pre-fill the unit price input; missing or negative prices give an empty
 * field.
 */
fun formatDetailPriceInput(value: Double?): String = value
    ?.takeIf { it.isFinite() && it >= 0.0 }
    ?.let { String.format(Locale.ROOT, "%.2f", it) }
    .orEmpty()

/**
 * Returns null for empty or unparsable text, and also for results such as Infinity from very long
 * digit strings.
 */
fun parseDetailPrice(value: String): Double? = value
    .replace(',', '.')
    .trim()
    .takeIf { it.isNotEmpty() }
    ?.toDoubleOrNull()
    ?.takeIf { it.isFinite() }

/**
 * Hour and minute in the device's current time zone.
 */
fun formatDetailInstant(value: Instant?): String {
    if (value == null) return "--"
    return value.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
}

/**
 * Measured to endedAt, or to referenceNow while charging; a finished session without an end gives
 * "--", and negative spans count as zero. For example, 20,220 s is 337 minutes, shown as "5 小时 37
 * 分钟", while 125 s shows as "00:02:05".
 */
fun detailDuration(session: ChargingEvent, referenceNow: Instant): String {
    val start = session.startedAt ?: return "--"
    val end = session.endedAt ?: if (session.charging) referenceNow else return "--"
    val seconds = floor(Duration.between(start, end).toMillis().coerceAtLeast(0) / 1_000.0).toLong()
    val minutes = seconds / 60
    if (minutes >= 60) {
        return "${minutes / 60} 小时 ${minutes % 60} 分钟"
    }
    val hours = seconds / 3_600
    val clock = seconds % 3_600
    return String.format(Locale.US, "%02d:%02d:%02d", hours, clock / 60, clock % 60)
}

fun detailDurationSupportingText(session: ChargingEvent): String {
    val start = session.startedAt ?: return "--"
    val startTime = formatDetailInstant(start)
    // An ongoing session shows a charging label in place of the end time.
    val endTime = session.endedAt?.let(::formatDetailInstant) ?: if (session.charging) "正在充电" else "--"
    val startDate = start.atZone(ZoneId.systemDefault()).toLocalDate()
    val endDate = session.endedAt?.atZone(ZoneId.systemDefault())?.toLocalDate()
    val dateFormat = DateTimeFormatter.ofPattern("M月d日", Locale.getDefault())
    // The date range appears only when the session ends on a different day than it started, as in
    // "9月30日–10月1日".
    val dateText = if (endDate == null || endDate == startDate) {
        startDate.format(dateFormat)
    } else {
        "${startDate.format(dateFormat)}–${endDate.format(dateFormat)}"
    }
    return "$startTime – $endTime（$dateText）"
}

/**
 * Durations of an hour or more use hour and minute words; shorter ones use mm:ss, for example 125
 * s gives "02:05".
 */
fun detailChartDuration(start: Instant?, end: Instant?): String {
    if (start == null || end == null) return "--"
    val seconds = Duration.between(start, end).seconds.coerceAtLeast(0)
    val minutes = seconds / 60
    if (minutes >= 60) {
        return "${minutes / 60} 小时 ${minutes % 60} 分钟"
    }
    return String.format(Locale.US, "%02d:%02d", minutes, seconds % 60)
}

private fun detailCompactRemaining(seconds: Long): String {
    // Minutes are rounded up with a minimum of one, so 61 s shows "2 分钟" and 30 s shows "1 分钟".
    val totalMinutes = max(ceil(seconds / 60.0).toLong(), 1)
    return if (totalMinutes >= 60) {
        "${totalMinutes / 60} 小时 ${totalMinutes % 60} 分钟"
    } else {
        "$totalMinutes 分钟"
    }
}

/**
 * Needs both a finite start and end percentage; the end follows the same running or finished
 * preference as the battery card. For example, 22.4 and 78.6 give "22% → 79%".
 */
fun detailSocRange(session: ChargingEvent): String {
    val start = session.telemetry.startStateOfChargePercent
        ?.takeIf { it.isFinite() }
        ?: return "--"
    val end = if (session.charging) {
        session.telemetry.currentStateOfChargePercent ?: session.telemetry.endStateOfChargePercent
    } else {
        session.telemetry.endStateOfChargePercent ?: session.telemetry.currentStateOfChargePercent
    }?.takeIf { it.isFinite() } ?: return "--"
    return "${formatDetailNumber(start, 0)}% → ${formatDetailNumber(end, 0)}%"
}

/**
 * Only limits in (0, 100] are kept, so a zero or out-of-range limit draws no target bar.
 */
fun detailChargeLimit(session: ChargingEvent): Double? = detailTelemetryNumber(
    session,
    bucket = "latest",
    field = "ChargeLimitSoc"
)?.takeIf { it > 0.0 && it <= 100.0 }

/**
 * Both readings are multiplied by 1.609344 before they are labelled km. For example, 64.0 becomes
 * 103 km and 227.42 becomes 366 km.
 */
fun detailRangeChange(session: ChargingEvent): String {
    val start = detailTelemetryNumber(session, bucket = "start", field = "RatedRange") ?: return "--"
    val end = detailTelemetryNumber(session, bucket = "latest", field = "RatedRange") ?: return "--"
    return "${formatDetailNumber((start * 1.609344), 0)} km → ${formatDetailNumber((end * 1.609344), 0)} km"
}

/**
 * A valid reported loss is required, but the figure shown is the difference of the two rounded
 * energies on screen, so the numbers always add up visually. For example, 42.0 minus 40.4 gives
 * "1.6 kWh", and a negative difference gives "--".
 */
fun detailDisplayedLoss(session: ChargingEvent): String {
    val lossValue = session.lossEnergyKilowattHours
        ?.takeIf { it.toDouble().isFinite() && it.toDouble() >= 0.0 }
        ?: return "--"
    val used = formatDetailNumber(session.integratedEnergyKilowattHours, 1)
        .toBigDecimalOrNull() ?: return "--"
    val billed = formatDetailNumber(session.energyKilowattHours, 1)
        .toBigDecimalOrNull() ?: return "--"
    val displayedLoss = used.subtract(billed)
    return if (displayedLoss.signum() >= 0) {
        "${displayedLoss.toPlainString()} kWh"
    } else {
        "--"
    }
}

private fun detailTelemetryNumber(session: ChargingEvent, bucket: String, field: String): Double? {
    // Only numeric entries count; strings or nested values in the bucket read as absent.
    val value = detailTelemetryValue(session, bucket, field) as? Number ?: return null
    return value.toDouble().takeIf { it.isFinite() }
}

private fun detailTelemetryValue(session: ChargingEvent, bucket: String, field: String): Any? {
    // Telemetry values are grouped in buckets such as "start" and "latest", and each bucket is a
    // map from field name to raw value.
    val sourceBucket = session.telemetry.values[bucket]
    return when (sourceBucket) {
        is Map<*, *> -> sourceBucket[field]
        else -> null
    }
}

// Strips a leading country / province / city / district prefix from a Chinese address,
// falling back to the original value when nothing would remain.
fun trimAdministrativePrefix(value: String): String {
    // Lazy quantifiers make each level take the shortest name ending in its suffix. For example,
    // "广东省深圳市南山区科技园" loses province, city and district and becomes "科技园".
    val trimmed = value.trim()
    val withoutPrefix = Regex(
        """^(?:中国)?(?:(?:[\p{IsHan}]{2,8}?省|内蒙古自治区|广西壮族自治区|西藏自治区|宁夏回族自治区|新疆维吾尔自治区)(?:[\p{IsHan}]{2,12}?(?:市|自治州|地区|盟))?|(?:北京市|天津市|上海市|重庆市)|[\p{IsHan}]{2,8}?市)(?:[\p{IsHan}]{2,10}?(?:区|县|市|旗))?""",
    ).replace(trimmed, "").trim()
    // If the whole address was prefix, for example "北京市", the untrimmed original is returned.
    return withoutPrefix.ifBlank { value }
}

@Preview(showBackground = true)
@Composable
private fun ChargingDetailIosParityPreview() {
    val startedAt = Instant.parse("2026-10-08T16:00:00Z")
    val previewSession = remember {
        ChargingEvent(
            "chg_preview_1009",
            startedAt,
            startedAt.plusSeconds(20_220),
            null,
            40.4,
            42.0,
            startedAt.plusSeconds(20_220),
            7.2,
            0.0,
            null,
            0.3,
            12.1,
            "manual",
            "CNY",
            "示例省示例市示例区示例路1号",
            "毛豆 3",
            "EXAMPLEVIN0000001",
            false,
            "ac",
            Instant.parse("2026-10-08T21:37:00Z"),
            "Complete",
            "completed",
            false,
            false,
            ChargingTelemetry(
                22.4,
                78.6,
                78.6,
                40.4,
                0.0,
                263.0,
                7.1,
                0.0,
                724.0,
                "mcsinglewirecan",
                "Tesla",
                mapOf(
                    "start" to mapOf("RatedRange" to 64.001_232_800_445_4),
                    "latest" to mapOf(
                        "RatedRange" to 227.421_856_358_864_2,
                        "ChargeLimitSoc" to 80.0,
                    ),
                ),
            ),
        )
    }
    val detail = remember {
        ChargingSessionDetail(
            previewSession,
            listOf(
                ChargingSample(1, startedAt, startedAt, "ac", 6.1),
                ChargingSample(2, startedAt.plusSeconds(3_000), null, "ac", 5.8),
                ChargingSample(3, startedAt.plusSeconds(8_000), null, "ac", 4.4),
                ChargingSample(4, startedAt.plusSeconds(14_000), null, "ac", 2.2),
                ChargingSample(
                    5,
                    startedAt.plusSeconds(20_220),
                    null,
                    "ac",
                    0.0,
                ),
            ),
            null,
            false,
            Instant.parse("2026-10-08T21:37:00Z"),
        )
    }

    MaodouTheme {
        val onNavigateRef = remember {
            { _: AppRoute -> Unit }
        }
        val actions = ChargingFeatureAdapter(onNavigateRef)
        val onRefreshRef = remember {
            { Unit }
        }

        ChargingDetailFeatureScreen(
            ChargingDetailUiState(
                previewSession.eventId,
                ChargingContentPhase.CONTENT,
                detail,
            ),
            actions,
            onRefreshRef,
        )
    }
}

/**
 * Used by the lifecycle observer to refresh the clock on resume.
 */
private fun MutableState<Instant>.setChargingDetailInstant(value: Instant) {
    this.value = value
}

private fun MutableState<DetailPricingField?>.setChargingDetailPricingField(value: DetailPricingField?) {
    this.value = value
}

/**
 * Writes the raw text the user typed, without reformatting.
 */
private fun MutableState<String>.setPricingEditorText(value: String) {
    this.value = value
}

private fun MutableState<String>.setPricingEditorNote(value: String) {
    this.value = value
}

@Composable
private fun DetailNavigationBar(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptic = LocalHapticFeedback.current
    Box(modifier = modifier.fillMaxWidth().height(52.dp)) {
        // The click lambda is remembered per haptic and onBack, so it is not recreated on every
        // tick of the screen clock.
        MaodouBackButton(
            onClick = remember(haptic, onBack) {
                {
                    haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                    onBack()
                }
            },
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 16.dp),
        )
        MaodouText(
            text = "充电详情",
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.align(Alignment.Center),
            style = DetailTextStyle,
        )
    }
}

@Composable
private fun DetailBackground(
    preference: PageBackgroundPreference,
    content: @Composable () -> Unit,
) {
    SelectedPageBackgroundSurface(
        preference = preference,
        modifier = Modifier.fillMaxSize(),
    ) {
        content()
    }
}

@Composable
private fun Modifier.detailGlass(): Modifier = maodouGlassCard(
    shape = DetailShape,
)

/**
 * Counts only samples with a finite power, matching the points the chart can draw.
 */
private fun SemanticsPropertyReceiver.describeDetailPowerChart(values: List<Double>) {
    contentDescription = "功率曲线，共 ${values.size} 个有效采样点"
}

// Draws the power chart: axis labels, the power curve split at missing samples with a gradient
// fill, and (when not compact) the average line and the peak marker.
private fun DrawScope.drawDetailPowerCanvas(
    compact: Boolean,
    values: List<Double>,
    averageKw: Double?,
    start: Instant?,
    end: Instant?,
    samples: List<ChargingSample>,
    measurer: TextMeasurer
) {
    // The 42dp left margin holds the y-axis labels, and the 28dp bottom margin holds the zero and
    // duration labels.
    val paddingStart = 42.dp.toPx()
    val paddingEnd = 14.dp.toPx()
    val paddingTop = if (compact) 16.dp.toPx() else 20.dp.toPx()
    val paddingBottom = 28.dp.toPx()
    val right = size.width - paddingEnd
    val bottom = size.height - paddingBottom
    val width = (size.width - paddingStart - paddingEnd).coerceAtLeast(1f)
    val height = (size.height - paddingTop - paddingBottom).coerceAtLeast(1f)
    // The top of the scale is the highest value rounded up to a multiple of 10, and at least 10.
    // For example, 7.2 kW gives 10 and 23 kW gives 30; the average also counts when the chart is
    // not compact.
    val yMax = max(ceil(max(values.maxOrNull() ?: 0.0, if (compact) 0.0 else averageKw ?: 0.0) / 10.0) * 10.0, 10.0)
    val labelStyle = DetailTextStyle.copy(
        color = MaodouColors.lightBackground.copy(alpha = 0.6f),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 15.6.sp
    )

    // Three levels at 0, ½ and 1 of the plot height, labelled for example 0, 5 and 10.
    repeat(3) { index ->
        val ratio = index / 2f
        val y = bottom - height * ratio
        if (compact) {
            drawLine(
                color = MaodouColors.subtleBorder.copy(alpha = 0.32f),
                start = Offset(paddingStart, y),
                end = Offset(right, y),
                strokeWidth = 0.33.dp.toPx()
            )
        }
        // In non-compact mode with data, the zero label is skipped here because it is drawn at the
        // end; with no data the function returns before that, so the loop draws it.
        if (compact || index != 0 || values.isEmpty()) {
            val label = measurer.measureMaodou(formatDetailNumber(ratio * yMax, 0), labelStyle)
            drawText(
                label,
                topLeft = Offset(paddingStart - label.size.width - 7.dp.toPx(), y - label.size.height / 2f)
            )
        }
    }

    if (values.isEmpty()) return
    // Clamped to at least 1 ms so sample positions never divide by zero.
    val sessionDuration = if (start != null && end != null) max((end.toEpochMilli() - start.toEpochMilli()).toDouble(), 1.0) else null
    val segments = mutableListOf<MutableList<Offset>>()
    var current = mutableListOf<Offset>()
    samples.forEachIndexed { index, sample ->
        val power = sample.powerKilowatts?.takeIf { it.isFinite() }
        // A sample without usable power ends the current segment, leaving a gap in the curve.
        if (power == null) {
            if (current.isNotEmpty()) segments += current
            current = mutableListOf()
            return@forEachIndexed
        }
        // When the first sample has power, a baseline point at the left edge comes first so the
        // curve rises from zero.
        if (index == 0) current += Offset(paddingStart, bottom)
        val sampledAt = sample.sampledAt
        // The x position comes from the sample's time within the session when available, otherwise
        // from its index among the samples.
        val ratio = if (sessionDuration != null && start != null && sampledAt != null) {
            ((sampledAt.toEpochMilli() - start.toEpochMilli()).toDouble() / sessionDuration).toFloat()
        } else {
            index.toFloat() / max(samples.lastIndex, 1)
        }.coerceIn(0f, 1f)
        var point = Offset(
            x = paddingStart + ratio * width,
            y = bottom - (power / yMax).toFloat().coerceIn(0f, 1f) * height
        )
        // Points closer than 1.5dp horizontally are merged into their midpoint; the baseline point is kept.
        val previous = current.lastOrNull()
        // The baseline point added for the first sample is never merged away.
        if (previous != null && (index != 0 || current.size > 1) && point.x - previous.x < 1.5.dp.toPx()) {
            point = Offset((point.x + previous.x) / 2f, (point.y + previous.y) / 2f)
            current.removeAt(current.lastIndex)
        }
        current += point
    }
    if (current.isNotEmpty()) segments += current

    segments.forEachIndexed { index, points ->
        val segmentEnd = if (index == segments.lastIndex && current.isNotEmpty()) right else points.last().x
        val path = detailPowerPath(points)
        if (segmentEnd > points.last().x) path.lineTo(segmentEnd, points.last().y)
        // A single point has no area to fill, so only its line (a dot) is drawn.
        if (points.size >= 2) {
            val area = Path().apply {
                addPath(path)
                lineTo(segmentEnd, bottom)
                lineTo(points.first().x, bottom)
                close()
            }
            drawPath(
                path = area,
                brush = Brush.verticalGradient(
                    colors = listOf(MaodouColors.lightBackground.copy(alpha = 0.2f), MaodouColors.lightBackground.copy(alpha = 0f)),
                    startY = paddingTop,
                    endY = bottom
                )
            )
        }
        drawPath(path, MaodouColors.lightBackground, style = Stroke(2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
    // Marks where the curve starts.
    segments.firstOrNull()?.firstOrNull()?.let { drawCircle(MaodouColors.lightBackground, 2.5.dp.toPx(), it) }

    val annotationStyle = labelStyle.copy(color = MaodouColors.lightBackground, fontSize = 11.sp, lineHeight = 13.2.sp)
    if (!compact) {
        // Dashed average line with a right-aligned label above it, kept at least 2dp below the
        // canvas top.
        averageKw?.takeIf { it.isFinite() && it >= 0 }?.let { average ->
            val y = bottom - height * (average / yMax).toFloat().coerceIn(0f, 1f)
            drawLine(
                color = MaodouColors.lightBackground.copy(alpha = 0.65f),
                start = Offset(paddingStart, y),
                end = Offset(right, y),
                strokeWidth = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()))
            )
            val label = measurer.measureMaodou("平均 ${formatDetailNumber(average, 1)} kW", annotationStyle)
            drawText(
                label,
                topLeft = Offset(
                    (right - label.size.width).coerceAtLeast(paddingStart),
                    (y - label.size.height - 5.dp.toPx()).coerceAtLeast(2.dp.toPx())
                )
            )
        }
        // The marker goes on the highest drawn point, with the smallest y. Its label shows the
        // highest sample value; merging can move the point, but the label keeps that value.
        values.maxOrNull()?.takeIf { it > 0 }?.let { peak ->
            val point = segments.flatten().minByOrNull { it.y }
            if (point != null) {
                drawCircle(MaodouColors.lightBackground, 3.dp.toPx(), point)
                val label = measurer.measureMaodou("${formatDetailNumber(peak, 1)} kW", annotationStyle)
                drawText(
                    label,
                    topLeft = Offset(
                        (point.x - label.size.width / 2f).coerceIn(paddingStart, (right - label.size.width).coerceAtLeast(paddingStart)),
                        (point.y - label.size.height - 7.dp.toPx()).coerceAtLeast(2.dp.toPx())
                    )
                )
            }
        }
    }

    // In compact mode a second "0" sits under the left end as the time-axis start; otherwise it
    // marks the bottom of the power axis.
    val zero = measurer.measureMaodou("0", labelStyle)
    drawText(
        zero,
        topLeft = if (compact) Offset(paddingStart, bottom + 8.dp.toPx())
        else Offset(paddingStart - zero.size.width - 7.dp.toPx(), bottom - zero.size.height / 2f)
    )
    // Total time span of the axis, right-aligned under the plot.
    val duration = measurer.measureMaodou(detailChartDuration(start, end), labelStyle)
    drawText(
        duration,
        topLeft = Offset(right - duration.size.width, bottom + 8.dp.toPx())
    )
}

/**
 * Keeps the resumed flag and the clock in step with the host lifecycle; the returned result
 * removes the observer on dispose.
 */
private fun observeLifecycle(
    inspectionMode: Boolean,
    lifecycleOwner: LifecycleOwner,
    resumed: MutableState<Boolean>,
    now: MutableState<Instant>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Previews have no real lifecycle to observe.
    if (inspectionMode) return scope.onDispose {}
    // Every event re-reads the current state, not the event type, so a late pause or a repeated
    // event still leaves the flag correct.
    val observer = LifecycleEventObserver { _, event ->
        resumed.value = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        // Resuming refreshes the clock at once, without waiting for the one-second ticker to
        // restart.
        if (event == Lifecycle.Event.ON_RESUME) now.setChargingDetailInstant(Instant.now())
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return scope.onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

private fun readDetailValue(state: MutableState<String>): String = state.value

private fun readDetailError(state: MutableState<String?>): String? = state.value

/**
 * Any edit clears the validation error so it does not outlive the text it referred to.
 */
private fun onPriceInputChanged(
    valueState: MutableState<String>,
    errorState: MutableState<String?>,
    value: String,
) {
    valueState.setPricingEditorText(value)
    errorState.value = null
}

// A total cost shown as "--" has no value yet, so the field starts empty.
private fun createPriceState(
    field: DetailPricingField,
    event: ChargingEvent,
) = mutableStateOf(
    when (field) {
        // Unit price starts as two-decimal text, or empty when there is no valid price.
        DetailPricingField.UNIT_PRICE -> formatDetailPriceInput(event.electricityUnitPrice)
        DetailPricingField.TOTAL_COST -> formatDetailMoneyAmount(event.totalCost).takeUnless { it == "--" }.orEmpty()
    },
)

private fun createNullableTextState(): MutableState<String?> = mutableStateOf(null)

/**
 * Skips the operation while read-only, here meaning while a save is in flight.
 */
private fun runIfNotReadOnly(readOnly: Boolean, operation: () -> Unit) {
    if (!readOnly) operation()
}

@Composable
private fun detailPricingValueText(value: String) {
    MaodouText(value, color = MaodouColors.primaryText)
}

@Composable
private fun detailPricingInput(
    isUnitPrice: Boolean,
    description: String,
    saving: Boolean,
    value: MutableState<String>,
    error: MutableState<String?>,
    fallbackError: String?,
    saveState: ChargingPriceSaveState,
    placeholder: String,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        MaodouText(
            text = if (isUnitPrice) "自动计算总费用。" else "仅含电费，自动计算电价。",
            color = DetailMuted,
            fontSize = 13.sp,
        )
        OutlinedTextField(
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = description },
            value = readDetailValue(value),
            onValueChange = { newValue ->
                onPriceInputChanged(value, error, newValue)
            },
            enabled = !saving,
            singleLine = true,
            placeholder = {
                MaodouText(
                    text = placeholder,
                    color = DetailMuted,
                )
            },
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaodouColors.overlayBackground,
                unfocusedContainerColor = MaodouColors.overlayBackground,
                disabledContainerColor = MaodouColors.overlayBackground,
                errorContainerColor = MaodouColors.overlayBackground,
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent,
                disabledBorderColor = Color.Transparent,
                errorBorderColor = Color.Transparent,
            ),
            visualTransformation = maodouNumberVisualTransformation,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            shape = RoundedCornerShape(50),
        )
        // The local validation error takes precedence over the server's save error.
        val displayError = readDetailError(error) ?: fallbackError
        if (displayError != null) {
            MaodouText(
                text = displayError,
                color = MaodouColors.danger,
                fontSize = 13.sp,
            )
        }
        // Shown only while the save state is SAVED, which the parent passes only for this screen's
        // own submission.
        if (saveState == ChargingPriceSaveState.SAVED) {
            MaodouText(
                text = "费用已保存",
                color = MaodouColors.linkText,
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
private fun DetailPricingCancelButton(
    feedback: HapticFeedback,
    onDismiss: () -> Unit,
    saving: Boolean,
) {
    TextButton(
        onClick = {
            feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
            onDismiss()
        },
        enabled = !saving,
    ) {
        detailPricingValueText("取消")
    }
}

@Composable
private fun detailPricingActionButton(
    saving: Boolean,
    feedback: HapticFeedback,
    value: MutableState<String>,
    field: DetailPricingField,
    error: MutableState<String?>,
    onSavePrice: (Double?, Double?) -> Unit,
) {
    TextButton(
        onClick = {
            confirmDetailPricing(feedback, field, onSavePrice, value, error)
        },
        enabled = !saving,
    ) {
        DetailPricingButtonLabel(saving)
    }
}

@Composable
private fun RowScope.ChargingDetailCancelLabel() {
    MaodouText(text = "取消")
}
