/*
 * Renders the full-screen black overlay that covers the dashboard while it is loading, waiting for
 * location permission, failed or empty. The access prompt is checked first, then the overlay hides
 * itself whenever the theme is visible, and only otherwise does the run phase pick the content.
 * Buttons never change state themselves: each reports a DashboardRunAction through onAction, so
 * the caller owns every transition.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText

// Overlay drawn over the dashboard for phases that are not showing a theme.
@Composable
private fun DashboardPhaseOverlay(
    state: DashboardRunUiState,
    onAction: (DashboardRunAction) -> Unit,
) {
    // The access prompt replaces the overlay completely, and the early return keeps the black box
    // from also being drawn over it.
    if (dashboardAccessPromptVisible(state.phase)) {
        DashboardAccessPrompt(state, onAction)
        return
    }
    // Nothing is drawn while the theme is visible, so the live dashboard stays uncovered;
    // visibility depends on both the phase and the snapshot's presentation source.
    if (dashboardThemeVisible(state.phase, state.snapshot.presentationSource)) {
        return
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (state.phase) {
                DashboardRunPhase.LOADING -> DashboardDrivingLoadingIndicator()
                DashboardRunPhase.LOCATION_PERMISSION_REQUIRED -> {
                    OverlayTitle("需要定位权限", state.message)
                    OverlayAction("允许定位") { onAction(DashboardRunAction.RequestLocationPermission) }
                    OverlayAction("退出") { onAction(DashboardRunAction.Exit) }
                }

                DashboardRunPhase.ERROR -> {
                    OverlayTitle("仪表加载失败", state.message)
                    OverlayAction("重试") { onAction(DashboardRunAction.Retry) }
                    OverlayAction("选择主题") { onAction(DashboardRunAction.OpenThemeCatalog) }
                }

                DashboardRunPhase.EMPTY -> {
                    OverlayTitle("暂无仪表数据", state.message)
                    // Retry appears only when the state marks the failure as retryable, while exit
                    // is always offered so this screen never leaves the user without a button.
                    if (state.retryable) {
                        OverlayAction("重试") { onAction(DashboardRunAction.Retry) }
                    }
                    OverlayAction("退出") { onAction(DashboardRunAction.Exit) }
                }

                // If one of these phases reaches this point, the user sees only a black screen
                // with no text or buttons.
                DashboardRunPhase.AUTHORIZATION_REQUIRED,
                DashboardRunPhase.MEMBERSHIP_REQUIRED,
                DashboardRunPhase.READY -> Unit
            }
        }
    }
}

/**
 * The spinner and caption are emitted as siblings, so the caller's Column stacks them with its 14
 * dp spacing.
 */
@Composable
private fun DashboardDrivingLoadingIndicator() {
    CircularProgressIndicator(
        modifier = Modifier.size(28.dp),
        color = Color.White,
        strokeWidth = 2.dp,
    )
    MaodouText(
        text = "正在准备驾驶仪表",
        color = Color.White,
        fontSize = 16.sp,
    )
}
