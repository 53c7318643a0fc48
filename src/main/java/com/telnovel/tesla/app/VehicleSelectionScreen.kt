/*
 * Shows a sheet for picking which account vehicle the app binds to, switches to, or sends a
 * navigation location to, and follows a switch request until the repository reports how it ended.
 * VehicleSelectionRouteScreen maps the app state into a VehicleSelectionUiState and resolves the
 * effective mode. VehicleSelectionScreen holds the local request state, the confirmation overlay
 * and the refresh on return from the background. A tap on a row is validated, may pass through a
 * confirmation, and then reaches startVehicleSelection, which records the requested VIN before
 * calling onSelectVehicle. On each repository change, resolvePendingVehicleSelection classifies
 * the pending request, and the screen clears it, shows an error, or reports the confirmed VIN
 * through onSelectionConfirmed.
 */
package com.telnovel.tesla.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.AccountVehicleSnapshot
import com.telnovel.tesla.ui.components.FrostedBackdropSource
import com.telnovel.tesla.ui.components.FrostedOverlayHost
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouFrostedGlass
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.MaodouTheme

/**
 * Alpha of the black scrim behind the selection sheet. The same value is also passed as the
 * frosted panel's scrim alpha.
 */
private const val VehicleSelectionScrimAlpha = 0.45f

/**
 * Darker scrim for the switch confirmation overlay, applied both to its full-screen backdrop and
 * to its frosted card.
 */
private const val VehicleSwitchConfirmationScrimAlpha = 0.52f

/**
 * Adapts AppUiState for this screen by copying the account fields into a VehicleSelectionUiState
 * and passing the requested mode through effectiveVehicleSelectionMode. As a result, a switch
 * request with no valid current vehicle and several candidates is shown as a mandatory binding.
 */
@Composable
internal fun VehicleSelectionRouteScreen(
    appState: AppUiState,
    mode: VehicleSelectionMode,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onSelectVehicle: (String) -> Unit,
    onSelectionConfirmed: (String) -> Unit,
    onOpenAuthorizationManagement: () -> Unit,
    modifier: Modifier = Modifier,
    presentingBackdrop: FrostedBackdropSource? = null,
) {
    VehicleSelectionScreen(
        state = VehicleSelectionUiState(
            accountStatus = appState.account.status,
            requiresDeviceAuthorization = appState.account.requiresDeviceAuthorization,
            selectedVin = appState.account.selectedVin,
            vehicles = appState.accountVehicles,
            loading = appState.accountLoading,
            switchingVin = appState.accountSwitchingVin,
            errorMessage = appState.accountErrorMessage,
        ),
        mode = effectiveVehicleSelectionMode(
            requestedMode = mode,
            selectedVin = appState.account.selectedVin,
            vehicleCount = appState.accountVehicles.size,
        ),
        onBack = onBack,
        onRefresh = onRefresh,
        onSelectVehicle = onSelectVehicle,
        onSelectionConfirmed = onSelectionConfirmed,
        onOpenAuthorizationManagement = onOpenAuthorizationManagement,
        modifier = modifier,
        presentingBackdrop = presentingBackdrop,
    )
}

/**
 * Stateful sheet that owns the pending switch request. Its remember slots hold the requested but
 * unsettled VIN, whether the repository was seen working on it, a local error that outranks the
 * repository error in the list view, the last VIN reported through onSelectionConfirmed, and the
 * VIN awaiting user confirmation. The repository fields in state drive the LaunchedEffects that
 * settle these slots.
 */
@Composable
internal fun VehicleSelectionScreen(
    state: VehicleSelectionUiState,
    mode: VehicleSelectionMode,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onSelectVehicle: (String) -> Unit,
    onSelectionConfirmed: (String) -> Unit,
    onOpenAuthorizationManagement: () -> Unit,
    modifier: Modifier = Modifier,
    presentingBackdrop: FrostedBackdropSource? = null,
) {
    val haptics = LocalHapticFeedback.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Navigation receiver mode has no current vehicle to mark, so no row is shown as current, and
    // a tap is never ignored as a re-selection of the current vehicle.
    val selectedVin = when (mode) {
        VehicleSelectionMode.REQUIRED_BINDING,
        VehicleSelectionMode.SWITCH_CURRENT,
        VehicleSelectionMode.RESTORE_CURRENT,
        -> state.selectedVin.normalizedVinOrNull()

        VehicleSelectionMode.NAVIGATION_RECEIVER -> null
    }
    // Normalized once here so that comparisons against the requested and selected VINs all use the
    // same form.
    val repositorySwitchingVin = state.switchingVin.normalizedVinOrNull()
    val requestedVin = remember { mutableStateOf<String?>(null) }
    val requestSawRepositoryProgress = remember { mutableStateOf(false) }
    val localErrorMessage = remember { mutableStateOf<String?>(null) }
    // Remembers which VIN was already reported as confirmed, so a settle effect that reruns after
    // success cannot call onSelectionConfirmed twice for the same VIN.
    val deliveredSelectionVin = remember { mutableStateOf<String?>(null) }
    val confirmingSwitchVin = remember { mutableStateOf<String?>(null) }
    // True only while binding is required and no valid vehicle is selected yet. In that state the
    // back button and the cancel button are not shown, and a back press is ignored.
    val mandatory = mode == VehicleSelectionMode.REQUIRED_BINDING &&
        selectedVin == null
    val accountReady = state.accountStatus == AccountStatus.CONNECTED &&
        !state.requiresDeviceAuthorization
    // Busy while the list loads, while a local request is pending, or while the repository reports
    // a switch. Any of these disables the rows, reload, cancel and back.
    val selectionBusy = state.loading ||
        requestedVin.value != null ||
        repositorySwitchingVin != null
    // The local request takes precedence, so the row spinner appears as soon as the tap is
    // handled, before the repository reports its own switching VIN.
    val activeSwitchingVin = requestedVin.value ?: repositorySwitchingVin

    // Wrapped in rememberUpdatedState because the observer below is created once per lifecycle
    // owner. This way it reads the current readiness and refresh callback instead of the values
    // captured when it was created.
    val latestAccountReady = rememberUpdatedState(accountReady && !selectionBusy)
    val latestRefresh = rememberUpdatedState(onRefresh)
    // Back presses are handled in order: an open confirmation is closed first. Otherwise the sheet
    // closes only when it is optional and idle, and in any other case nothing happens.
    val dismissSheet: () -> Unit = {
        when {
            confirmingSwitchVin.value != null -> {
                haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                confirmingSwitchVin.value = null
            }

            !mandatory && !selectionBusy -> {
                haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                onBack()
            }
        }
    }

    // Always enabled, so a back press is consumed even when the sheet is mandatory or busy and
    // dismissSheet does nothing.
    BackHandler(enabled = true, onBack = dismissSheet)
    // Refresh the vehicle list when the screen comes back from the background.
    DisposableEffect(lifecycleOwner) {
        // Set by pause or stop and cleared on every resume, so only a resume that follows a trip
        // to the background can refresh. When the observer is added, the lifecycle replays the
        // events up to the current state, but because the flag starts false, that replayed resume
        // does not refresh.
        var backgroundedAfterResume = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP,
                -> backgroundedAfterResume = true

                Lifecycle.Event.ON_RESUME -> {
                    // Example: the user leaves the app while a switch is pending. On return,
                    // selectionBusy is true, so the latest readiness is false and no refresh is
                    // started over the running switch.
                    if (backgroundedAfterResume && latestAccountReady.value) {
                        latestRefresh.value()
                    }
                    backgroundedAfterResume = false
                }

                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the effect leaves composition, or when the lifecycle owner
        // changes, keeps a stale observer from triggering refreshes.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Note that the repository has started switching to the requested vehicle.
    LaunchedEffect(repositorySwitchingVin, requestedVin.value) {
        if (
            requestedVin.value != null &&
            repositorySwitchingVin == requestedVin.value
        ) {
            // The flag turns on only once the repository's switching VIN equals the local request.
            // resolvePendingVehicleSelection needs it before a repository error can fail the
            // request, so an error already present when the request began cannot end it early.
            requestSawRepositoryProgress.value = true
        }
    }

    // Settle the pending selection once the repository reports an outcome.
    LaunchedEffect(
        selectedVin,
        repositorySwitchingVin,
        state.errorMessage,
        state.accountStatus,
        state.requiresDeviceAuthorization,
        state.vehicles,
        requestedVin.value,
    ) {
        // Nothing is settled unless a request is pending. The effect reruns whenever the request
        // or any repository field among its keys changes.
        val attempted = requestedVin.value ?: return@LaunchedEffect
        when (
            resolvePendingVehicleSelection(
                requestedVin = attempted,
                selectedVin = selectedVin,
                repositorySwitchingVin = repositorySwitchingVin,
                sawRepositoryProgress = requestSawRepositoryProgress.value,
                accountAuthorized = accountReady,
                vehicleVins = state.vehicles.map { it.vin },
                errorMessage = state.errorMessage,
            )
        ) {
            // On success the request and the local error are cleared. The haptic tick and
            // onSelectionConfirmed fire only if this VIN has not already been delivered.
            PendingVehicleSelectionResult.SUCCESS -> {
                requestedVin.value = null
                requestSawRepositoryProgress.value = false
                localErrorMessage.value = null
                if (deliveredSelectionVin.value != attempted) {
                    deliveredSelectionVin.value = attempted
                    haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                    onSelectionConfirmed(attempted)
                }
            }

            // A failure leaves the local error as it is, so the panel falls back to the
            // repository's mapped error text whenever no local message is set.
            PendingVehicleSelectionResult.FAILED -> {
                requestedVin.value = null
                requestSawRepositoryProgress.value = false
            }

            // Sets a local message, which takes precedence over the repository error in the list
            // view.
            PendingVehicleSelectionResult.AUTHORIZATION_LOST -> {
                requestedVin.value = null
                requestSawRepositoryProgress.value = false
                localErrorMessage.value = "Tesla 账号授权已失效，请重新授权"
            }

            // As with lost authorization, this local message outranks whatever error the
            // repository reports.
            PendingVehicleSelectionResult.VEHICLE_REMOVED -> {
                requestedVin.value = null
                requestSawRepositoryProgress.value = false
                localErrorMessage.value = "所选车辆已不在当前授权账号中"
            }

            PendingVehicleSelectionResult.WAITING -> Unit
        }
    }

    // Drop a pending confirmation whose vehicle can no longer be switched to.
    LaunchedEffect(
        confirmingSwitchVin.value,
        selectedVin,
        state.vehicles,
        accountReady,
    ) {
        // Without a pending confirmation there is nothing to check.
        val pending = confirmingSwitchVin.value ?: return@LaunchedEffect
        // The confirmation stays open only while the account is ready, the target differs from the
        // current vehicle, and the target is still in the list. Any other change closes it.
        if (
            accountReady &&
            pending != selectedVin &&
            state.vehicles.any { it.vin.normalizedVinOrNull() == pending }
        ) {
            return@LaunchedEffect
        }
        confirmingSwitchVin.value = null
    }

    // While a confirmation is pending, the host is enabled and draws the overlay. The overlay
    // draws nothing if the target is no longer in the list, and the effect above then clears the
    // pending VIN.
    val pendingSwitchConfirmation = confirmingSwitchVin.value != null
    FrostedOverlayHost(
        enabled = pendingSwitchConfirmation,
        overlay = {
            val switchVin = confirmingSwitchVin.value
            val switchTarget = switchVin?.let { vin ->
                state.vehicles.firstOrNull { it.vin.normalizedVinOrNull() == vin }
            }
            if (switchVin != null && switchTarget != null) {
                // Confirming first clears the pending confirmation and then starts the tracked
                // request, so the overlay closes as the screen turns busy.
                VehicleSwitchConfirmation(
                    vehicle = switchTarget,
                    modifier = Modifier.fillMaxSize(),
                    onCancel = { confirmingSwitchVin.value = null },
                    onConfirm = {
                        confirmingSwitchVin.value = null
                        startVehicleSelection(
                            requestedVin = requestedVin,
                            sawRepositoryProgress = requestSawRepositoryProgress,
                            localErrorMessage = localErrorMessage,
                            onSelectVehicle = onSelectVehicle,
                            vin = switchVin,
                        )
                    },
                )
            }
        },
    ) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = VehicleSelectionScrimAlpha)),
            contentAlignment = Alignment.TopStart,
        ) {
            // In mandatory mode the back button is left out entirely rather than shown disabled.
            if (!mandatory) {
                MaodouBackButton(
                    enabled = !selectionBusy,
                    onClick = remember(haptics, onBack) {
                        {
                            haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                            onBack()
                        }
                    },
                    modifier = Modifier
                        .statusBarsPadding()
                        .padding(start = 16.dp, top = 12.dp),
                )
            }

            // Mandatory requires binding mode, so the mandatory and navigation receiver titles can
            // never both apply.
            VehicleSelectionPanel(
                title = when {
                    mandatory -> "选择要绑定的车辆"
                    mode == VehicleSelectionMode.NAVIGATION_RECEIVER -> "选择接收导航位置的 Tesla"
                    else -> "选择车辆"
                },
                state = state,
                selectedVin = selectedVin,
                switchingVin = activeSwitchingVin,
                accountAuthorized = accountReady,
                localErrorMessage = localErrorMessage.value,
                selectionBusy = selectionBusy,
                dismissAllowed = !mandatory,
                presentingBackdrop = presentingBackdrop,
                onCancel = onBack,
                onRefresh = remember(selectionBusy, onRefresh) {
                    {
                        // selectionBusy is a key of this remember so the guard sees the current
                        // value. A reload also clears the local error so an earlier local message
                        // does not remain over fresh data.
                        if (!selectionBusy) {
                            localErrorMessage.value = null
                            onRefresh()
                        }
                    }
                },
                onOpenAuthorizationManagement = onOpenAuthorizationManagement,
                onSelectVehicle = remember(
                    selectedVin,
                    state,
                    repositorySwitchingVin,
                    haptics,
                    mode,
                    onSelectVehicle,
                ) {
                    { vin: String ->
                        val normalizedVin = vin.normalizedVinOrNull()
                        // Taps are checked in order. An invalid VIN shows an error. A tap on the
                        // current vehicle, or any tap while loading or switching, is ignored. A
                        // VIN absent from the account list shows an error. Otherwise the tap
                        // proceeds.
                        when {
                            normalizedVin == null -> {
                                localErrorMessage.value = "车辆 VIN 无效，无法切换"
                            }

                            // requestedVin is read through its State when the tap happens, so it
                            // does not need to be a key of the surrounding remember.
                            normalizedVin == selectedVin ||
                                state.loading ||
                                requestedVin.value != null ||
                                repositorySwitchingVin != null -> Unit

                            state.vehicles.none {
                                it.vin.normalizedVinOrNull() == normalizedVin
                            } -> {
                                localErrorMessage.value = "所选车辆不属于当前授权账号"
                            }

                            else -> {
                                haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                                // Navigation receiver taps go straight to onSelectVehicle without
                                // a pending request, so no settle tracking or onSelectionConfirmed
                                // follows. Example with current VIN A and a tap on B:
                                // SWITCH_CURRENT opens the confirmation, while RESTORE_CURRENT or
                                // REQUIRED_BINDING starts the switch at once.
                                if (
                                    mode == VehicleSelectionMode.NAVIGATION_RECEIVER
                                ) {
                                    onSelectVehicle(normalizedVin)
                                } else if (
                                    shouldConfirmVehicleSwitch(
                                        mode = mode,
                                        selectedVin = selectedVin,
                                        requestedVin = normalizedVin,
                                    )
                                ) {
                                    confirmingSwitchVin.value = normalizedVin
                                } else {
                                    startVehicleSelection(
                                        requestedVin = requestedVin,
                                        sawRepositoryProgress = requestSawRepositoryProgress,
                                        localErrorMessage = localErrorMessage,
                                        onSelectVehicle = onSelectVehicle,
                                        vin = normalizedVin,
                                    )
                                }
                            }
                        }
                    }
                },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
            )
        }
    }
}

/**
 * Starts a tracked switch. The request is recorded before onSelectVehicle runs, so the screen
 * turns busy immediately and the settle effect has a request to resolve. The progress flag is
 * reset so that progress seen for an earlier request cannot count for this one.
 */
private fun startVehicleSelection(
    requestedVin: MutableState<String?>,
    sawRepositoryProgress: MutableState<Boolean>,
    localErrorMessage: MutableState<String?>,
    onSelectVehicle: (String) -> Unit,
    vin: String,
) {
    localErrorMessage.value = null
    sawRepositoryProgress.value = false
    requestedVin.value = vin
    // runCatching catches exceptions thrown while the callback runs. If one is thrown, the request
    // is dropped and a retry message is shown, so the screen does not stay busy waiting for a
    // switch that never started.
    val started = runCatching {
        onSelectVehicle(vin)
    }.isSuccess
    if (!started) {
        requestedVin.value = null
        localErrorMessage.value = "无法发起车辆切换，请稍后重试"
    }
}

/**
 * Frosted bottom panel showing a title and one body state, chosen in order: not authorized, first
 * load with nothing to list, empty list, or the vehicle list. A cancel button follows when
 * dismissal is allowed, and the column is capped at 690 dp high.
 */
@Composable
private fun VehicleSelectionPanel(
    title: String,
    state: VehicleSelectionUiState,
    selectedVin: String?,
    switchingVin: String?,
    accountAuthorized: Boolean,
    localErrorMessage: String?,
    selectionBusy: Boolean,
    dismissAllowed: Boolean,
    presentingBackdrop: FrostedBackdropSource?,
    onCancel: () -> Unit,
    onRefresh: () -> Unit,
    onOpenAuthorizationManagement: () -> Unit,
    onSelectVehicle: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = 690.dp)
            .maodouFrostedGlass(
                backdrop = presentingBackdrop?.layer,
                backdropPosition = presentingBackdrop?.position ?: Offset.Zero,
                scrimAlpha = VehicleSelectionScrimAlpha,
                shape = RoundedCornerShape(14.dp),
            )
            .maodouEdgeVerticalScroll()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MaodouText(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            color = MaodouColors.primaryText,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            when {
                // Authorization is checked before loading, so an unauthorized account sees the
                // authorization prompt even while a load runs or vehicles are still listed.
                !accountAuthorized -> {
                    VehicleSelectionMessage(
                        text = "需要先完成 Tesla 账号授权，才能选择账号内车辆",
                        isError = true,
                    )
                    VehicleSelectionActionButton(
                        title = "打开授权管理",
                        enabled = !selectionBusy,
                        onClick = onOpenAuthorizationManagement,
                    )
                }

                // The large spinner appears only on a load with nothing to list yet. A reload with
                // vehicles already present uses the smaller inline row in the list branch.
                state.loading && state.vehicles.isEmpty() -> {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .size(22.dp)
                                .semantics {
                                    contentDescription = "正在加载账号车辆"
                                },
                            strokeWidth = 2.dp,
                            color = Color.White,
                        )
                        MaodouText(
                            text = "正在加载账号车辆…",
                            color = MaodouColors.primaryText,
                            fontSize = 15.sp,
                        )
                    }
                }

                // An empty list shows the mapped repository error in the error colour if there is
                // one, otherwise a neutral empty message. The local error is not shown in this
                // branch.
                state.vehicles.isEmpty() -> {
                    VehicleSelectionMessage(
                        text = state.errorMessage?.let { vehicleSelectionErrorMessage(it) }
                            ?: "当前授权账号下没有可选车辆",
                        isError = state.errorMessage != null,
                    )
                    VehicleSelectionActionButton(
                        title = "重新加载",
                        enabled = !selectionBusy,
                        onClick = onRefresh,
                    )
                }

                else -> {
                    if (state.loading) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier
                                    .size(18.dp)
                                    .semantics {
                                        contentDescription = "正在刷新账号车辆"
                                    },
                                strokeWidth = 2.dp,
                                color = Color.White,
                            )
                            MaodouText(
                                text = "正在刷新账号车辆…",
                                color = MaodouColors.secondaryText,
                                fontSize = 13.sp,
                            )
                        }
                    }
                    // A local error outranks the mapped repository error. Either one adds a reload
                    // button above the rows.
                    val visibleError = localErrorMessage
                        ?: state.errorMessage?.let { vehicleSelectionErrorMessage(it) }
                    if (visibleError != null) {
                        VehicleSelectionMessage(text = visibleError, isError = true)
                        VehicleSelectionSecondaryButton(
                            title = "重新加载",
                            enabled = !selectionBusy,
                            onClick = onRefresh,
                        )
                    }
                    // Each row hands its raw VIN to onSelectVehicle, and the screen's handler
                    // normalizes it. A row whose VIN does not normalize is still listed but
                    // disabled.
                    state.vehicles.forEach { vehicle ->
                        val normalizedVin = vehicle.vin.normalizedVinOrNull()
                        val selected = normalizedVin != null && normalizedVin == selectedVin
                        val switching = normalizedVin != null && normalizedVin == switchingVin
                        // Example: with A selected and nothing busy, row A is marked current and
                        // disabled while row B is enabled. Once B is requested, every row is
                        // disabled and B shows the spinner.
                        val enabled = normalizedVin != null && !selected && !selectionBusy
                        VehicleOptionButton(
                            vehicle = vehicle,
                            selected = selected,
                            switching = switching,
                            enabled = enabled,
                            onClick = { onSelectVehicle(vehicle.vin) },
                        )
                    }
                }
            }

            if (dismissAllowed) {
                VehicleSelectionSecondaryButton(
                    title = "取 消",
                    enabled = !selectionBusy,
                    onClick = onCancel,
                )
            }
        }
    }
}

/**
 * One vehicle row. Its status priority is switching, then selected, then enabled, then
 * unavailable. The same status feeds the trailing indicator and the accessibility state.
 */
@Composable
private fun VehicleOptionButton(
    vehicle: AccountVehicleSnapshot,
    selected: Boolean,
    switching: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val normalizedVin = vehicle.vin.normalizedVinOrNull()
    // A blank display name falls back to a generic label, used for the visible title, the spoken
    // description and the spinner description.
    val displayName = vehicle.displayName.trim().ifBlank { "Tesla 车辆" }
    val statusText = when {
        switching -> "切换中"
        selected -> "当前车辆"
        enabled -> "可选择"
        else -> "不可选择"
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (selected) {
                    MaodouColors.segmentedSelection
                } else {
                    Color.White.copy(alpha = 0.06f)
                },
            )
            .border(
                width = if (selected) 1.dp else 0.5.dp,
                color = if (selected) MaodouColors.linkText else Color.White.copy(alpha = 0.1f),
                shape = RoundedCornerShape(12.dp),
            )
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(mergeDescendants = true) {
                // Descendants are merged, so accessibility reads the row as one button: the name,
                // the VIN when it normalizes, then the status.
                contentDescription = buildString {
                    append(displayName)
                    if (normalizedVin != null) append("，VIN $normalizedVin")
                    append("，$statusText")
                }
                this.selected = selected
                stateDescription = statusText
                if (!enabled) disabled()
            }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            MaodouText(
                text = displayName,
                color = MaodouColors.primaryText,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp,
            )
            MaodouText(
                text = if (normalizedVin == null) {
                    "VIN 不可用"
                } else {
                    "VIN $normalizedVin"
                },
                color = MaodouColors.primaryText.copy(alpha = 0.6f),
                fontSize = 12.sp,
                lineHeight = 16.sp,
                fontFamily = MaodouFonts.numeric,
                style = MaodouFonts.numericStyle,
            )
        }
        when {
            // A switching row shows a spinner instead of the current marker. Rows that are neither
            // switching nor selected show no trailing element.
            switching -> {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(18.dp)
                        .semantics {
                            contentDescription = "正在切换到 $displayName"
                        },
                    strokeWidth = 2.dp,
                    color = MaodouColors.primaryText,
                )
            }

            selected -> {
                MaodouText(
                    text = "当前",
                    color = MaodouColors.linkText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Primary filled button. Its click is wrapped with a haptic tick and remembered per haptics and
 * onClick, so the clickable is not handed a new lambda on every recomposition. When disabled, both
 * the background and the text are dimmed.
 */
@Composable
private fun VehicleSelectionActionButton(
    title: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val haptics = LocalHapticFeedback.current
    MaodouText(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = if (enabled) 1f else 0.55f))
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = remember(haptics, onClick) {
                    {
                        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                        onClick()
                    }
                },
            )
            .semantics(mergeDescendants = false) {
                contentDescription = title
                if (!enabled) disabled()
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        color = Color.Black.copy(alpha = if (enabled) 1f else 0.42f),
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        lineHeight = 22.sp,
    )
}

/**
 * Secondary translucent button with the same haptic wrapping as the primary one. When disabled,
 * only the text dims and the background stays the same.
 */
@Composable
private fun VehicleSelectionSecondaryButton(
    title: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val haptics = LocalHapticFeedback.current
    MaodouText(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.10f))
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = remember(haptics, onClick) {
                    {
                        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                        onClick()
                    }
                },
            )
            .semantics(mergeDescendants = false) {
                contentDescription = title
                if (!enabled) disabled()
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        color = MaodouColors.primaryText.copy(alpha = if (enabled) 1f else 0.42f),
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        lineHeight = 22.sp,
    )
}

/**
 * Message line, drawn in the danger colour for errors and in the secondary text colour otherwise.
 */
@Composable
private fun VehicleSelectionMessage(
    text: String,
    isError: Boolean,
) {
    MaodouText(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = if (isError) MaodouColors.danger else MaodouColors.secondaryText,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    )
}

/**
 * Full-screen overlay asking the user to confirm a switch away from the current vehicle. Its card
 * sits at the bottom like the selection panel, and both of its buttons are always enabled.
 */
@Composable
private fun VehicleSwitchConfirmation(
    vehicle: AccountVehicleSnapshot,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val displayName = vehicle.displayName.trim().ifBlank { "Tesla 车辆" }
    // orEmpty turns a VIN that does not normalize into an empty string, which hides the VIN line
    // below rather than printing it.
    val normalizedVin = vehicle.vin.normalizedVinOrNull().orEmpty()

    Box(
        modifier = modifier
            .background(Color.Black.copy(alpha = VehicleSwitchConfirmationScrimAlpha))
            .semantics(mergeDescendants = false) {
                contentDescription = "确认切换车辆"
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(horizontal = 8.dp, vertical = 8.dp)
                .fillMaxWidth()
                .maodouFrostedGlass(
                    scrimAlpha = VehicleSwitchConfirmationScrimAlpha,
                    shape = RoundedCornerShape(14.dp),
                )
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MaodouText(
                text = "切换到 $displayName？",
                color = MaodouColors.primaryText,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(8.dp))
            MaodouText(
                text = "切换后，车辆数据、蓝牙会话和远程控制都会使用这辆车。失败时仍保留当前车辆。",
                color = MaodouColors.primaryText.copy(alpha = 0.62f),
                fontSize = 13.sp,
                lineHeight = 18.sp,
                textAlign = TextAlign.Center,
            )
            if (normalizedVin.isNotEmpty()) {
                Spacer(modifier = Modifier.height(6.dp))
                MaodouText(
                    text = "VIN $normalizedVin",
                    color = MaodouColors.primaryText.copy(alpha = 0.52f),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    fontFamily = MaodouFonts.numeric,
                    style = MaodouFonts.numericStyle,
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            VehicleSelectionActionButton(
                title = "确认切换",
                enabled = true,
                onClick = onConfirm,
            )
            Spacer(modifier = Modifier.height(8.dp))
            VehicleSelectionSecondaryButton(
                title = "取消",
                enabled = true,
                onClick = onCancel,
            )
        }
    }
}

/**
 * Only SWITCH_CURRENT can change. Examples: with no valid selection and 3 vehicles it becomes
 * REQUIRED_BINDING; with no valid selection and 1 or 0 vehicles, or with a valid selection, it
 * stays SWITCH_CURRENT. Every other mode is returned unchanged.
 */
internal fun effectiveVehicleSelectionMode(
    requestedMode: VehicleSelectionMode,
    selectedVin: String?,
    vehicleCount: Int,
): VehicleSelectionMode = when (requestedMode) {
    VehicleSelectionMode.SWITCH_CURRENT -> if (
        selectedVin.normalizedVinOrNull() == null && vehicleCount > 1
    ) {
        VehicleSelectionMode.REQUIRED_BINDING
    } else {
        VehicleSelectionMode.SWITCH_CURRENT
    }

    VehicleSelectionMode.REQUIRED_BINDING,
    VehicleSelectionMode.NAVIGATION_RECEIVER,
    VehicleSelectionMode.RESTORE_CURRENT,
    -> requestedMode
}

/**
 * Confirmation is needed only in SWITCH_CURRENT, and only when moving from one valid VIN to a
 * different valid VIN. Examples: (SWITCH_CURRENT, A, B) gives true; (SWITCH_CURRENT, null, B)
 * gives false, so a first pick starts immediately; (RESTORE_CURRENT, A, B) gives false.
 */
internal fun shouldConfirmVehicleSwitch(
    mode: VehicleSelectionMode,
    selectedVin: String?,
    requestedVin: String?,
): Boolean {
    val selected = selectedVin.normalizedVinOrNull() ?: return false
    val requested = requestedVin.normalizedVinOrNull() ?: return false
    return mode == VehicleSelectionMode.SWITCH_CURRENT &&
        selected != requested
}

/**
 * Classifies a pending request by running fixed checks in order, where the first match wins and
 * WAITING is the fallback.
 */
internal fun resolvePendingVehicleSelection(
    requestedVin: String,
    selectedVin: String?,
    repositorySwitchingVin: String?,
    sawRepositoryProgress: Boolean,
    accountAuthorized: Boolean,
    vehicleVins: List<String>,
    errorMessage: String?,
): PendingVehicleSelectionResult {
    val requested = requestedVin.normalizedVinOrNull()
        ?: return PendingVehicleSelectionResult.FAILED
    // Lost authorization outranks everything else, including a selection that already matches the
    // request.
    if (!accountAuthorized) {
        return PendingVehicleSelectionResult.AUTHORIZATION_LOST
    }
    // Success needs both a matching selection and a repository that has stopped switching.
    // Example: with selected B and switching B, the result is still WAITING.
    if (
        selectedVin.normalizedVinOrNull() == requested &&
        repositorySwitchingVin == null
    ) {
        return PendingVehicleSelectionResult.SUCCESS
    }
    // Checked after success, so a request that already took effect still succeeds even if its VIN
    // has since left the list.
    if (vehicleVins.none { it.normalizedVinOrNull() == requested }) {
        return PendingVehicleSelectionResult.VEHICLE_REMOVED
    }
    // Failure requires that the repository was seen working on this request, went idle, and left a
    // non-blank error. Example: requested B, selected A, switching null, error "network_failure"
    // gives WAITING if progress was never seen and FAILED once it was.
    if (
        sawRepositoryProgress &&
        repositorySwitchingVin == null &&
        !errorMessage.isNullOrBlank()
    ) {
        return PendingVehicleSelectionResult.FAILED
    }
    return PendingVehicleSelectionResult.WAITING
}

/**
 * Trims and lowercases the telemetry status before matching, so " Active " counts as active. Null
 * and blank both give the unknown label, and any other unrecognized value gives the unconfigured
 * label.
 */
internal fun vehicleTelemetryStatusText(status: String?): String = when (
    status?.trim()?.lowercase()
) {
    null -> "未知"
    "active" -> "已连接"
    "pending_sync" -> "等待同步"
    "pairing_required" -> "需要配对"
    "setup_error" -> "配置失败"
    "no_vehicles" -> "未发现车辆"
    "" -> "未知"
    else -> "未配置"
}

/**
 * Maps repository reason codes to user messages by exact match, with no trimming. Three codes
 * share the reauthorization text. Example: an unknown code such as "http_500" becomes the failure
 * message with "http_500" in parentheses, while a blank reason gets the generic retry message.
 */
internal fun vehicleSelectionErrorMessage(reason: String): String = when (reason) {
    "http_401", "http_403" -> "Tesla 账号授权已失效，请重新授权"
    "vin_not_in_authorized_account" -> "所选车辆不属于当前授权账号"
    "selected_vin_mismatch" -> "服务端返回的车辆与所选车辆不一致，已拒绝切换"
    "network_failure" -> "车辆切换失败，请检查网络后重试"
    "account_not_loaded" -> "Tesla 账号尚未加载，请重新加载"
    "invalid_request" -> "车辆 VIN 无效，无法切换"
    "tesla_account_reauthorization_required" ->
        "Tesla 账号授权已失效，请重新授权"
    else -> if (reason.isBlank()) {
        "车辆切换失败，请稍后重试"
    } else {
        "车辆切换失败（$reason）"
    }
}

/**
 * Preview in SWITCH_CURRENT with two vehicles, the first vehicle's VIN as the selection, and no
 * loading, switching or error.
 */
@Preview
@Composable
private fun VehicleSelectionScreenPreview() {
    MaodouTheme {
        VehicleSelectionScreen(
            state = VehicleSelectionUiState(
                accountStatus = AccountStatus.CONNECTED,
                requiresDeviceAuthorization = false,
                selectedVin = "5YJ3E1EA7KF000001",
                vehicles = listOf(
                    AccountVehicleSnapshot(
                        displayName = "Model 3",
                        vin = "5YJ3E1EA7KF000001",
                        telemetryStatus = null,
                        pairingUrl = null,
                    ),
                    AccountVehicleSnapshot(
                        displayName = "Model Y",
                        vin = "5YJSA1E40PF000002",
                        telemetryStatus = null,
                        pairingUrl = null,
                    ),
                ),
                loading = false,
                switchingVin = null,
                errorMessage = null,
            ),
            mode = VehicleSelectionMode.SWITCH_CURRENT,
            onBack = {},
            onRefresh = {},
            onSelectVehicle = {},
            onSelectionConfirmed = {},
            onOpenAuthorizationManagement = {},
        )
    }
}
