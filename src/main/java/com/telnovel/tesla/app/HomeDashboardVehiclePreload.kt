/*
 * Decides when to preload the vehicle for a return to the dashboard, and pushes that decision into
 * the transition state from a composable effect. The pure function turns a theme snapshot into
 * start, stop or keep. The effect gates it on resume, membership and the enabled flag, and clears
 * preload on pause, on disposal or when the account key changes.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.ThemeDataSnapshot

/**
 * Returns true to start, false to stop, or null to leave the flag as it is, since the caller skips
 * the setter on null.
 */
internal fun homeDashboardVehiclePreloadDecision(
    snapshot: ThemeDataSnapshot,
): Boolean? {
    if (
        snapshot.presentationSource != PresentationSource.LIVE ||
        snapshot.navigationSimulation != null
    ) {
        return false
    }
    val remaining = snapshot.preferredNavigation.remainingMeters
    if (
        !snapshot.navigationActive ||
        !snapshot.preferredNavigation.active ||
        remaining == null ||
        !remaining.isFinite() ||
        remaining < 0.0
    ) {
        // Without active guidance and a finite, non-negative distance, there is no basis to change
        // the flag.
        return null
    }
    // Between the two thresholds the current preload state is kept (null).
    return when {
        // For example, 150 m gives true, 450 m gives false and 300 m gives null.
        remaining < 200.0 -> true
        remaining >= 400.0 -> false
        else -> null
    }
}

@Composable
internal fun HomeDashboardVehiclePreloadEffect(
    uiState: AppUiState,
    transition: HomeDashboardTransitionState,
    requestedDashboard: AppRoute.DashboardRun?,
    enabled: Boolean,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val account = uiState.account
    val apiServer = ApiServerSelection.environmentName(LocalContext.current)
    // Any change of issuer, subject, VIN, authorization generation or server changes this key and
    // restarts the keyed effects.
    val ownerKey = listOf(
        account.teslaIssuer,
        account.teslaSubject,
        account.selectedVin,
        account.authorizationGeneration,
        apiServer,
    ).joinToString("|")
    // Seeded from the current lifecycle state, so the value is right before any event arrives.
    val resumed = remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> resumed.value = true
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> {
                    resumed.value = false
                    transition.returnVehiclePreloadActive = false
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            transition.returnVehiclePreloadActive = false
        }
    }
    // On an owner change, the previous owner's preload and vehicle-ready flags are cleared.
    DisposableEffect(ownerKey) {
        onDispose {
            transition.returnVehiclePreloadActive = false
            transition.vehicleReady = false
        }
    }

    val entitled = enabled &&
        resumed.value &&
        uiState.membership.state in setOf(MembershipState.ACTIVE, MembershipState.TRIAL)
    LaunchedEffect(
        ownerKey,
        entitled,
        transition.phase,
        uiState.themeData,
    ) {
        when {
            // Losing entitlement always turns preload off, while a missing request or a
            // non-dashboard phase leaves it unchanged.
            !entitled -> transition.returnVehiclePreloadActive = false
            requestedDashboard == null -> Unit
            transition.phase != HomeDashboardPhase.DASHBOARD -> Unit
            else -> homeDashboardVehiclePreloadDecision(uiState.themeData)
                ?.let { transition.returnVehiclePreloadActive = it }
        }
    }
}
