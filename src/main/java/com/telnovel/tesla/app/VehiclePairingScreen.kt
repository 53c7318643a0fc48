package com.telnovel.tesla.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.ui.components.FrostedOverlayHost
import com.telnovel.tesla.ui.parity.IosAlertDialog
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.vehicleble.BluetoothAvailability
import com.telnovel.tesla.vehicleble.StoredVehicleKey
import com.telnovel.tesla.vehicleble.VehiclePairingState
import kotlinx.coroutines.delay

private val PairingBorder = Color.White.copy(alpha = .10f)
private val PairingSecondary = MaodouColors.secondaryText

@Composable
fun VehiclePairingFeatureScreen(
    appState: AppUiState,
    bluetoothAvailability: BluetoothAvailability,
    pairingState: VehiclePairingState,
    storedKey: StoredVehicleKey?,
    onBack: () -> Unit,
    onAction: (VehiclePairingAction) -> Unit,
    onOpenAuthorizationManagement: () -> Unit = {},
    onRefreshAvailability: () -> Unit = {},
) {
    val identity = pairingIdentity(appState.account)
    val ownerForIdentity = savedOwner(identity)
    // Keyed by identity, so a pending exit confirmation is discarded when the account identity
    // changes.
    var confirmExit by rememberSaveable(identity) { mutableStateOf(false) }
    // Saved without an identity key, so it survives identity changes but only counts as started
    // when it matches the current owner.
    var startedOwner by rememberSaveable { mutableStateOf<String?>(null) }
    var completedOwner by rememberSaveable { mutableStateOf<String?>(null) }
    val operationStarted = startedOwner == ownerForIdentity
    val completedForOwner = completedOwner == ownerForIdentity
    var workflowActionInFlight by rememberSaveable(identity) { mutableStateOf<String?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Seeded from the current lifecycle state so the flag is correct before the first event
    // arrives.
    val isResumed = remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    val successOpacity = remember(identity) { Animatable(initialValue = 0f) }
    val haptics = LocalHapticFeedback.current
    val selectedVin = appState.account.selectedVin
    val displayState = vehiclePairingPageState(pairingState, operationStarted, selectedVin)
    // Pairing needs a connected account with no pending device authorization, the "vehicle_cmds"
    // scope and a canonical VIN.
    val canStartPairing = appState.account.status == AccountStatus.CONNECTED &&
        !appState.account.requiresDeviceAuthorization &&
        appState.account.grantedScopes.contains("vehicle_cmds") &&
        isCanonicalPairingVin(selectedVin)
    val busy = operationStarted &&
        (pairingState.isBusy() || workflowActionInFlight != null)
    val refreshAvailability by rememberUpdatedState(onRefreshAvailability)
    val emitAction by rememberUpdatedState(onAction)
    val canMutatePairing = canStartPairing && bluetoothAvailability == BluetoothAvailability.READY
    val pairingReachable = appState.routeStack.lastOrNull() == AppRoute.VehiclePairing
    val pairingResumed = isResumed.value

    val successCurrent = pairingSuccessIsCurrent(
        successReadyForIdentity = operationStarted,
        successCompletedForIdentity = completedForOwner,
        actionableState = canMutatePairing,
        pairingReachable = pairingReachable,
        pairingResumed = pairingResumed,
        selectedVin = selectedVin,
        pairingState = pairingState,
    )
    // The success effect reads this after its delay to see the current eligibility, not the value
    // captured when it started.
    val latestSuccessEligible by rememberUpdatedState(successCurrent)

    fun requestBack() {
        requestBack(
            busy = busy,
            operationStarted = operationStarted,
            pairingState = pairingState,
            identity = identity,
            workflowAction = workflowActionInFlight,
            onAction = onAction,
            onBack = onBack,
            setConfirmExit = { confirmExit = it },
        )
    }

    // System back goes through the same busy and exit-confirmation checks as the on-screen back
    // action.
    BackHandler(onBack = ::requestBack)

    // Keeps the resumed flag in sync and refreshes Bluetooth availability when the screen resumes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            val resumed = event.targetState.isAtLeast(Lifecycle.State.RESUMED)
            // Availability is refreshed only on the transition into resumed, not on every event.
            if (resumed && !isResumed.value) refreshAvailability()
            isResumed.value = resumed
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Any change in pairing state, stored key, Bluetooth or eligibility clears the in-flight
    // marker, which also drops busy if nothing else is running.
    LaunchedEffect(pairingState, storedKey, bluetoothAvailability, canStartPairing) {
        workflowActionInFlight = null
    }
    // Restarts whenever identity or successCurrent changes, so opacity is first reset to 0 and a
    // stale overlay never stays visible after success stops being current.
    LaunchedEffect(identity, successCurrent) {
        successOpacity.snapTo(0f)
        if (!successCurrent) return@LaunchedEffect
        // An open exit confirmation is closed once success is shown.
        confirmExit = false
        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
        successOpacity.animateTo(1f, tween(250))
        // The overlay fades in for 250 ms, holds for 1.5 s and fades out for 250 ms, so about 2 s
        // pass before completion is reported.
        delay(1_500)
        successOpacity.animateTo(0f, tween(250))
        // Completion is only reported if success is still current and the screen is resumed.
        if (latestSuccessEligible &&
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            // Recording the owner makes completedForOwner true, which is passed back into
            // pairingSuccessIsCurrent on the next composition.
            completedOwner = ownerForIdentity
            emitAction(VehiclePairingAction.AuthorizationCompleted(identity))
        }
    }
    FrostedOverlayHost(
        overlayVisible = successCurrent,
        overlay = { successOverlayContent(successCurrent, successOpacity, it) },
        content = {
            screenContent(
                appState,
                identity,
                canStartPairing,
                bluetoothAvailability,
                displayState,
                storedKey,
                busy,
                confirmExit,
                operationStarted,
                pairingState,
                workflowActionInFlight,
                onAction,
                onBack,
                lifecycleOwner,
                startedOwner,
                { startedOwner = it },
                { workflowActionInFlight = it },
                ownerForIdentity,
                completedOwner,
                onOpenAuthorizationManagement,
                onRefreshAvailability,
                it,
            )
        },
    )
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
