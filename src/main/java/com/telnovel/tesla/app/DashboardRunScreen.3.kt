/*
 * Helpers wrap reads and writes of Compose MutableState holders so that theme choice, retry count,
 * auto-follow and required-arrival flags can be passed around as plain values. themeRunState
 * gathers app and snapshot inputs into one call to resolveDashboardThemeRunState. handleRunAction
 * decides which run actions reach the caller and which change local state first.
 * DashboardArrivalReturnEffect turns host visibility and lifecycle into a host state, waits on it
 * per arrival session and then reports that session.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.model.DashboardTheme
import com.telnovel.tesla.model.ThemeDataSnapshot

private fun ignoreToggle(value: Boolean) = Unit

private fun readThemeId(state: MutableState<String>): String = state.value

private fun selectTheme(theme: DashboardTheme, state: MutableState<String>) {
    state.value = theme.id
}

private fun readAutoFollow(state: MutableState<Boolean>): Boolean = state.value

private fun writeAutoFollow(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Reports playback only while it is playing and not paused.
private fun reportPlayback(onPlaybackChanged: (Boolean) -> Unit, playing: Boolean, paused: Boolean) {
    onPlaybackChanged(playing && !paused)
}

private fun navigateArrived(onRunAction: (DashboardRunAction) -> Unit, sessionId: String) {
    onRunAction(DashboardRunAction.NavigationArrived(sessionId))
}

private fun readInt(state: MutableState<Int>): Int = state.value

private fun writeInt(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readRequiredArrival(state: MutableState<Boolean>): Boolean = state.value

private fun writeRequiredArrival(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun themeRunState(
    snapshot: ThemeDataSnapshot,
    appState: AppUiState,
    active: Boolean,
    paused: Boolean,
    demo: Boolean,
    retryPending: Boolean,
    sessionId: String,
    transitionReady: Boolean,
    themeReady: Boolean,
    requiredArrival: MutableState<Boolean>,
    theme: DashboardTheme,
    themeId: String,
): DashboardThemeRunState {
    val membershipState = appState.membership.state
    val accountRestored = appState.accountRestored
    // A restored account that has no vehicle selected.
    val vehicleMissing = appState.accountRestored && appState.account.selectedVin.isNullOrBlank()
    // requiredArrival is read at the moment of the call, so the result reflects its current value.
    // Every other input is forwarded unchanged along with the derived vehicleMissing flag.
    return resolveDashboardThemeRunState(
        theme,
        themeId,
        snapshot,
        membershipState,
        accountRestored,
        active,
        vehicleMissing,
        paused,
        demo,
        retryPending,
        readRequiredArrival(requiredArrival),
        sessionId,
        transitionReady,
        themeReady,
    )
}

/**
 * When enabled is false the expression short-circuits, so the store is never queried.
 */
private fun hasMissingRelease(enabled: Boolean, store: DashboardStore, dashboard: WebV2Dashboard): Boolean =
    enabled && store.installedReleaseMissing(dashboard)

private fun handleRunAction(
    onRunAction: (DashboardRunAction) -> Unit,
    demoBackend: Boolean,
    store: DashboardStore,
    libraryState: Boolean,
    retryAttempt: MutableState<Int>,
    saveable: MutableState<String>,
    librarySession: State<DashboardLibrarySession>,
    selectedTheme: MutableState<String>,
    action: DashboardRunAction,
) {
    when (action) {
        DashboardRunAction.Retry -> {
            // The counter is bumped before the action is forwarded, so a count of 2 becomes 3 by
            // the time onRunAction sees the Retry.
            writeInt(retryAttempt, readInt(retryAttempt) + 1)
            onRunAction(action)
        }
        // This action is consumed here and never reaches onRunAction.
        DashboardRunAction.ToggleDemoPlayback -> Unit
        is DashboardRunAction.ThemeSettled -> {
            // The selection is only applied when it does not need saving or was saved.
            if (!demoBackend || store.saveSelection(action.themeId, libraryState, librarySession.value)) {
                // The state is written before forwarding, so the caller observes the new theme id.
                // If saveSelection returns false, neither the state nor the callback is touched
                // and the action is dropped.
                selectedTheme.value = action.themeId
                onRunAction(action)
            }
        }
        else -> onRunAction(action)
    }
}

/** Waits for the host to return after an arrival session and then reports the session once. */
@Composable
fun DashboardArrivalReturnEffect(
    snapshot: ThemeDataSnapshot,
    hostVisible: Boolean,
    transitionReady: Boolean,
    onArrival: (String) -> Unit,
) {
    // In inspection mode the host is always reported as HIDDEN.
    val previewMode = LocalInspectionMode.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    val latestArrival by rememberUpdatedState(onArrival)
    val arrivalSession = dashboardArrivalSession(snapshot)
    // This value is recomputed on every recomposition. Wrapping it lets the running effect observe
    // changes through snapshotFlow without restarting. For example, visible plus RESUMED plus
    // transitionReady false gives TRANSITIONING.
    val arrivalHost by rememberUpdatedState(
        if (!previewMode && hostVisible && lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) {
            if (transitionReady) DashboardArrivalHost.READY else DashboardArrivalHost.TRANSITIONING
        } else {
            DashboardArrivalHost.HIDDEN
        }
    )
    // The effect is keyed on the session, so a new session cancels any pending wait and starts
    // over.
    LaunchedEffect(arrivalSession) {
        if (arrivalSession == null) return@LaunchedEffect
        awaitDashboardArrivalReturn(snapshotFlow { arrivalHost })
        // The latest callback is invoked, so a handler swapped in during the wait is the one that
        // receives the session.
        latestArrival(arrivalSession)
    }
}
