package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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

private val DetailTitle = MaodouColors.lightBackground.copy(alpha = .78f)

private val DetailMuted = MaodouColors.lightBackground.copy(alpha = .42f)

private val DetailUnit = MaodouColors.lightBackground.copy(alpha = .62f)

private val DetailValueColor = MaodouColors.lightBackground.copy(alpha = .94f)

private val DetailShape = RoundedCornerShape(16.dp)

private val DetailTextStyle = TextStyle(fontFamily = MaodouFonts.text, letterSpacing = 0.sp, lineHeight = 20.sp, platformStyle = PlatformTextStyle(includeFontPadding = false))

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
    val isResumed = remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Keyed so that a new session or account restarts the clock from referenceNow instead of the
    // previous session's last tick.
    val latestNow = remember(state.sessionId, pricingAccount) { mutableStateOf(referenceNow) }
    // The open field and the submit flag survive recreation but reset when the session or account
    // changes.
    val editor = rememberSaveable(state.sessionId, pricingAccount) { createEditorState(state) }
    val priceSubmitted = rememberSaveable(state.sessionId, pricingAccount) { mutableStateOf(false) }
    val openedField = editor.value
    val canShowContent = state.phase == ChargingContentPhase.CONTENT && !state.stale
    // A null here hides the editor without clearing editor.value.
    val visibleField = openedField?.takeIf { canShowContent && it.canEdit(detailSession, state.sessionId) }
    // Editing is blocked while a price save is in flight.
    val canEdit = canShowContent && state.priceSaveState != ChargingPriceSaveState.SAVING
    DisposableEffect(lifecycleOwner, inspectionMode, state.sessionId, pricingAccount) {
        observeLifecycle(inspectionMode, lifecycleOwner, isResumed, latestNow, this)
    }
    // Ticks the clock once a second only while resumed, outside previews, and while the session is
    // charging. The first tick comes a second after start because referenceNow already covers time
    // zero. A change in any key cancels the loop and checks these conditions again.
    LaunchedEffect(isResumed.value, inspectionMode, state.sessionId, pricingAccount, detailSession?.charging) {
        if (inspectionMode || !isResumed.value) return@LaunchedEffect
        val session = detailSession
        if (session == null) return@LaunchedEffect
        if (!session.charging) return@LaunchedEffect

        delay(1_000L)
        while (true) {
            latestNow.value = Instant.now()
            delay(1_000L)
        }
    }
    // Closes the editor only after a save this screen submitted reaches SAVED. A SAVED state left
    // over from an earlier save does not close a newly opened editor.
    LaunchedEffect(state.priceSaveState) {
        if (priceSubmitted.value && state.priceSaveState == ChargingPriceSaveState.SAVED) {
            editor.value = null
            priceSubmitted.value = false
        }
    }
    // Clears the field only in CONTENT or ERROR. In other phases the field is hidden but kept, so
    // the editor returns if editing becomes valid again.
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
    val presentation = remember { ChargingDetailPresentation() }
    val frame = presentation.resolve(
        ChargingDetailPresentation.Frame(
            route = presentationRoute,
            account = pricingAccount,
            sessionId = state.sessionId,
            detail = state.detail,
            initialSummary = state.initialSummary,
            now = latestNow.value,
        ),
        scroll.isScrollInProgress,
    )
    // Runs only after a successful composition, so the presentation never records a frame that was
    // discarded.
    SideEffect { syncPresentation(presentation, frame) }
    val session = frame.detail?.session
    val summary = frame.summary
    // Samples are normalized again only when the sample list changes.
    val samples = remember(frame.detail?.samples) {
        normalizeChargingDetailSamples(frame.detail?.samples ?: emptyList())
    }

    DetailBackground(backgroundPreference) {
        ChargingDetailContent(
            scroll = scroll,
            onBack = onBack,
            state = state,
            adapter = adapter,
            event = session,
            summary = summary,
            samples = samples,
            frame = frame,
            editable = canEdit,
            session = detailSession,
            editor = editor,
        )
    }
    if (visibleField != null && detailSession != null) {
        // Switching accounts discards the editor's internal input state.
        key(pricingAccount) {
            DetailPricingEditor(
                field = visibleField,
                session = detailSession,
                saveState = if (priceSubmitted.value) state.priceSaveState else ChargingPriceSaveState.IDLE,
                saveError = if (priceSubmitted.value) state.priceSaveError else null,
                onDismiss = { dismissPriceEditor(editor, priceSubmitted) },
                onSubmit = { kWh, ratePerKWh ->
                    submitPrice(adapter, detailSession, priceSubmitted, kWh, ratePerKWh)
                },
            )
        }
    }
}

@Composable
private fun DetailBackground(
    preference: PageBackgroundPreference,
    content: @Composable () -> Unit,
) {
    AppPageBackground(
        preference = preference,
        defaultKind = AppBackgroundKind.WHITE,
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Gradient, RectangleShape)
        ) { content() }
    }
}
