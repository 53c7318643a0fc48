package com.telnovel.tesla.app

import android.app.Activity
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.ui.parity.IosToastCenter

fun ignoreChargingFeatureAction(action: ChargingFeatureAction) = Unit

fun ignoreBoolean(value: Boolean) = Unit

fun ignoreAction() = Unit

@Composable
private fun statusBarAppearanceEffect(activity: Activity?, view: View) = DisposableEffect(activity, view) {
    val window = activity?.window
    if (window == null) { onDispose { } } else {
        val controller = WindowCompat.getInsetsController(window, view)
        val previousNavigationBarLight = controller.isAppearanceLightNavigationBars
        // Light system bar icons over the dark home screen; the navigation bar setting is restored on dispose.
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
        onDispose { controller.isAppearanceLightNavigationBars = previousNavigationBarLight }
    }
}

@Composable
private fun dismissOnPauseEffect(lifecycle: Lifecycle, visibleState: MutableState<Boolean>) = DisposableEffect(lifecycle) {
    val observer = LifecycleEventObserver { _: LifecycleOwner, event: Lifecycle.Event ->
        if (event == Lifecycle.Event.ON_PAUSE) {
            // Clearing on pause means the shown state does not survive leaving the screen.
            visibleState.value = false
        }
    }
    lifecycle.addObserver(observer)
    onDispose { lifecycle.removeObserver(observer) }
}

private fun openChargingDetail(
    chargingEnabled: Boolean,
    appState: AppUiState,
    hasAccount: Boolean,
    navigate: (AppRoute) -> Unit,
    event: ChargingEvent?,
    dispatch: (ChargingFeatureAction) -> Unit,
    sessionMissingState: MutableState<Boolean>,
) {
    if (!chargingEnabled) return
    val liveCharging = appState.homeCards.liveCharging
    // A stored live-charging account is used only while it matches the current account, so a
    // record scope left from another account is never used to open a session.
    val liveAccount = appState.homeCards.liveChargingAccount?.takeIf { it.matches(appState.account) }
    if (!hasAccount) {
        navigate(AppRoute.VehicleManagement)
    } else if (liveCharging.errorMessage == "http_401" || liveCharging.errorMessage == "http_403") {
        navigate(AppRoute.VehicleManagement)
    } else if (liveCharging.phase == ChargingContentPhase.ERROR || (!event?.eventId.isNullOrBlank() && liveAccount == null)) {
        IosToastCenter.show("充电记录暂不可用，请稍后重试")
        dispatch(ChargingFeatureAction.Retry(ChargingRetryTarget.LIVE_STATUS))
    } else if (event?.eventId.isNullOrBlank()) {
        sessionMissingState.value = true
    } else if (liveAccount != null) {
        dispatch(
            ChargingFeatureAction.ShowSession(
                eventId = event!!.eventId,
                recordScope = liveAccount,
            ),
        )
    }
}

private fun openChargingPriceEditor(
    chargingEnabled: Boolean,
    navigate: (AppRoute) -> Unit,
    event: ChargingEvent?,
    sessionMissingState: MutableState<Boolean>,
    sessionPriceState: MutableState<Boolean>,
) {
    // Unlike openChargingDetail, disabled charging navigates to vehicle management instead of
    // returning.
    if (!chargingEnabled) navigate(AppRoute.VehicleManagement) else if (event?.eventId.isNullOrBlank()) sessionMissingState.value = true else sessionPriceState.value = true
}

internal fun authorizeOrExecute(
    unauthorized: Boolean,
    navigate: (AppRoute) -> Unit,
    appState: AppUiState,
    view: View,
    dispatchAction: (HomeVehicleControlRequest) -> Unit,
    request: RenderedVehicleControl,
) {
    // While an account switch or disconnect is in progress, the request is dropped with no
    // navigation.
    if (unauthorized) navigate(AppRoute.Membership) else if (appState.accountSwitchingVin == null && !appState.accountDisconnecting) {
        if (HomeControlOwner.from(appState.account, ApiServerSelection.environmentName(view.context)) == null) {
            navigate(AppRoute.VehicleManagement)
        } else if (isMembershipRequired(request.unavailableReason)) navigate(AppRoute.Membership) else dispatchAction(HomeVehicleControlRequest(request.identifier, appState.account))
    }
}
