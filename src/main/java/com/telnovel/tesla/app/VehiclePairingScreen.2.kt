package com.telnovel.tesla.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.telnovel.tesla.ui.parity.IosSuccessToast
import com.telnovel.tesla.vehicleble.BluetoothAvailability
import com.telnovel.tesla.vehicleble.StoredVehicleKey
import com.telnovel.tesla.vehicleble.VehiclePairingState
import java.util.Locale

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
    // A second workflow action that arrives while one is in flight is dropped, not queued, so the
    // UI never runs two vehicle workflows at once.
    if (readWorkflowKey(state = workflowKey) != null) {
        return
    }
    // An empty route stack yields null, which fails the page check below, so nothing is
    // dispatched.
    val visibleTopPage = uiState.routeStack.lastOrNull()
    // Any unmet precondition drops the action silently and leaves the workflow key unset, so the
    // screen does not turn busy.
    if (
        !canWriteVehicle ||
        bluetoothAvailability != BluetoothAvailability.READY ||
        visibleTopPage != AppRoute.VehiclePairing ||
        !lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    ) {
        return
    }
    // The key is set before onAction runs, so a re-entrant dispatch from inside onAction already
    // sees the screen as busy.
    writeWorkflowKey(state = workflowKey, value = action.workflowKey())
    // Only a fresh connection or pairing resets the timing state; confirm, cancel and key removal
    // keep the current values.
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
    // Leaving after the connection succeeded, or outside the owner leave flow, sends no Cancel.
    if (isOwnerLeaveFlowActive && connectionState !is VehiclePairingState.Connected) {
        val stopAction = VehiclePairingAction.Cancel(identity = viewingVehicleIdentity)
        val stopKey = stopAction.workflowKey()
        // Comparing with the Cancel key means repeated back presses send Cancel only once. This
        // path skips the busy, Bluetooth and lifecycle checks in dispatchWorkflow and overwrites
        // any running workflow key.
        if (readWorkflowKey(state = workflowKey) != stopKey) {
            writeWorkflowKey(state = workflowKey, value = stopKey)
            onAction(stopAction)
        }
    }
    // Navigation always happens, whether or not a Cancel was sent.
    onBack()
}

private fun requestBack(
    showConnectionAlert: Boolean,
    pendingLeaveAlert: MutableState<Boolean>,
    isOwnerLeaveFlowActive: Boolean,
    connectionState: VehiclePairingState,
    viewingVehicleIdentity: VehiclePairingIdentity,
    onAction: (VehiclePairingAction) -> Unit,
    onBack: () -> Unit,
    workflowKey: MutableState<String?>,
) {
    // While the alert is shown, back only records the wish to leave; the page stays until the
    // leave button confirms.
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

private fun DisposableEffectScope.observeLifecycle(
    lifecycleOwner: LifecycleOwner,
    lifecycleResumed: MutableState<Boolean>,
    handleResume: State<() -> Unit>,
): DisposableEffectResult {
    // The resumed flag is refreshed on every lifecycle event, but the resume handler runs only on
    // ON_RESUME.
    val observer = LifecycleEventObserver { _, event ->
        writeResumed(state = lifecycleResumed, value = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        if (event == Lifecycle.Event.ON_RESUME) {
            // Reading handleResume at event time means the latest handler is called without
            // re-registering the observer.
            readOnResume(state = handleResume)()
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer = observer)
    // Removing the observer on dispose stops lifecycle callbacks from writing state after this
    // effect leaves composition.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

@Composable
private fun BoxScope.successToastOverlay(
    showSuccessToast: Boolean,
    successToastAlpha: Animatable<Float, AnimationVector1D>,
) {
    // When hidden, nothing is composed; while shown, opacity follows the animated alpha.
    if (!showSuccessToast) {
        return
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .alpha(alpha = successToastAlpha.value),
        contentAlignment = Alignment.Center,
    ) {
        IosSuccessToast(message = "授权成功")
    }
}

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
    // The screen shows busy exactly while a workflow key is held.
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
                    // Permission and settings requests are forwarded without the busy or readiness
                    // checks, so they still work while Bluetooth is not ready. Authorization
                    // actions are ignored on this screen.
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
    // The MutableState keys keep the same identity across recompositions, so only the plain values
    // and callbacks cause the lambda to be rebuilt.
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
                // Clearing the pending flag first confirms the deferred leave, so the alert does
                // not stay pending after navigation.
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
