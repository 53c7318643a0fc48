package com.telnovel.tesla.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.IntSize
import com.telnovel.tesla.ui.parity.IosToastCenter
import java.io.Closeable

/**
 * The presentation is dismissed before the route opens. With no run available, a toast is shown
 * and the theme catalog opens instead, so the selection always leads somewhere.
 */
private fun onDashboardSelected(presentation: HomeLandscapeHintPresentation, onOpenRoute: (AppRoute) -> Unit, run: AppRoute.DashboardRun?) {
    if (run != null) {
        presentation.dismissForDashboard()
        onOpenRoute(run)
    } else {
        IosToastCenter.show("请先收藏一个可用的仪表盘")
        onOpenRoute(AppRoute.ThemeCatalog)
    }
}

// Runs the fallback when requested; otherwise opens the target for members and the membership page for everyone else.
private fun openMembershipOrRoute(
    useFallback: Boolean,
    onOpenRoute: (AppRoute) -> Unit,
    isMember: Boolean,
    onFallback: () -> Unit,
    target: AppRoute,
) {
    if (!useFallback) {
        onOpenRoute(if (isMember) target else AppRoute.Membership)
        return
    }
    onFallback()
}

/**
 * The lease exists only when keepOn is true and both the activity and its window are non-null.
 * Disposal closes whichever lease was taken, and does nothing when none was.
 */
private fun keepScreenOnDisposer(scope: DisposableEffectScope, keepOn: Boolean, activity: Activity?): DisposableEffectResult {
    var lease: Closeable? = null
    if (keepOn && activity != null) {
        activity.window?.let { w -> lease = KeepScreenOnWindowLease.acquire(w) }
    }
    return scope.onDispose { lease?.close() }
}

private fun containerSizeChangeCallback(containerHeight: MutableState<Int>) = { size: IntSize -> setContainerHeight(containerHeight, size.height) }

/**
 * The current value is read at click time, so each call flips whatever state is held then.
 */
private fun expandToggleCallback(expanded: MutableState<Boolean>) = { setExpanded(expanded, !isExpanded(expanded)) }

/**
 * Taps are ignored while the transition reports busy. A null transition counts as not busy.
 */
private fun dashboardItemCallback(
    dashboardTransition: HomeDashboardTransitionState?,
    runId: String,
    useFallback: Boolean,
    onOpenRoute: (AppRoute) -> Unit,
    isMember: Boolean,
    onFallback: () -> Unit,
) = {
    if (dashboardTransition?.busy != true) openMembershipOrRoute(useFallback, onOpenRoute, isMember, onFallback, AppRoute.DashboardRun(runId))
}

/**
 * Without a transition, the controls stay fully opaque at alpha 1.
 */
private fun rememberControlsGraphicsLayerBlock(dashboardTransition: HomeDashboardTransitionState?) = { layer: GraphicsLayerScope ->
    layer.alpha = dashboardTransition?.controlsAlpha ?: 1f
}

private fun rememberAppearanceClickHandler(onOpenRoute: (AppRoute) -> Unit) = { onOpenRoute(AppRoute.VehicleAppearance) }

private fun searchClickHandler(onOpenRoute: (AppRoute) -> Unit) = { onOpenRoute(AppRoute.AddressSearch) }

private fun rememberSecondaryControlsGraphicsLayerBlock(dashboardTransition: HomeDashboardTransitionState?) = { layer: GraphicsLayerScope ->
    layer.alpha = dashboardTransition?.controlsAlpha ?: 1f
}

private fun rememberTertiaryControlsGraphicsLayerBlock(dashboardTransition: HomeDashboardTransitionState?) = { layer: GraphicsLayerScope ->
    layer.alpha = dashboardTransition?.controlsAlpha ?: 1f
}

private fun OpenPortHandler(launchChargingAction: (HomeChargingAction) -> Unit) = { launchChargingAction(HomeChargingAction.OpenPort) }

private fun chargingActionHandler(launchChargingAction: (HomeChargingAction) -> Unit) = { action: HomeChargingAction -> launchChargingAction(action) }

private fun vehicleEntryClickCallback(
    state: HomeVehicleEntryState,
    isMember: Boolean,
    isVehicleEntryRequesting: Boolean,
    onOpenRoute: (AppRoute) -> Unit,
    context: View,
    enterHomeDrivingMode: () -> Unit,
    selectedDashboardRunId: String,
    useFallback: Boolean,
    onFallback: () -> Unit,
) = {
    val action = homeVehicleEntryAction(state, isMember, isVehicleEntryRequesting)
    when (action) {
        HomeVehicleEntryAction.OPEN_AUTHORIZATION_MANAGEMENT -> onOpenRoute(
            AppRoute.VehicleAuthorization(
                setOf("vehicle_device_data"),
                "home_vehicle_data",
                true,
            )
        )
        HomeVehicleEntryAction.OPEN_APP_SETTINGS -> {
            context.context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // The "package:" URI points the settings screen at this app's own details
                    // page.
                    data = Uri.parse("package:${context.context.packageName}")
                }
            )
        }
        HomeVehicleEntryAction.OPEN_MEMBERSHIP -> onOpenRoute(AppRoute.Membership)
        HomeVehicleEntryAction.ENTER_HOME_DRIVING_MODE -> enterHomeDrivingMode()
        // Dashboard entry from the vehicle card uses the same membership gate as dashboard items.
        // When the fallback is requested, it takes over and isMember is not consulted.
        HomeVehicleEntryAction.OPEN_DASHBOARD -> openMembershipOrRoute(
            useFallback = useFallback,
            onOpenRoute = onOpenRoute,
            isMember = isMember,
            onFallback = onFallback,
            target = AppRoute.DashboardRun(selectedDashboardRunId),
        )
        HomeVehicleEntryAction.NONE -> Unit
    }
}

private fun rememberEndControlsGraphicsLayerBlock(dashboardTransition: HomeDashboardTransitionState?) = { layer: GraphicsLayerScope ->
    layer.alpha = dashboardTransition?.controlsAlpha ?: 1f
}

private fun rememberFooterControlsGraphicsLayerBlock(dashboardTransition: HomeDashboardTransitionState?) = { layer: GraphicsLayerScope ->
    layer.alpha = dashboardTransition?.controlsAlpha ?: 1f
}

/**
 * Index must lie within orderedHomeCardIds, otherwise the lookup throws.
 */
private fun homeCardStableId(index: Int): Any = orderedHomeCardIds[index].stableId

/**
 * Without a transition, the card sits at its laid-out position with no horizontal offset.
 */
private fun rememberCardGraphicsLayerBlock(dashboardTransition: HomeDashboardTransitionState?) = { layer: GraphicsLayerScope ->
    layer.translationX = dashboardTransition?.cardX ?: 0f
}
