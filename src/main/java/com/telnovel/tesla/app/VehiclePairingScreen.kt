/*
 * Builds the vehicle key pairing page in Compose. The screen turns account, Bluetooth and pairing
 * state into a page state and a primary-button presentation, and sends each user action back out
 * through onAction as a VehiclePairingAction. A saveable string marker holds the workflow action
 * in flight: dispatchWorkflow sets it and rejects further actions, and a LaunchedEffect clears it
 * when the pairing state, stored key, Bluetooth availability or account readiness changes. A
 * lifecycle observer keeps a resumed flag that gates both dispatch and success reporting. When
 * success becomes current, a timed toast fades in and out, and if success is still eligible
 * AuthorizationCompleted is emitted and the owner is recorded as completed.
 */
package com.telnovel.tesla.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.R
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.VehicleFactoryConfiguration
import com.telnovel.tesla.ui.components.FrostedOverlayHost
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.parity.IosAlertDialog
import com.telnovel.tesla.ui.parity.IosSuccessToast
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouDimensions
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.MaodouTheme
import com.telnovel.tesla.vehicleble.BluetoothAvailability
import com.telnovel.tesla.vehicleble.StoredVehicleKey
import com.telnovel.tesla.vehicleble.VehiclePairingState
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Thin 10% white border shared by the step-three image and the placement pager.
 */
private val PairingBorder = Color.White.copy(alpha = .10f)
private val PairingSecondary = MaodouColors.secondaryText

/**
 * Screen entry point. It works out whether the saved owner has started or completed a session,
 * whether an action is in flight and whether success should show, then hosts the content, the
 * success toast and the exit dialog.
 */
@Composable
internal fun VehiclePairingFeatureScreen(
    appState: AppUiState,
    bluetoothAvailability: BluetoothAvailability,
    pairingState: VehiclePairingState,
    storedKey: StoredVehicleKey?,
    onBack: () -> Unit,
    onAction: (VehiclePairingAction) -> Unit,
    onOpenAuthorizationManagement: () -> Unit = {},
    onRefreshAvailability: () -> Unit = {},
) {
    // identity keys several remembered states below, so a change of pairing identity resets the
    // exit dialog, the in-flight marker and the toast opacity.
    val identity = appState.account.pairingIdentity()
    val ownerForIdentity = identity.savedOwner()
    // Keyed on identity, so a different identity starts with the dialog closed; rememberSaveable
    // keeps the value across configuration changes.
    val confirmExitState = rememberSaveable(identity) { mutableStateOf(false) }
    var confirmExit by confirmExitState
    // Not keyed on identity. It holds the owner string for which a connection or pairing was
    // started, written by dispatchWorkflow through its pendingKey parameter. Because it is
    // compared with ownerForIdentity, a value stored for another owner reads as not started.
    val startedOwnerState = rememberSaveable { mutableStateOf<String?>(null) }
    var startedOwner by startedOwnerState
    // Owner whose success was already reported. It is set after the toast finishes and cleared to
    // null when a new connection or pairing is dispatched, so a fresh session can report again.
    val completedOwnerState = rememberSaveable { mutableStateOf<String?>(null) }
    var completedOwner by completedOwnerState
    val operationStarted = startedOwner == ownerForIdentity
    val completedForOwner = completedOwner == ownerForIdentity
    // Key of the workflow step in flight, or null. dispatchWorkflow and leavePage set it, and the
    // LaunchedEffect on input changes clears it; while it is non-null the content treats itself as
    // busy.
    val workflowActionInFlightState = rememberSaveable(identity) { mutableStateOf<String?>(null) }
    var workflowActionInFlight by workflowActionInFlightState
    val lifecycleOwner = LocalLifecycleOwner.current
    // Seeded from the current lifecycle state so the first composition is correct before the
    // observer gets any event; it is rebuilt if the lifecycle owner changes.
    val isResumed = remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Toast opacity, kept in an Animatable so the success effect can snap and tween it; a new
    // identity starts again from 0.
    val successOpacity = remember(identity) { Animatable(initialValue = 0f) }
    val haptics = LocalHapticFeedback.current
    val selectedVin = appState.account.selectedVin
    // Hides stale state. For example, a Connected state for another VIN, or any state other than
    // Unavailable before the user started a session, is shown as Idle.
    val displayState = vehiclePairingPageState(pairingState, operationStarted, selectedVin)
    // Pairing needs all four: a connected account, no pending device authorization, the
    // vehicle_cmds scope, and a selected VIN that matches the 17-character pattern. Bluetooth
    // readiness is checked separately.
    val canStartPairing = appState.account.status == AccountStatus.CONNECTED &&
        !appState.account.requiresDeviceAuthorization &&
        appState.account.grantedScopes.contains("vehicle_cmds") &&
        selectedVin.isCanonicalPairingVin()
    // Busy only counts for a session this owner started, so a busy pairing state from elsewhere
    // does not trigger the exit confirmation.
    val busy = operationStarted &&
        (pairingState.isBusy() || workflowActionInFlight != null)
    // These updated-state holders let the lifecycle observer and the success effect call the
    // newest callbacks without restarting when the caller passes new lambdas.
    val refreshAvailability by rememberUpdatedState(onRefreshAvailability)
    val emitAction by rememberUpdatedState(onAction)
    val canMutatePairing = canStartPairing && bluetoothAvailability == BluetoothAvailability.READY
    // True only while the pairing route is on top of the stack, so success is not treated as
    // current while another page covers this one.
    val pairingReachable = appState.routeStack.lastOrNull() == AppRoute.VehiclePairing
    val pairingResumed = isResumed.value

    // Decides whether the success toast should run now. It is recomputed on each recomposition
    // from the session, delivery, readiness, visibility and lifecycle flags.
    val successCurrent = pairingSuccessIsCurrent(
        sessionStarted = operationStarted,
        successDelivered = completedForOwner,
        accountReady = canMutatePairing,
        screenActive = pairingReachable,
        lifecycleResumed = pairingResumed,
        connectedVin = selectedVin,
        state = pairingState,
    )
    // Lets the success effect read the value as it stands after its delay, not the value captured
    // at launch.
    val latestSuccessEligible by rememberUpdatedState(successCurrent)

    // Builds a back handler from this composition's values and invokes it at once, so each back
    // press sees the current busy and pairing state.
    fun requestBack() {
        vehiclePairingBackAction(
            busy, operationStarted, pairingState, identity, onAction, onBack, confirmExitState, workflowActionInFlightState,
        )()
    }

    // System back goes through the same local requestBack as the code above.
    BackHandler(onBack = ::requestBack)

    // Keeps the resumed flag in sync and refreshes Bluetooth availability when the screen resumes.
    DisposableEffect(lifecycleOwner) {
        // Refresh fires only on a transition into RESUMED. Because the flag was seeded from the
        // current state, the catch-up events the lifecycle delivers when the observer is added do
        // not trigger a second refresh on first composition.
        val observer = LifecycleEventObserver { _, event ->
            val resumed = event.targetState.isAtLeast(Lifecycle.State.RESUMED)
            if (resumed && !isResumed.value) refreshAvailability()
            isResumed.value = resumed
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when lifecycleOwner changes, stops a stale screen
        // from writing the flag.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Any change in these inputs clears the in-flight marker, which releases dispatchWorkflow's
    // one-action guard; this also runs on first composition. Example: after StartPairing, the
    // pairing state moving on to Connecting clears the marker, so the next action can be sent.
    LaunchedEffect(pairingState, storedKey, bluetoothAvailability, canStartPairing) {
        workflowActionInFlight = null
    }
    // Restarts whenever identity or successCurrent changes, cancelling a running fade. The snap to
    // 0 ensures that a restarted or ended success never leaves the toast half visible.
    LaunchedEffect(identity, successCurrent) {
        successOpacity.snapTo(0f)
        if (!successCurrent) return@LaunchedEffect
        // Closes the exit dialog so it does not sit over the success toast.
        confirmExit = false
        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
        // Timeline: a 250 ms fade in, a 1,500 ms hold and a 250 ms fade out, about two seconds
        // before completion is considered.
        successOpacity.animateTo(1f, tween(250))
        delay(1_500)
        successOpacity.animateTo(0f, tween(250))
        // Completion is only reported if success is still current and the screen is resumed.
        if (latestSuccessEligible &&
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            // Recording the owner makes completedForOwner true, and that value feeds back into
            // pairingSuccessIsCurrent on the next recomposition.
            completedOwner = ownerForIdentity
            emitAction(VehiclePairingAction.AuthorizationCompleted(identity))
        }
    }
    // The content arguments are positional, so their roles follow pairingOverlayContent's
    // parameter order. displayState becomes connectionState, busy becomes showRemoveAlert (so back
    // opens the exit dialog), confirmExitState becomes pendingLeaveAlert and operationStarted
    // becomes isOwnerLeaveFlowActive. startedOwnerState, ownerForIdentity and completedOwnerState
    // become pendingKey, initialLeftPageUntil and confirmUntil, so a start action stores this
    // owner as started and clears the completed owner.
    FrostedOverlayHost(
        enabled = successCurrent,
        overlay = { successToastOverlay(successCurrent, successOpacity) },
        content = {
            pairingOverlayContent(
                appState,
                identity,
                canStartPairing,
                bluetoothAvailability,
                displayState,
                storedKey,
                busy,
                confirmExitState,
                operationStarted,
                pairingState,
                workflowActionInFlightState,
                onAction,
                onBack,
                lifecycleOwner,
                startedOwnerState,
                ownerForIdentity,
                completedOwnerState,
                onConfirmRemoveKey = { onAction(VehiclePairingAction.ConfirmRemoveLocalKey(identity, AppRoute.VehiclePairing)) },
                onDismissRemoveAlert = onOpenAuthorizationManagement,
            )
        },
    )
    // The exit confirmation opens when the content's back path runs while this owner's session is
    // busy; both the dismiss request and the cancel button just close it.
    if (confirmExit) {
        IosAlertDialog(
            onDismissRequest = { confirmExit = false },
            title = { confirmExitDialogTitle() },
            text = { confirmExitDialogText() },
            confirmButton = {
                confirmExitDialogButtons(
                    operationStarted = operationStarted,
                    pairingState = pairingState,
                    identity = identity,
                    workflowAction = workflowActionInFlight,
                    onAction = onAction,
                    onBack = onBack,
                    setConfirmExit = { confirmExit = it },
                )
            },
            dismissButton = { confirmExitDismissButton(onClick = { confirmExit = false }) },
        )
    }
}

private fun noOpAction(): () -> Unit = {}
private fun noOpCallback(): () -> Unit = {}

private fun newFlagState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun clearFlag(state: MutableState<Boolean>) {
    writeFlag(state = state, value = false)
}

private fun readText(state: MutableState<String?>): String? {
    return state.value
}

private fun newTextState(): MutableState<String?> {
    return mutableStateOf<String?>(null)
}

private fun readKey(state: MutableState<String?>): String? {
    return state.value
}

private fun newKeyState(): MutableState<String?> {
    return mutableStateOf<String?>(null)
}

private fun readWorkflowKey(state: MutableState<String?>): String? {
    return state.value
}

private fun newWorkflowState(): MutableState<String?> {
    return mutableStateOf<String?>(null)
}

private fun readResumed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeResumed(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

// Starts a workflow action only when none is running and the pairing page is visible and resumed.
private fun dispatchWorkflow(
    canWriteVehicle: Boolean,
    bluetoothAvailability: BluetoothAvailability,
    uiState: AppUiState,
    lifecycleOwner: LifecycleOwner,
    initialLeftPageUntil: String,
    onAction: (VehiclePairingAction) -> Unit,
    workflowKey: MutableState<String?>,
    pendingKey: MutableState<String?>,
    confirmUntil: MutableState<String?>,
    action: VehiclePairingAction,
) {
    // One-at-a-time guard: any non-null key, whatever action it names, drops the new action
    // silently. Example: a double tap on the primary button sends StartPairing once, because the
    // second tap finds "start-pairing" stored and returns.
    if (readWorkflowKey(state = workflowKey) != null) {
        return
    }
    // These conditions are read at dispatch time, not captured earlier, so an action from a page
    // that is covered or paused is dropped.
    val visibleTopPage = uiState.routeStack.lastOrNull()
    if (
        !canWriteVehicle ||
        bluetoothAvailability != BluetoothAvailability.READY ||
        visibleTopPage != AppRoute.VehiclePairing ||
        !lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    ) {
        return
    }
    // The key is written before onAction runs, so an action that re-enters synchronously is
    // already blocked.
    writeWorkflowKey(state = workflowKey, value = action.workflowKey())
    // Only start actions reset session ownership: pendingKey receives the current owner and
    // confirmUntil is cleared, which the screen reads as started and not yet completed.
    if (action is VehiclePairingAction.StartConnection || action is VehiclePairingAction.StartPairing) {
        writeText(state = pendingKey, value = initialLeftPageUntil)
        writeKey(state = confirmUntil, value = null)
    }
    onAction(action)
}

// Cancels an unfinished pairing once before leaving the page.
private fun leavePage(
    isOwnerLeaveFlowActive: Boolean,
    connectionState: VehiclePairingState,
    viewingVehicleIdentity: VehiclePairingIdentity,
    onAction: (VehiclePairingAction) -> Unit,
    onBack: () -> Unit,
    workflowKey: MutableState<String?>,
) {
    // Cancel is sent only for a session this owner started that has not reached Connected; leaving
    // a connected session just navigates away.
    if (isOwnerLeaveFlowActive && connectionState !is VehiclePairingState.Connected) {
        val stopAction = VehiclePairingAction.Cancel(identity = viewingVehicleIdentity)
        val stopKey = stopAction.workflowKey()
        // Dedupes by key, and every Cancel maps to "cancel", so a second leave while a cancel is
        // in flight navigates without sending again. Any other key in flight is overwritten by the
        // cancel.
        if (readWorkflowKey(state = workflowKey) != stopKey) {
            writeWorkflowKey(state = workflowKey, value = stopKey)
            onAction(stopAction)
        }
    }
    // Navigation always happens, whether or not a cancel was sent.
    onBack()
}

/**
 * When showConnectionAlert is true, this only raises the leave-confirmation flag and stays on the
 * page; otherwise it leaves at once through leavePage.
 */
internal fun requestBack(
    showConnectionAlert: Boolean,
    pendingLeaveAlert: MutableState<Boolean>,
    isOwnerLeaveFlowActive: Boolean,
    connectionState: VehiclePairingState,
    viewingVehicleIdentity: VehiclePairingIdentity,
    onAction: (VehiclePairingAction) -> Unit,
    onBack: () -> Unit,
    workflowKey: MutableState<String?>,
) {
    if (showConnectionAlert) {
        writeFlag(state = pendingLeaveAlert, value = true)
        return
    }
    leavePage(
        isOwnerLeaveFlowActive = isOwnerLeaveFlowActive,
        connectionState = connectionState,
        viewingVehicleIdentity = viewingVehicleIdentity,
        onAction = onAction,
        onBack = onBack,
        workflowKey = workflowKey,
    )
}

/**
 * Extends DisposableEffectScope, so it can only be called inside a DisposableEffect block, and
 * returns that block's dispose result.
 */
internal fun DisposableEffectScope.observeLifecycle(
    lifecycleOwner: LifecycleOwner,
    lifecycleResumed: MutableState<Boolean>,
    handleResume: State<() -> Unit>,
): DisposableEffectResult {
    // Writes the flag from the lifecycle's current state on every event, but runs the resume
    // callback only for ON_RESUME. The callback is read from its State when the event arrives, so
    // the newest lambda runs.
    val observer = LifecycleEventObserver { _, event ->
        writeResumed(state = lifecycleResumed, value = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        if (event == Lifecycle.Event.ON_RESUME) {
            readOnResume(state = handleResume)()
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer = observer)
    // The returned result detaches the observer when the effect leaves composition or its keys
    // change.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

@Composable
private fun BoxScope.successToastOverlay(
    showSuccessToast: Boolean,
    successToastAlpha: Animatable<Float, AnimationVector1D>,
) {
    // Returning early keeps the toast out of composition entirely when success is not current,
    // whatever the opacity.
    if (!showSuccessToast) {
        return
    }
    // Reading the Animatable value here recomposes this box on each animation frame, which is what
    // makes the fade visible.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .alpha(alpha = successToastAlpha.value),
        contentAlignment = Alignment.Center,
    ) {
        IosSuccessToast(message = "授权成功")
    }
}

/**
 * Adapts the screen's state for VehiclePairingContent and wraps its back and action callbacks in
 * the leave and dispatch guards.
 */
@Composable
private fun BoxScope.pairingOverlayContent(
    uiState: AppUiState,
    ownerIdentity: VehiclePairingIdentity,
    canWriteVehicle: Boolean,
    bluetoothAvailability: BluetoothAvailability,
    connectionState: VehiclePairingState,
    bleKey: StoredVehicleKey?,
    showRemoveAlert: Boolean,
    pendingLeaveAlert: MutableState<Boolean>,
    isOwnerLeaveFlowActive: Boolean,
    pairingState: VehiclePairingState,
    workflowKey: MutableState<String?>,
    onAction: (VehiclePairingAction) -> Unit,
    onBack: () -> Unit,
    lifecycleOwner: LifecycleOwner,
    pendingKey: MutableState<String?>,
    initialLeftPageUntil: String,
    confirmUntil: MutableState<String?>,
    onConfirmRemoveKey: () -> Unit,
    onDismissRemoveAlert: () -> Unit,
) {
    // The content's busy flag comes only from the in-flight marker; a busy pairing state is
    // handled separately inside vehiclePairingPrimaryPresentation.
    VehiclePairingContent(
        vehicleLabel = uiState.vehicle?.displayName,
        bleDiagnostics = uiState.vehicleConfiguration,
        ownerIdentity = ownerIdentity,
        appLanguageTag = uiState.settings.languageTag ?: Locale.getDefault().toLanguageTag(),
        canWriteVehicle = canWriteVehicle,
        bluetoothAvailability = bluetoothAvailability,
        connectionState = connectionState,
        bleKey = bleKey,
        busy = readWorkflowKey(state = workflowKey) != null,
        onBack = remember(
            showRemoveAlert,
            pendingLeaveAlert,
            isOwnerLeaveFlowActive,
            pairingState,
            ownerIdentity,
            workflowKey,
            onAction,
            onBack,
        ) {
            {
                // The remember keys list every captured value, so the lambda is rebuilt whenever
                // one of them changes and never calls requestBack with stale state.
                requestBack(
                    showConnectionAlert = showRemoveAlert,
                    pendingLeaveAlert = pendingLeaveAlert,
                    isOwnerLeaveFlowActive = isOwnerLeaveFlowActive,
                    connectionState = pairingState,
                    viewingVehicleIdentity = ownerIdentity,
                    onAction = onAction,
                    onBack = onBack,
                    workflowKey = workflowKey,
                )
            }
        },
        onAction = remember(
            workflowKey,
            canWriteVehicle,
            bluetoothAvailability,
            uiState,
            lifecycleOwner,
            pendingKey,
            initialLeftPageUntil,
            confirmUntil,
            onAction,
        ) {
            { action: VehiclePairingAction ->
                when (action) {
                    is VehiclePairingAction.StartConnection,
                    is VehiclePairingAction.StartPairing,
                    is VehiclePairingAction.ConfirmVehiclePairing,
                    is VehiclePairingAction.Cancel,
                    is VehiclePairingAction.ConfirmRemoveLocalKey -> dispatchWorkflow(
                        canWriteVehicle = canWriteVehicle,
                        bluetoothAvailability = bluetoothAvailability,
                        uiState = uiState,
                        lifecycleOwner = lifecycleOwner,
                        initialLeftPageUntil = initialLeftPageUntil,
                        onAction = onAction,
                        workflowKey = workflowKey,
                        pendingKey = pendingKey,
                        confirmUntil = confirmUntil,
                        action = action,
                    )
                    // The five session actions above go through dispatchWorkflow's guard and
                    // readiness checks. The permission and settings requests here skip it, so they
                    // still reach the caller when Bluetooth is not ready or another action is in
                    // flight. OpenFromAuthorization and AuthorizationCompleted are ignored.
                    VehiclePairingAction.RequestBluetoothPermission,
                    VehiclePairingAction.OpenBluetoothSettings -> onAction(action)
                    is VehiclePairingAction.OpenFromAuthorization,
                    is VehiclePairingAction.AuthorizationCompleted -> Unit
                }
            }
        },
        onConfirmRemoveKey = onConfirmRemoveKey,
        onDismissRemoveAlert = onDismissRemoveAlert,
    )
}

@Composable
private fun leaveTextButton(
    pendingLeaveAlert: MutableState<Boolean>,
    isOwnerLeaveFlowActive: Boolean,
    connectionState: VehiclePairingState,
    viewingVehicleIdentity: VehiclePairingIdentity,
    workflowKey: MutableState<String?>,
    onAction: (VehiclePairingAction) -> Unit,
    onBack: () -> Unit,
) {
    TextButton(
        onClick = remember(
            pendingLeaveAlert,
            isOwnerLeaveFlowActive,
            connectionState,
            viewingVehicleIdentity,
            workflowKey,
            onAction,
            onBack,
        ) {
            {
                writeFlag(state = pendingLeaveAlert, value = false)
                leavePage(
                    isOwnerLeaveFlowActive = isOwnerLeaveFlowActive,
                    connectionState = connectionState,
                    viewingVehicleIdentity = viewingVehicleIdentity,
                    onAction = onAction,
                    onBack = onBack,
                    workflowKey = workflowKey,
                )
            }
        },
    ) { Text(text = "离开") }
}


@Composable
private fun LazyItemScope.vehiclePairingStepTwo(selectedLanguageTag: String, initialCardIndex: Int) {
    // The placement pager's starting page comes from the caller. Recreating the pager through the
    // language key also discards its saved manual-selection flag and scroll position.
    PairingStep(title = "2. 把「 卡片钥匙 」放读卡区", spacing = 8) {
        // Keyed on the language tag so the pager is recreated when the language changes.
        key(selectedLanguageTag) { PairingPlacementPager(initialCardIndex) }
        MaodouText(
            text = "焕新版放第一张位置，老款放第二张位置",
            color = PairingSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun LazyItemScope.vehiclePairingStepThree(selectedLanguageTag: String) {
    PairingStep(title = "3. 在「车机」上点击确认，等待连接成功", spacing = 16) {
        // Any language tag that does not start with zh, after trimming and lowercasing, picks the
        // English guide image.
        val imageRes = if (usesEnglishVehicleGuideAsset(selectedLanguageTag)) {
            R.drawable.vehicle_pairing_confirm_en
        } else {
            R.drawable.vehicle_pairing_confirm_zh
        }
        // Uses the same 1.515 aspect ratio, 16 dp corners and border as the placement pager, so
        // steps two and three match in size.
        Image(
            painter = painterResource(imageRes),
            contentDescription = "车机确认手机钥匙配对示例",
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.515f)
                .clip(RoundedCornerShape(16.dp))
                .border(0.5.dp, PairingBorder, RoundedCornerShape(16.dp)),
        )
    }
}

@Composable
internal fun PairingTopBar(onBack: () -> Unit) {
    // The back button is pinned to the start while the title stays centred across the full 56 dp
    // bar.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = MaodouDimensions.pageHorizontalPadding),
        contentAlignment = Alignment.Center,
    ) {
        MaodouBackButton(
            modifier = Modifier.align(Alignment.CenterStart),
            onClick = onBack,
        )
        MaodouText(
            text = "车机授权",
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun PairingStep(
    title: String,
    spacing: Int,
    content: @Composable ColumnScope.() -> Unit,
) {
    // spacing is in dp and applies between the title and each child that content emits.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.dp),
    ) {
        MaodouText(
            text = title,
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 24.sp,
        )
        content()
    }
}


@Composable
private fun PairingVehiclePanel(vin: String?, presentation: VehiclePairingPrimaryPresentation, onPrimary: () -> Unit) {
    // A null or blank VIN shows the placeholder text in the secondary colour; hasVehicle repeats
    // the same test to choose the colour.
    val vehicleText = vin?.takeIf { it.isNotBlank() } ?: "请先选择车辆"
    val hasVehicle = vin?.isNotBlank() == true
    Row(Modifier.fillMaxWidth().height(62.dp).maodouGlassCard(RoundedCornerShape(16.dp)).padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        MaodouText(vehicleText, Modifier.weight(1f), if (hasVehicle) MaodouColors.primaryText else PairingSecondary, fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = MaodouFonts.numeric, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaodouFonts.numericStyle)
        Spacer(Modifier.width(8.dp))
        // A disabled presentation halves the button's background opacity and turns off the click,
        // so the label stays visible but taps do nothing.
        Box(
            Modifier.height(48.dp).clip(RoundedCornerShape(12.dp)).background(MaodouColors.primaryText.copy(alpha = if (presentation.enabled) 1f else .5f)).clickable(enabled = presentation.enabled, onClick = onPrimary).padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            MaodouText(presentation.title, color = MaodouColors.memberCardText, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }
    }
}

@Composable
private fun PairingStatusPanel(
    title: String,
    detail: String,
    actionTitle: String? = null,
    onAction: () -> Unit = {},
    warning: Boolean = false,
) {
    // warning adds the danger colour at 12% alpha over the glass card. The link line appears only
    // when actionTitle is non-null; otherwise onAction is never wired.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .maodouGlassCard(RoundedCornerShape(14.dp))
            .background(if (warning) MaodouColors.danger.copy(alpha = 0.12f) else Color.Transparent)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        MaodouText(title, color = MaodouColors.primaryText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        MaodouText(detail, color = PairingSecondary, fontSize = 12.sp, lineHeight = 18.sp)
        actionTitle?.let {
            MaodouText(
                it,
                modifier = Modifier.clickable(onClick = onAction).padding(top = 6.dp, bottom = 2.dp),
                color = MaodouColors.linkText,
                fontSize = 14.sp,
            )
        }
    }
}


/**
 * The Connected check runs before operationStarted, so a connection for the given VIN is shown
 * even if no session was started here. Examples: Connected for another VIN shows Idle; Unavailable
 * always passes through; Failed before the user started shows Idle; any state after a start passes
 * through.
 */
internal fun vehiclePairingPageState(
    state: VehiclePairingState,
    operationStarted: Boolean,
    vin: String?,
): VehiclePairingState {
    val connected = state as? VehiclePairingState.Connected
    return when {
        connected != null -> if (connected.vin == vin) state else VehiclePairingState.Idle
        state is VehiclePairingState.Unavailable -> state
        !operationStarted -> VehiclePairingState.Idle
        else -> state
    }
}

internal fun vehiclePairingPrimaryPresentation(
    state: VehiclePairingState,
    hasPairedKey: Boolean,
    accountReady: Boolean,
    bluetoothAvailability: BluetoothAvailability,
    workflowActionInFlight: Boolean,
): VehiclePairingPrimaryPresentation {
    // Label order matters. Connected wins, then an in-flight action, then the two waiting states,
    // then the two working states, then Failed, split by whether a key is stored. Everything else
    // gets the default label.
    val working = state.isBusy() || workflowActionInFlight
    val connected = state is VehiclePairingState.Connected
    val text = when {
        connected -> "\u5df2\u8fde\u63a5"
        workflowActionInFlight -> "\u8bf7\u7b49\u5f85\u2026"
        state is VehiclePairingState.WaitingForCardKey ||
            state is VehiclePairingState.WaitingForVehicleConfirmation -> "\u8bf7\u7ee7\u7eed\u7b2c2\u6b65"
        state is VehiclePairingState.Connecting ||
            state is VehiclePairingState.Confirming -> "\u8bf7\u7b49\u5f85\u2026"
        state is VehiclePairingState.Failed && !hasPairedKey -> "\u91cd\u65b0\u914d\u5bf9"
        state is VehiclePairingState.Failed -> "\u91cd\u65b0\u8fde\u63a5"
        else -> "\u8fde\u63a5\u8f66\u673a"
    }
    // Enabled needs a ready account, READY Bluetooth, no work in progress, no connection, a state
    // other than Unavailable, and a retryable reason when Failed. Example: Failed with retryable
    // false keeps the retry label but disables the button.
    val enabled = accountReady &&
        bluetoothAvailability == BluetoothAvailability.READY &&
        !working &&
        !connected &&
        state !is VehiclePairingState.Unavailable &&
        (state !is VehiclePairingState.Failed || state.retryable)
    return VehiclePairingPrimaryPresentation(text, enabled, working)
}

// Returns 1 for Model 3 / Model Y builds older than the newer key placement, 0 otherwise.
internal fun preferredVehicleKeyPlacementPage(configuration: VehicleFactoryConfiguration?, vin: String?): Int {
    // The configuration is ignored unless its VIN matches. Its carType is lowercased and stripped
    // of spaces, hyphens and underscores. Example: "Model Y" becomes "modely", while a mismatched
    // VIN yields an empty type and page 0.
    val normalizedType = configuration
        ?.takeIf { it.vin == vin }
        ?.carType
        .orEmpty()
        .lowercase()
        .filterNot { it == ' ' || it == '-' || it == '_' }
    val isModel3 = normalizedType.contains("model3") || normalizedType == "m3" || normalizedType == "3"
    val isModelY = normalizedType.contains("modely") || normalizedType == "my" || normalizedType == "y"
    // Examples: a Model Y with year 2024 returns 1, a Model 3 with year 2024 returns 0, and an
    // undecodable year returns 0.
    if (!isModel3 && !isModelY) return 0
    val year = vehicleModelYear(vin) ?: return 0
    return if (isModel3 && year >= 2024 || isModelY && year >= 2025) 0 else 1
}

// Decodes the model year from the tenth VIN character.
internal fun vehicleModelYear(vin: String?): Int? = when {
    // Only VINs that pass isCanonicalPairingVin are decoded, which also guarantees that index 9
    // exists. Letters outside the table, such as 'A', give null. Digits 1 to 9 map to 2031 to
    // 2039, and '0' gives null.
    !vin.isCanonicalPairingVin() -> null
    else -> when (vin!![9].uppercaseChar()) {
        'H' -> 2017
        'J' -> 2018
        'K' -> 2019
        'L' -> 2020
        'M' -> 2021
        'N' -> 2022
        'P' -> 2023
        'R' -> 2024
        'S' -> 2025
        'T' -> 2026
        'V' -> 2027
        'W' -> 2028
        'X' -> 2029
        'Y' -> 2030
        in '1'..'9' -> 2030 + vin[9].digitToInt()
        else -> null
    }
}

/**
 * Underscores become hyphens first, so "zh_CN" and "zh-Hant" both count as Chinese and use the
 * Chinese asset, while "en-US" returns true.
 */
internal fun usesEnglishVehicleGuideAsset(languageTag: String): Boolean =
    !languageTag.trim().lowercase().replace('_', '-').startsWith("zh")

/**
 * Maps a pairing failure reason code to the message shown in the failure panel. Known codes get
 * fixed texts, and several disconnect codes share one message.
 */
fun pairingFailureMessage(code: String): String =
    when (code) {
        "bluetooth_unavailable" -> "蓝牙未开启，请在系统设置中开启蓝牙并授予权限。"
        "ble_connect_failed" -> "蓝牙连接失败，请靠近车辆后重试。"
        "pairing_connection_interrupted" -> "授权期间蓝牙连接中断，请重新配对、贴卡，并在车机上点击确认。"
        "ble_disconnected", "ble_disc_cancelled", "ble_disc_supervision_timeout", "ble_disc_pairing_removed",
        "ble_disc_connect_failed", "ble_disc_peripheral",
        -> "蓝牙连接已断开。"
        "ble_manual_disconnect", "manual_disconnect" -> "已断开连接。"
        "gatt_service_missing" -> "未发现车辆蓝牙服务，请确认车辆已开启蓝牙。"
        "gatt_service_discovery_failed",
        "gatt_descriptor_discovery_failed", "gatt_characteristic_discovery_failed",
        -> "蓝牙通信异常，请重新连接。"
        "pairing_write_not_supported", "pairing_write_characteristic_missing" -> "蓝牙通信异常，请重新连接后重试。"
        "tesla_vehicle_protocol_unavailable" -> "当前 Android 构建未包含 Tesla 官方车辆协议，无法完成真实配对。"
        "pairing_vehicle_not_in_park" -> "请将车辆挂入 P 挡后重新配对。"
        "pairing_valet_mode" -> "请关闭代客模式后重新配对。"
        "pairing_closures_open" -> "请关闭车辆车门后重新配对。"
        "pairing_no_permission_to_add" -> "请使用具有车主权限的卡片钥匙确认添加新钥匙。"
        "pairing_keychain_full" -> "车辆钥匙列表已满，请先在车机删除不再使用的钥匙后重新配对。"
        "pairing_already_in_progress" -> "车辆正在处理另一项配对，请稍后重新配对。"
        "pairing_vehicle_rejected" -> "车辆未接受添加钥匙请求，请重新配对。"
        "pairing_card_required" -> "车辆要求刷卡验证，请重新配对后将卡片钥匙放到读卡区。"
        "pairing_ui_ack_timeout" -> "等待车机确认已超时，请重新配对、贴卡，并在车机上点击确认。"
        "pairing_ui_denied" -> "车机拒绝了添加钥匙请求，请重新配对并在车机上允许添加。"
        "pairing_waiting_for_tap_timeout" -> "等待刷卡已超时，请重新配对并及时将卡片钥匙放到读卡区。"
        "pairing_vehicle_response_timeout" -> "未收到车辆授权结果，请重新配对、贴卡，并在车机上点击确认。"
        "pairing_waiting_vehicle_response" -> "请将卡片钥匙贴在中控台上，等待车辆确认。"
        "pairing_local_auth_not_started" -> "车辆未能启动添加钥匙确认，请靠近车辆，重新配对并贴卡。"
        "pairing_cancelled" -> "车辆取消了授权，请重新配对。"
        "pairing_transport_not_ready" -> "蓝牙连接尚未建立，请稍后重试。"
        "pairing_request_missing" -> "没有待发送的配对请求，请先开始配对。"
        "pairing_request_not_found" -> "没有待清除的配对请求。"
        "pairing_request_cleared" -> "已清除配对请求。"
        "pairing_request_empty" -> "配对信息异常，请重新开始配对。"
        "pairing_request_payload_invalid" -> "配对信息已损坏，请重新开始配对。"
        "pairing_request_build_failed" -> "生成配对请求失败，请重试。"
        "vcsec_get_status_build_failed" -> "查询车辆状态失败，请重试。"
        "pairing_request_write_failed" ->
            "配对请求发送失败，请重试。"
        "pairing_response_invalid" -> "车辆返回了无效的配对响应，请重试。"
        "pairing_not_waiting_confirmation" -> "当前不在等待确认状态。"
        "missing_vin" -> "请先选择车辆。"
        "nearby_vehicle_not_found" -> "未找到附近的车辆，请靠近车辆后重试。"
        "session_state" -> "连接会话异常，请重新连接。"
        else -> {
            // Every code with this prefix shares one message, whatever its suffix.
            if (code.startsWith("pairing_security_sync_pending_")) {
                "蓝牙钥匙已获批准，安全会话尚未就绪，请重试连接。"
            } else {
                // Unknown codes are shown raw with underscores turned into spaces, so "foo_bar"
                // becomes "foo bar"; a blank code falls back to a fixed text.
                code.replace('_', ' ').ifBlank { "连接暂不可用。" }
            }
        }
    }

/**
 * Gives each action type a fixed key for the in-flight marker. The key ignores the action's
 * identity, so two Cancel actions for different vehicles compare equal. The when has no else
 * branch, so a new action type fails to compile until it gets a key.
 */
private fun VehiclePairingAction.workflowKey(): String =
    when (this) {
        is VehiclePairingAction.OpenFromAuthorization -> "open-from-authorization"
        is VehiclePairingAction.AuthorizationCompleted -> "authorization-completed"
        is VehiclePairingAction.StartConnection -> "start-connection"
        is VehiclePairingAction.StartPairing -> "start-pairing"
        is VehiclePairingAction.ConfirmVehiclePairing -> "confirm-pairing"
        is VehiclePairingAction.Cancel -> "cancel"
        is VehiclePairingAction.ConfirmRemoveLocalKey -> "remove-key"
        VehiclePairingAction.RequestBluetoothPermission -> "request-permission"
        VehiclePairingAction.OpenBluetoothSettings -> "open-settings"
    }

/**
 * Four states count as busy: Connecting, WaitingForCardKey, WaitingForVehicleConfirmation and
 * Confirming. Any other state, including Failed, Connected and Unavailable, is not.
 */
private fun com.telnovel.tesla.vehicleble.VehiclePairingState.isBusy(): Boolean =
    this == com.telnovel.tesla.vehicleble.VehiclePairingState.Connecting ||
        this == com.telnovel.tesla.vehicleble.VehiclePairingState.WaitingForCardKey ||
        this == com.telnovel.tesla.vehicleble.VehiclePairingState.WaitingForVehicleConfirmation ||
        this == com.telnovel.tesla.vehicleble.VehiclePairingState.Confirming

/**
 * Requires exactly 17 uppercase letters or digits, excluding I, O and Q as in standard VINs.
 * Lowercase input or surrounding spaces fail, null gives false, and the regex is built again on
 * each call.
 */
private fun String?.isCanonicalPairingVin(): Boolean = this != null &&
    Regex("^[A-HJ-NPR-Z0-9]{17}$").matches(this)

/**
 * The preview passes no identity, so the primary button does nothing and the remove-key panel
 * stays hidden.
 */
@Preview(name = "Ready", showBackground = true)
@Composable
private fun VehiclePairingReadyPreview() {
    MaodouTheme {
        VehiclePairingContent(
            "车辆 000",
            null,
            null,
            "",
            true,
            BluetoothAvailability.READY,
            VehiclePairingState.Idle,
            null,
            false,
            {},
            {},
            {},
            {},
        )
    }
}

@Composable
private fun PairingPlacementPager(initialPage: Int) {
    // There are always two pages: page 0 is the refreshed card layout and page 1 the legacy one.
    val pagerState =
        rememberPagerState(
            initialPage = initialPage,
            pageCount = { 2 },
        )
    // Set once the user drags the pager or taps a dot, so the initial page is no longer forced.
    var manuallySelected by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Only drag starts count as a manual choice; programmatic scrolls from the effect below and
    // the dot taps' animations do not set the flag here.
    LaunchedEffect(pagerState) {
        pagerState.interactionSource.interactions.collect { interaction ->
            if (interaction is DragInteraction.Start) {
                manuallySelected = true
            }
        }
    }

    // Follows changes to initialPage, such as configuration that arrives later, but never
    // overrides a page the user picked or interrupts a scroll. Example: if initialPage changes
    // from 0 to 1 before any drag, the pager jumps to page 1.
    LaunchedEffect(initialPage) {
        if (!manuallySelected && !pagerState.isScrollInProgress) {
            if (pagerState.currentPage != initialPage) {
                pagerState.scrollToPage(initialPage)
            }
        }
    }

    Box(contentAlignment = Alignment.TopStart) {
        HorizontalPager(
            state = pagerState,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.515f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaodouColors.inputBackground)
                    .border(0.5.dp, PairingBorder, RoundedCornerShape(16.dp)),
        ) { page ->
            pagerPageContent(page)
        }
        // Page dots overlaid at the bottom of the pager; the current dot is drawn 1 dp larger and
        // in the primary colour.
        Row(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each dot gets its own remembered interaction source and no indication, so a tap
            // shows no ripple.
            repeat(2) { index ->
                val interactionSource = remember { MutableInteractionSource() }
                Box(
                    modifier =
                        Modifier
                            .size(if (pagerState.currentPage == index) 7.dp else 6.dp)
                            .clip(CircleShape)
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                role = null,
                            ) {
                                // A tap also counts as a manual choice, then animates to the
                                // tapped page in the remembered scope.
                                manuallySelected = true
                                scope.launch { pagerState.animateScrollToPage(index) }
                            }
                            .background(
                                if (pagerState.currentPage == index) {
                                    MaodouColors.primaryText
                                } else {
                                    PairingSecondary.copy(alpha = 0.55f)
                                },
                            ),
                )
            }
        }
    }
}



// Status panel for the current Bluetooth availability; nothing is shown when Bluetooth is ready.
@Composable private fun PairingBluetoothStatus(availability: BluetoothAvailability, onAction: (VehiclePairingAction) -> Unit, onRefresh: () -> Unit) {
    // Both permission states send RequestBluetoothPermission, POWERED_OFF opens the Bluetooth
    // settings, NOT_READY calls onRefresh, and RESTRICTED and UNSUPPORTED show no action link.
    // Every shown panel except NOT_READY uses the warning tint.
    when (availability) {
        BluetoothAvailability.READY -> Unit
        BluetoothAvailability.NOT_DETERMINED -> PairingStatusPanel("需要设备和位置权限", "允许附近设备和精确位置权限后才能完整搜索车辆蓝牙。", "允许所需权限", { onAction(VehiclePairingAction.RequestBluetoothPermission) }, warning = true)
        BluetoothAvailability.DENIED -> PairingStatusPanel("设备或位置权限未开启", "请允许附近设备和精确位置权限；若系统不再弹窗，请从本应用的系统设置中手动开启。", "重新请求权限", { onAction(VehiclePairingAction.RequestBluetoothPermission) }, warning = true)
        BluetoothAvailability.POWERED_OFF -> PairingStatusPanel("蓝牙已关闭", "请先在系统设置中开启蓝牙。", "打开蓝牙设置", { onAction(VehiclePairingAction.OpenBluetoothSettings) }, warning = true)
        BluetoothAvailability.NOT_READY -> PairingStatusPanel("蓝牙正在准备", "初始化完成后即可连接。", "重新检查", onRefresh)
        BluetoothAvailability.RESTRICTED -> PairingStatusPanel("蓝牙访问受限", "请检查设备管理策略或家长控制。", warning = true)
        BluetoothAvailability.UNSUPPORTED -> PairingStatusPanel("设备不支持蓝牙", "当前设备无法使用车机授权。", warning = true)
    }
}

// Shown only when pairing has failed; the retry label depends on whether a key is already paired.
@Composable private fun PairingFailureStatus(state: VehiclePairingState, hasPairedKey: Boolean, canRetry: Boolean, onRetry: () -> Unit) {
    if (state !is VehiclePairingState.Failed) return
    Spacer(Modifier.height(10.dp))
    // The caller passes the primary presentation's enabled flag as canRetry, so the retry link is
    // hidden exactly when the primary button is disabled. The message text comes from
    // pairingFailureMessage.
    PairingStatusPanel("连接失败", pairingFailureMessage(state.reasonCode), actionTitle = if (canRetry) (if (hasPairedKey) "重新连接" else "重新配对") else null, onAction = onRetry, warning = true)
}

@Composable
private fun confirmExitDialogTitle() {
    MaodouText(text = "正在连接中")
}

@Composable
private fun confirmExitDialogText() {
    MaodouText(text = "退出将中断当前连接，确定退出吗？")
}

/**
 * The exit choice is drawn in MaodouColors.danger, while the cancel label keeps the default
 * colour.
 */
@Composable
private fun confirmExitDialogButtons(
    operationStarted: Boolean,
    pairingState: VehiclePairingState,
    identity: VehiclePairingIdentity,
    workflowAction: String?,
    onAction: (VehiclePairingAction) -> Unit,
    onBack: () -> Unit,
    setConfirmExit: (Boolean) -> Unit,
) {
    // Closes the dialog first, sends Cancel only if this owner's session is still busy or has an
    // action in flight, then always navigates back.
    TextButton(onClick = {
        setConfirmExit(false)
        if (operationStarted && (pairingState.isBusy() || workflowAction != null)) onAction(VehiclePairingAction.Cancel(identity))
        onBack()
    }) {
        MaodouText(
            text = "退出",
            color = MaodouColors.danger,
        )
    }
}

@Composable
private fun confirmExitDismissButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        MaodouText(text = "取消")
    }
}

// Page 0 shows the refreshed card layout, any other page the legacy one.
@Composable
private fun PagerScope.pagerPageContent(page: Int) {
    val card = painterResource(
        id = if (page == 0) R.drawable.vehicle_pairing_card_refreshed else R.drawable.vehicle_pairing_card_legacy,
    )
    val description = if (page == 0) "焕新版车型卡片钥匙位置" else "老款车型卡片钥匙位置"
    // Fit keeps the whole card image visible inside the pager's fixed aspect box.
    Image(
        painter = card,
        contentDescription = description,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit,
    )
}

private fun writeWorkflowKey(state: MutableState<String?>, value: String?) { state.value = value }
private fun writeText(state: MutableState<String?>, value: String?) { state.value = value }
private fun writeKey(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * Returns the callback that the State holds at call time.
 */
private fun readOnResume(state: State<() -> Unit>): () -> Unit = state.value

@Composable
private fun VehiclePairingContent(
    vehicleLabel: String?,
    bleDiagnostics: VehicleFactoryConfiguration?,
    ownerIdentity: VehiclePairingIdentity?,
    appLanguageTag: String,
    canWriteVehicle: Boolean,
    bluetoothAvailability: BluetoothAvailability,
    connectionState: VehiclePairingState,
    bleKey: StoredVehicleKey?,
    busy: Boolean,
    onBack: () -> Unit,
    onAction: (VehiclePairingAction) -> Unit,
    onConfirmRemoveKey: () -> Unit,
    onDismissRemoveAlert: () -> Unit,
) {
    // The VIN comes from the pairing identity, not from the account's selected VIN, and is null
    // when there is no identity.
    val vin = ownerIdentity?.vin
    // Whether a key is stored decides both the failure label and which action the primary button
    // sends.
    val presentation = vehiclePairingPrimaryPresentation(connectionState, bleKey != null, canWriteVehicle, bluetoothAvailability, busy)
    // With a stored key the button reconnects, otherwise it pairs; with no identity it does
    // nothing. The trailing Unit gives the lambda the type () -> Unit.
    val onPrimary = {
        ownerIdentity?.let { identity ->
            onAction(if (bleKey != null) VehiclePairingAction.StartConnection(identity) else VehiclePairingAction.StartPairing(identity))
        }
        Unit
    }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        PairingTopBar(onBack)
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = MaodouDimensions.pageHorizontalPadding),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            item {
                // The refresh callback given to the status panel sends RequestBluetoothPermission
                // through onAction.
                PairingBluetoothStatus(bluetoothAvailability, onAction) { onAction(VehiclePairingAction.RequestBluetoothPermission) }
                // The failure panel sits below the Bluetooth panel in the same list item.
                PairingFailureStatus(connectionState, bleKey != null, presentation.enabled, onPrimary)
            }
            item {
                PairingStep(title = "1. " + (vehicleLabel ?: "选择车辆"), spacing = 8) {
                    PairingVehiclePanel(vin, presentation, onPrimary)
                }
            }
            // Step two's starting page is computed again from this VIN's factory configuration on
            // each recomposition.
            item { vehiclePairingStepTwo(appLanguageTag, preferredVehicleKeyPlacementPage(bleDiagnostics, vin)) }
            item { vehiclePairingStepThree(appLanguageTag) }
            // The remove-key panel needs both a stored key and an identity; its link sends
            // ConfirmRemoveLocalKey for this identity and the pairing route.
            if (bleKey != null && ownerIdentity != null) {
                item {
                    PairingStatusPanel("本机钥匙", "已保存本机钥匙，可移除后重新配对。", "移除本机钥匙", { onAction(VehiclePairingAction.ConfirmRemoveLocalKey(ownerIdentity, AppRoute.VehiclePairing)) })
                }
            }
        }
    }
}
