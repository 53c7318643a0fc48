package com.telnovel.tesla.app

import android.content.res.Configuration
import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.PagerSnapDistance
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.PageBackgroundPreference
import com.telnovel.tesla.ui.parity.IosAlertDialog
import java.util.Locale

@Composable
private fun Modifier.homeClickable(
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier {
    val hapticFeedback = LocalHapticFeedback.current
    // Keyed on both inputs so the click lambda keeps the same identity across recompositions and
    // is rebuilt only when the haptic handle or the callback changes. The haptic fires before the
    // action runs.
    val handleClick = remember(hapticFeedback, onClick) {
        {
            hapticFeedback.performHapticFeedback(HapticFeedbackType.ContextClick)
            onClick()
        }
    }
    return clickable(enabled = enabled, onClick = handleClick)
}

@Composable
fun NewHomeScreen(
    state: AppUiState,
    onNavigate: (AppRoute) -> Unit,
    onExecuteControl: (HomeVehicleControlRequest) -> Unit,
    onExecuteChargingAction: (HomeChargingAction) -> Boolean,
    onSaveChargingUnitPrice: (String, Double) -> Unit,
    onChargingFeatureAction: (ChargingFeatureAction) -> Unit = {},
    onHomeChargingNotification: (HomeChargingNotificationAction) -> Boolean = { false },
    onRefreshControls: () -> Unit,
    onRefreshHomeCards: () -> Unit,
    onUpdateBatteryCapacity: (HomeBatteryCapacityRequest) -> Unit,
    onVehicleFinderAction: (VehicleFinderAction) -> Unit,
    onSelectPageBackground: (PageBackgroundPreference) -> Unit,
    onLocationPermissionResult: (Boolean) -> Unit = {},
    onEnterHomeDrivingMode: () -> Unit = {},
    onExitHomeDrivingMode: () -> Unit = {},
    onDrivingRuntimeActivated: () -> Unit = {},
    carouselState: PagerState = rememberHomeCardPagerState(state),
    homeVehicleSnapshotCache: HomeVehicleSnapshotCache<Bitmap> = remember { HomeVehicleSnapshotCache() },
    homeVehicleStartupSelection: HomeVehicleStartupSelection? = null,
    vehicleEntryPresentation: HomeVehicleEntryState? = null,
    persistHintPresentations: Boolean = true,
    vehicleTapHintHostClear: Boolean = false,
    dashboardTransition: HomeDashboardTransitionState? = null,
) {
    val view = LocalView.current
    val hapticFeedback = LocalHapticFeedback.current
    val density = LocalDensity.current
    val dashboardRefreshTick = remember { mutableStateOf(0) }
    val activity = findHomeActivity(view.context)
    // Turns haptic feedback on for the whole window while this screen is composed. The old flag is
    // captured first so onDispose can put it back. When there is no activity or decor view,
    // nothing is changed and nothing is restored.
    DisposableEffect(view, activity) {
        val decorView = activity?.window?.decorView
        val previousHapticFeedbackEnabled = decorView?.isHapticFeedbackEnabled
        decorView?.isHapticFeedbackEnabled = true
        onDispose {
            previousHapticFeedbackEnabled?.let { decorView?.isHapticFeedbackEnabled = it }
        }
    }
    val selectedTheme = rememberSelectedDashboardThemeId()
    // A null dashboardTransition counts as not busy. Home is visible only with an empty route
    // stack on the HOME destination.
    val homeVisible = state.routeStack.isEmpty() &&
        state.selectedDestination == AppDestination.HOME &&
        dashboardTransition?.busy != true
    // This checks the locale's country, not its language. For example, en_CN gives true and zh_TW
    // gives false.
    val appIsZh = Locale.getDefault().country.equals("CN", ignoreCase = true)
    val membershipActive = state.membership.state in setOf(MembershipState.ACTIVE, MembershipState.TRIAL)
    val membershipExpired = state.membership.state == MembershipState.EXPIRED
    val vehicleEntryState = resolveHomeVehicleEntryState(
        state.account,
        state.storedVehicleKey,
        state.bluetoothAvailability,
    )
    val vehicleCommandsAuthorized = state.account.status == AccountStatus.CONNECTED &&
        !state.account.requiresDeviceAuthorization &&
        !state.account.teslaIssuer.isNullOrBlank() &&
        state.account.grantedScopes.contains("vehicle_cmds")
    // This is a stricter form of vehicleCommandsAuthorized. Controls also stay disabled while an
    // account switch or disconnect is in progress.
    val vehicleControlsEnabled = vehicleCommandsAuthorized &&
        state.account.canIssueVehicleCommands &&
        !state.account.teslaSubject.isNullOrBlank() &&
        state.accountSwitchingVin == null &&
        !state.accountDisconnecting
    val showHomeNoticeDialog = rememberSaveable { mutableStateOf(false) }
    val orientation = LocalConfiguration.current.orientation
    // Every orientation except landscape, including undefined, is treated as portrait here.
    val showSharedWhiteVehicle = orientation != Configuration.ORIENTATION_LANDSCAPE

    // The battery capacity owner is only offered on the visible portrait home page of a usable account.
    val batteryCapacityOwner = homeBatteryCapacityOwner(
        state.account,
        ApiServerSelection.environmentName(view.context),
    ).takeUnless {
        // If any of these holds, takeUnless yields null, which hides the capacity dialog and
        // resets its remembered state below.
        !homeVisible ||
            membershipExpired ||
            state.accountDisconnecting ||
            state.accountSwitchingVin != null ||
            !showSharedWhiteVehicle
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the owner, so a different owner (or none) starts with the dialog closed.
    val batteryCapacityDialogRequested = remember(batteryCapacityOwner) { mutableStateOf(false) }
    val showBatteryCapacityDialog = batteryCapacityDialogRequested.value && batteryCapacityOwner != null
    // Closes a pending capacity dialog when the screen stops, so it does not reappear on return.
    // The observer is re-registered whenever the owner changes.
    DisposableEffect(lifecycle, batteryCapacityOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                batteryCapacityDialogRequested.value = false
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }
    val showHomeHintDialog = rememberSaveable { mutableStateOf(false) }
    // Input and error are reset per owner, so text typed for one account never carries over to
    // another.
    val batteryCapacityInput = remember(batteryCapacityOwner) { mutableStateOf("") }
    val batteryCapacityError = remember(batteryCapacityOwner) { mutableStateOf<String?>(null) }
    val homeHintDismissed = rememberSaveable { mutableStateOf(false) }
    val vehicleDataAuthorized = hasNewHomeScopes(state.account, arrayOf("vehicle_device_data"), true)
    val chargingAuthorized = hasNewHomeScopes(
        state.account,
        arrayOf("vehicle_device_data", "vehicle_charging_cmds"),
        true,
    )
    val session = state.homeCards.liveCharging.status?.session
    val chargingNotification = state.homeCards.chargingNotification
    // Yields -1 when LIVE_CHARGING is not in orderedHomeCardIds.
    val liveChargingPage = orderedHomeCardIds.indexOf(HomeCardId.LIVE_CHARGING)
    val notificationPriceEditorId = remember { mutableStateOf<Long?>(null) }
    // Survives configuration changes but reopens closed whenever the issuer, subject, selected VIN
    // or charging event changes.
    val priceEditorOpen = rememberSaveable(
        state.account.teslaIssuer,
        state.account.teslaSubject,
        state.account.selectedVin,
        session?.eventId,
    ) { mutableStateOf(false) }
    val finderAuthorized = hasNewHomeScopes(
        state.account,
        arrayOf("vehicle_device_data", "vehicle_location"),
        false,
    )
    // Seeded with the current page, so the page shown at start never counts as newly settled.
    // Finder entry only opens after the user moves the carousel.
    val previousSettledPage = remember { mutableStateOf(carouselState.settledPage) }
    val finderLocationEntryAllowed = remember { mutableStateOf(false) }
    val notificationNeedsFocus = chargingNotification?.needsFocus == true
    // Location entry for the finder card is re-evaluated each time the carousel settles on a new page.
    LaunchedEffect(homeVisible, carouselState.isScrollInProgress, carouselState.settledPage, notificationNeedsFocus) {
        // A notification that needs focus revokes finder entry at once, even mid-scroll.
        if (notificationNeedsFocus) {
            finderLocationEntryAllowed.value = false
        }
        // Evaluated only once scrolling has stopped on a different page. Changes to the other
        // conditions while staying on the same page do not re-grant entry.
        if (!carouselState.isScrollInProgress && previousSettledPage.value != carouselState.settledPage) {
            finderLocationEntryAllowed.value = !notificationNeedsFocus &&
                homeVisible &&
                state.accountRestored &&
                finderAuthorized &&
                membershipActive &&
                !state.account.selectedVin.isNullOrBlank() &&
                orderedHomeCardIds[carouselState.settledPage] == HomeCardId.VEHICLE_FINDER
            previousSettledPage.value = carouselState.settledPage
        }
    }
    // Each fling moves at most one page. A drag past 15% of a page's width is enough to snap to
    // the neighbour.
    val flingBehavior = PagerDefaults.flingBehavior(
        state = carouselState,
        pagerSnapDistance = PagerSnapDistance.atMost(1),
        snapPositionalThreshold = 0.15f,
    )
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        HomeDashboardContent(
            chargingNotification = chargingNotification,
            notificationNeedsFocus = notificationNeedsFocus,
            homeVisible = homeVisible,
            carouselState = carouselState,
            liveChargingPage = liveChargingPage,
            onHomeChargingNotification = onHomeChargingNotification,
            chargingAuthorized = chargingAuthorized,
            showBatteryCapacityDialog = showBatteryCapacityDialog,
            session = session,
            state = state,
            membershipActive = membershipActive,
            vehicleEntryState = vehicleEntryState,
            onDrivingRuntimeActivated = onDrivingRuntimeActivated,
            vehicleEntryPresentation = vehicleEntryPresentation,
            persistHintPresentations = persistHintPresentations,
            view = view,
            onNavigate = onNavigate,
            onExitHomeDrivingMode = onExitHomeDrivingMode,
            activity = activity,
            density = density,
            vehicleTapHintHostClear = vehicleTapHintHostClear,
            homeVehicleStartupSelection = homeVehicleStartupSelection,
            dashboardTransition = dashboardTransition,
            selectedTheme = selectedTheme,
            homeVehicleSnapshotCache = homeVehicleSnapshotCache,
            appIsZh = appIsZh,
            onExecuteChargingAction = onExecuteChargingAction,
            onEnterHomeDrivingMode = onEnterHomeDrivingMode,
            flingBehavior = flingBehavior,
            finderLocationEntryAllowed = finderLocationEntryAllowed,
            priceEditorOpen = priceEditorOpen,
            showHomeNoticeDialog = showHomeNoticeDialog,
            showHomeHintDialog = showHomeHintDialog,
            notificationPriceEditorId = notificationPriceEditorId,
            homeHintDismissed = homeHintDismissed,
            dashboardRefreshTick = dashboardRefreshTick,
            vehicleControlsEnabled = vehicleControlsEnabled,
            membershipExpired = membershipExpired,
            onRefreshControls = onRefreshControls,
            onExecuteControl = onExecuteControl,
            onChargingFeatureAction = onChargingFeatureAction,
            hapticFeedback = hapticFeedback,
            finderAuthorized = finderAuthorized,
            vehicleCommandsAuthorized = vehicleCommandsAuthorized,
            onVehicleFinderAction = onVehicleFinderAction,
            onLocationPermissionResult = onLocationPermissionResult,
            vehicleDataAuthorized = vehicleDataAuthorized,
            onRefreshHomeCards = onRefreshHomeCards,
            showSharedWhiteVehicle = showSharedWhiteVehicle,
            lifecycle = lifecycle,
            batteryCapacityOwner = batteryCapacityOwner,
            batteryCapacityInput = batteryCapacityInput,
            batteryCapacityError = batteryCapacityError,
            batteryCapacityDialogRequested = batteryCapacityDialogRequested,
            onSelectPageBackground = onSelectPageBackground,
        )
    }
    // A local id that no longer matches the state's id is ignored in this composition, before the
    // effect below clears it.
    val activePriceEditorId = notificationPriceEditorId.value
        ?.takeIf { it == state.homeCards.notificationPriceEditorId }
    LaunchedEffect(homeVisible, state.homeCards.notificationPriceEditorId) {
        // Drops the notification-opened editor when home is hidden or the state now points at a
        // different editor id.
        if (!homeVisible || state.homeCards.notificationPriceEditorId != notificationPriceEditorId.value) {
            notificationPriceEditorId.value = null
        }
    }
    // The editor can be opened from the card (priceEditorOpen) or from a notification. Either way
    // it needs a visible home, charging scopes and a live session.
    if ((priceEditorOpen.value || activePriceEditorId != null) && homeVisible && chargingAuthorized && session != null) {
        ChargingUnitPriceEditor(
            session,
            state.dataCenter.pricingSaveState,
            state.dataCenter.pricingSaveError,
            {
                // When a notification id is active, only that id is cleared. The card flag is
                // cleared only when no notification id is active.
                if (activePriceEditorId != null) {
                    notificationPriceEditorId.value = null
                } else {
                    priceEditorOpen.value = false
                }
            },
            { price ->
                onSaveChargingUnitPrice(session.eventId, price)
                // Only a notification-opened editor closes on save. One opened from the card stays
                // up.
                if (activePriceEditorId != null) {
                    notificationPriceEditorId.value = null
                }
            },
        )
    }
    if (showHomeNoticeDialog.value) {
        IosAlertDialog(
            onDismissRequest = { showHomeNoticeDialog.value = false },
            confirmButton = { HomeNoticeDialogConfirmButton(showHomeNoticeDialog) },
            title = { HomeNoticeDialogTitle() },
            text = { HomeNoticeDialogText() },
        )
    }
    // Repeats the owner check so batteryCapacityOwner is smart-cast to non-null for the confirm
    // button.
    if (showBatteryCapacityDialog && batteryCapacityOwner != null) {
        IosAlertDialog(
            onDismissRequest = { batteryCapacityDialogRequested.value = false },
            confirmButton = {
                BatteryCapacityConfirmButton(
                    dialogRequested = batteryCapacityDialogRequested,
                    lifecycle = lifecycle,
                    input = batteryCapacityInput,
                    error = batteryCapacityError,
                    onUpdateBatteryCapacity = onUpdateBatteryCapacity,
                    owner = batteryCapacityOwner,
                )
            },
            dismissButton = { BatteryCapacityDismissButton(batteryCapacityDialogRequested) },
            title = { BatteryCapacityDialogTitle() },
            text = { BatteryCapacityDialogText(batteryCapacityInput, batteryCapacityError) },
        )
    }
    if (showHomeHintDialog.value) {
        IosAlertDialog(
            onDismissRequest = { showHomeHintDialog.value = false },
            confirmButton = { HomeHintDialogConfirmButton(showHomeHintDialog) },
            text = { HomeHintDialogText() },
        )
    }
}
