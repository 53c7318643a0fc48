/*
 * Shows a black full-screen fallback when dashboard driving cannot run, and may send one
 * navigation action on its own depending on the availability value. The host lifecycle state and
 * the visibility flag decide whether that automatic action and the swipe gesture are live. The
 * back button and swipe-to-exit go through the local dispatch guard, while the theme button calls
 * the handler directly.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText

// This file holds one section of the dashboard run screen: the composable that shows
// the unavailable-driving state, with its auto-dispatch effect and the action helper it uses.
// Members used here but declared in other sections of the same file:
//   private fun dashboardSwipeToExit(modifier: Modifier, enabled: Boolean, onExit: () -> Unit): Modifier
//   private fun DashboardDrivingLoadingIndicator()
//   private fun OverlayAction(s: String, onClick: () -> Unit)
@Composable
internal fun DashboardUnavailableDrivingContent(
    availability: DashboardDrivingAvailability,
    hostVisible: Boolean,
    onAction: (DashboardRunAction) -> Unit,
    swipeToExitEnabled: Boolean = false
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Lifecycle state is collected as Compose state, so a pause or resume recomposes this content
    // and restarts the effect below.
    val hostState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    // Lets the effect and click lambdas call the newest handler without restarting the effect when
    // the caller passes a new lambda.
    val currentOnAction by rememberUpdatedState(onAction)
    // Keyed on availability, so the flag resets to false whenever availability changes.
    var dispatched by remember(availability) { mutableStateOf(false) }
    val autoAction = when (availability) {
        DashboardDrivingAvailability.MISSING_WEB_RELEASE -> DashboardRunAction.Exit
        DashboardDrivingAvailability.EMPTY_FAVORITES -> DashboardRunAction.OpenThemeCatalog
        else -> null
    }
    // The automatic action is sent at most once per availability value.
    fun dispatch(action: DashboardRunAction) {
        // Only the action matching autoAction is ever suppressed. With MISSING_WEB_RELEASE, Exit
        // is auto-sent once and later back taps or swipes are dropped; for WAITING_FOR_WEB_CATALOG
        // autoAction is null and every Exit passes through.
        if (autoAction == action && dispatched) return
        if (autoAction == action) dispatched = true
        currentOnAction(action)
    }
    LaunchedEffect(availability, hostVisible, hostState) {
        // Fires only while the host is visible and at least RESUMED, so the action waits for the
        // foreground; the dispatched flag keeps a resume after a pause from sending it again.
        if (hostVisible && hostState.isAtLeast(Lifecycle.State.RESUMED)) autoAction?.let(::dispatch)
    }
    val fallbackModifier = Modifier.fillMaxSize().background(Color.Black)
    // Uses the same visibility and lifecycle gate as the automatic action.
    val allowSwipe = swipeToExitEnabled && hostVisible && hostState.isAtLeast(Lifecycle.State.RESUMED)
    val swipeModifier = dashboardSwipeToExit(
        modifier = fallbackModifier,
        enabled = allowSwipe,
        onExit = { dispatch(DashboardRunAction.Exit) }
    )
    Box(swipeModifier, contentAlignment = Alignment.Center) {
        MaodouBackButton(
            onClick = { dispatch(DashboardRunAction.Exit) },
            modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(12.dp)
        )
        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            when (availability) {
                DashboardDrivingAvailability.EMPTY_FAVORITES -> {
                    MaodouText("暂无可用的收藏仪表盘", color = Color.White)
                    // Calls the handler directly, so each tap sends OpenThemeCatalog even after
                    // the automatic send.
                    OverlayAction("选择主题") { currentOnAction(DashboardRunAction.OpenThemeCatalog) }
                }
                // Every other availability shows only the back button.
                DashboardDrivingAvailability.WAITING_FOR_WEB_CATALOG -> DashboardDrivingLoadingIndicator()
                else -> Unit
            }
        }
    }
}
