/*
 * Builds the run screen's floating layers and its vertical theme pager from Compose state passed
 * in by the caller. Two MutableState<Boolean> flags drive the overlay: one marks the menu as open,
 * the other swaps the floating controls for the background picker. Cancel moves from the menu to
 * the picker, and the tap helpers either confirm or flip the flag. The pager content reads the
 * same flags to decide whether the swipe hint and speed-limit warning appear. Actions leave
 * through DashboardRunAction callbacks.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.DashboardTheme
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.model.ThemeRenderer

// Flag-state helpers, the overlay content and the pager content for the run screen.
fun themeCountAtLeastOne(state: DashboardRunUiState): Int {
    // Never returns less than 1, so an empty theme list still counts as one page: 0 themes gives 1
    // and 3 themes gives 3.
    return state.themes.size.coerceAtLeast(1)
}

fun createFlagState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun isFlagSet(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlagSet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isConfirmShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setConfirmShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Order matters only for readers in the same snapshot: the picker is hidden first, then the flag
 * is set to true.
 */
fun closeConfirmAndSetFlag(confirmState: MutableState<Boolean>, flagState: MutableState<Boolean>) {
    setConfirmShown(confirmState, false)
    setFlagSet(flagState, true)
}

fun onFlagButtonTapped(
    onConfirm: () -> Unit,
    confirmState: MutableState<Boolean>,
    flagState: MutableState<Boolean>
) {
    // While the confirm state is shown, the tap is handed to onConfirm and the flag is left as it
    // is. Otherwise the flag flips, so two taps bring it back to its starting value.
    if (isConfirmShown(confirmState)) onConfirm()
    else setFlagSet(flagState, !isFlagSet(flagState))
}

fun onThemeCatalogTapped(
    feedback: HapticFeedback,
    confirmState: MutableState<Boolean>,
    flagState: MutableState<Boolean>,
    actionState: State<(DashboardRunAction) -> Unit>
) {
    // Both flags are cleared before the catalog action is sent, so neither the picker nor the menu
    // is left open behind the catalog.
    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
    setConfirmShown(confirmState, false)
    setFlagSet(flagState, false)
    // The handler is taken from actionState when the tap happens, through currentRunActionHandler,
    // not captured earlier.
    currentRunActionHandler(actionState)(DashboardRunAction.OpenThemeCatalog)
}

private fun isLiveRuntimeAllowed(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setLiveRuntimeAllowed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun notifyLiveRuntimeActivated(
    liveThemeId: String?,
    onAction: (DashboardRunAction) -> Unit
) {
    // A null id sends nothing; a non-null id is wrapped in LiveRuntimeActivated and sent once.
    liveThemeId?.let { onAction(DashboardRunAction.LiveRuntimeActivated(it)) }
}

fun requestExit(
    actionState: State<(DashboardRunAction) -> Unit>
) {
    currentRunActionHandler(actionState)(DashboardRunAction.Exit)
}

@Composable
fun dashboardRunOverlayContent(
    context: Context,
    onPickerDismiss: () -> Unit,
    showLiveControls: Boolean,
    showRecenter: Boolean,
    allowCancel: Boolean,
    menuFlag: MutableState<Boolean>,
    confirmFlag: MutableState<Boolean>,
    onAction: (DashboardRunAction) -> Unit,
    uiState: DashboardRunUiState,
    backgroundIdState: State<String>,
    frostedOverlayHost: BoxScope
) {
    // While the confirm flag is set, the background picker takes the place of the floating
    // controls. The two are never composed together.
    if (isConfirmShown(confirmFlag)) {
        // Each selection is stored under the "navigation-dashboard" key through
        // ThemeBackgroundSelection. Dismissal is left to the caller's onPickerDismiss.
        NavigationDashboardBackgroundPicker(
            selectedId = selectedBackgroundId(backgroundIdState),
            onSelect = { selectionId ->
                ThemeBackgroundSelection.write(context, "navigation-dashboard", selectionId)
            },
            onDismiss = onPickerDismiss,
            modifier = with(frostedOverlayHost) {
                // The with block is needed because align is only available inside a BoxScope.
                Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 16.dp)
            }
        )
    } else {
        // isMenuOpen shows the menu flag; the cancel callback closes the menu and opens the
        // picker.
        FloatingDashboardControls(
            isMenuOpen = isFlagSet(menuFlag),
            showLiveControls = showLiveControls,
            showRecenter = showRecenter,
            onCancel = if (allowCancel) {
                {
                    setFlagSet(menuFlag, false)
                    setConfirmShown(confirmFlag, true)
                }
            } else {
                // When cancel is not allowed, the controls receive null in place of a callback.
                null
            },
            onAction = onAction
        )
    }
    // The phase overlay is composed after either branch, whatever the confirm flag holds.
    DashboardPhaseOverlay(
        state = uiState,
        onAction = onAction
    )
}

@Composable
fun dashboardRunPagerContent(
    uiState: DashboardRunUiState,
    mapFoldEnabled: Boolean,
    pagerEnabled: Boolean,
    showConnectionDot: Boolean,
    pagerState: PagerState,
    cameraSession: DashboardMapCameraSession,
    theme: DashboardTheme?,
    phaseUiState: DashboardRunUiState,
    themes: List<DashboardTheme>,
    isThemeSwitching: Boolean,
    prefs: SharedPreferences?,
    snapshot: ThemeDataSnapshot,
    selectedId: String,
    runUiState: DashboardRunUiState,
    isLiveRuntimeAllowed: MutableState<Boolean>,
    liveSnapshot: ThemeDataSnapshot,
    cameraReset: Boolean,
    speedLimitGuard: Boolean,
    runLiveThemeId: String?,
    isCurrentPageHome: Boolean,
    onAction: (DashboardRunAction) -> Unit,
    flagConfirmShown: MutableState<Boolean>,
    currentStateRef: State<(DashboardRunAction) -> Unit>,
    flagMenuShown: MutableState<Boolean>,
    frostedOverlayHost: BoxScope
) {
    if (uiState.themes.isNotEmpty()) {
        // Folding needs all four conditions. A connection dot on screen, a disabled pager or a
        // disallowed live runtime each turns it off.
        val mapFoldActive = mapFoldEnabled && pagerEnabled &&
            isLiveRuntimeAllowed(isLiveRuntimeAllowed) && !showConnectionDot
        // For example, with folding active and a drag under way the fold is FOLDING. Once
        // scrolling stops it becomes READY, and if folding is inactive it stays DISABLED even
        // mid-scroll.
        val cameraFold = when {
            !mapFoldActive -> DashboardMapFold.DISABLED
            pagerState.isScrollInProgress -> DashboardMapFold.FOLDING
            else -> DashboardMapFold.READY
        }
        CompositionLocalProvider(
            LocalDashboardMapCameraSession provides cameraSession,
            LocalDashboardMapFold provides cameraFold
        ) {
            // Pages are keyed by theme id, so each page keeps its state when the list changes. The
            // ids must be unique for the keys to work.
            VerticalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = pagerEnabled,
                key = { index -> uiState.themes[index].id }
            ) { page ->
                dashboardRunPageContent(
                    uiState = uiState,
                    liveSnapshot = liveSnapshot,
                    cameraReset = cameraReset,
                    cameraSession = cameraSession,
                    speedLimitGuard = speedLimitGuard,
                    mapFoldActive = mapFoldActive,
                    pagerState = pagerState,
                    runLiveThemeId = runLiveThemeId,
                    isCurrentPageHome = isCurrentPageHome,
                    showConnectionDot = showConnectionDot,
                    onAction = onAction,
                    flagConfirmShown = flagConfirmShown,
                    currentStateRef = currentStateRef,
                    page = page
                )
            }
        }
    }
    val effectDashboardMode = theme?.renderer
    // A null theme also passes this check, because null is not WEB, so turn-signal effects run for
    // everything except WEB renderers.
    if (effectDashboardMode != ThemeRenderer.WEB) {
        DashboardTurnSignalEffects(snapshot = phaseUiState.snapshot)
    }
    // The hint needs every one of these conditions at once: at least two themes, no scroll in
    // progress, no switch under way and both flags clear.
    if (
        pagerEnabled &&
        themes.size > 1 &&
        !showConnectionDot &&
        !isFlagSet(flagConfirmShown) &&
        !isThemeSwitching &&
        !isConfirmShown(flagMenuShown) &&
        !pagerState.isScrollInProgress &&
        isLiveRuntimeAllowed(isLiveRuntimeAllowed)
    ) {
        // prefs is force-unwrapped, so it must be non-null whenever these conditions hold, or this
        // line throws.
        DashboardThemeSwipeHint(
            preferences = prefs!!,
            modifier = with(frostedOverlayHost) {
                Modifier.align(Alignment.BottomStart).padding(start = 72.dp)
            }
        )
    }
    if (showConnectionDot) {
        ConnectionStatusDot(
            snapshot = snapshot,
            modifier = with(frostedOverlayHost) {
                Modifier.align(Alignment.TopCenter).padding(top = 8.dp)
            }
        )
    }
    // Speed limits are off for the "navigation-dashboard" selection and for WEB renderers. A null
    // theme with any other id still counts as supported.
    val supportsSpeedLimit =
        selectedId != "navigation-dashboard" &&
        theme?.renderer != ThemeRenderer.WEB
    if (supportsSpeedLimit) {
        DashboardSpeedLimitWarning(
            snapshot = phaseUiState.snapshot,
            speedUnit = uiState.speedUnit,
            modifier = with(frostedOverlayHost) {
                Modifier.align(Alignment.TopEnd).padding(top = 16.dp, end = 16.dp)
            },
            visible = runUiState.phase == DashboardRunPhase.READY && !isFlagSet(flagConfirmShown)
        )
    }

}
