/*
 * Renders one page of the dashboard pager: it looks up the theme for the page index, derives that
 * theme's state and map snapshot, and draws the theme page inside a box whose graphics layer folds
 * the page while the pager scrolls. The pager state is read during composition (settled page,
 * scroll in progress) to decide whether runtime animation and the map run. It is also read inside
 * the graphics layer block, so the fold follows the scroll. A private modifier installs a
 * swipe-to-exit pointer handler that is rebuilt when enabled or the callback holder changes.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.ThemeDataSnapshot
import kotlin.math.max

// One page of the dashboard run pager: the theme page wrapped in a box that applies the page fold.
@Composable
internal fun PagerScope.DashboardRunPage(
    state: DashboardRunUiState,
    snapshot: ThemeDataSnapshot,
    locationGranted: Boolean,
    mapCameraSession: DashboardMapCameraSession,
    portrait: Boolean,
    pageFoldEnabled: Boolean,
    pagerState: PagerState,
    mapSettings: String,
    transitionAnimationEnabled: Boolean,
    inspectionMode: Boolean,
    onEvent: (DashboardRunEvent) -> Unit,
    contentRolloverEnabled: MutableState<Boolean>,
    presentationGeneration: State<String>,
    pageIndex: Int,
) {
    // pageIndex must lie within state.themes, or the indexing throws.
    val theme = state.themes[pageIndex]
    val pageState = state.forTheme(theme.id, snapshot)
    // Built from the run-wide state.snapshot, with this page's own snapshot passed as
    // emptySnapshot.
    val pageSnapshot = dashboardMapSnapshot(
        phase = pageState.phase,
        snapshot = state.snapshot,
        emptySnapshot = snapshot,
        locationGranted = locationGranted,
    )
    // A change in any key (camera session, runtime-enabled flag for the phase, data identity or
    // location permission) discards and recreates the whole page subtree, resetting everything
    // remembered inside it.
    key(
        mapCameraSession,
        dashboardRuntimeEnabled(pageState.phase),
        state.dataIdentity,
        locationGranted,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(remember(
                    portrait,
                    pageFoldEnabled,
                    pagerState,
                    pageIndex,
                ) {
                    { applyPageFold(portrait, pageFoldEnabled, pagerState, pageIndex, this) }
                }),
            contentAlignment = Alignment.TopStart,
        ) {
            val mapPageSettled = pageIndex == pagerState.settledPage
            val orientation =
                if (portrait) DashboardDirection.PORTRAIT else DashboardDirection.LANDSCAPE
            // True only on the settled page while no scroll is running and the theme is visible
            // for this phase and source. For example, during a swipe from page 1 to page 2, both
            // pages get false.
            val runtimeAllowed = transitionAnimationEnabled &&
                pageIndex == pagerState.settledPage &&
                !pagerState.isScrollInProgress &&
                dashboardThemeVisible(
                    phase = pageState.phase,
                    source = state.snapshot.presentationSource,
                )
            // mapPageSettled ignores scrolling, whereas showMap repeats the
            // settled-and-not-scrolling test without the theme-visibility check and adds
            // inspection mode.
            DashboardThemePage(
                theme = theme,
                state = pageState,
                mapSettings = mapSettings,
                snapshot = pageSnapshot,
                mapPageSettled = mapPageSettled,
                orientation = orientation,
                runtimeEnabled = runtimeAllowed,
                showMap = dashboardMapVisible(
                    phase = pageState.phase,
                    source = state.snapshot.presentationSource,
                    pageSettled = transitionAnimationEnabled &&
                        pageIndex == pagerState.settledPage &&
                        !pagerState.isScrollInProgress,
                    inspectionMode = inspectionMode,
                ),
                contentRolloverEnabled = dashboardRunContentFlag(contentRolloverEnabled),
                presentationGeneration = dashboardRunContentLabel(presentationGeneration),
                onEvent = onEvent,
            )
        }
    }
}

/**
 * The fold applies only when it is enabled, the layer's shape matches the orientation, a scroll is
 * in progress and the index is below pageCount. Otherwise the Rest fold is written, so the page
 * returns flat when scrolling stops. For example, in portrait a 1080x1920 layer gives true == true
 * and folds, while a 1920x1080 or square layer rests.
 */
private fun applyPageFold(
    portrait: Boolean,
    pageFoldEnabled: Boolean,
    pagerState: PagerState,
    pageIndex: Int,
    graphicsLayer: GraphicsLayerScope,
) {
    val pageWidth = graphicsLayer.size.width
    val pageHeight = graphicsLayer.size.height
    val fold = if (
        pageFoldEnabled &&
        pageHeight > pageWidth == portrait &&
        pagerState.isScrollInProgress &&
        pageIndex < pagerState.pageCount
    ) {
        // offsetDistanceInPages is the page's signed distance from the current scroll position,
        // measured in pages.
        dashboardPageFold(
            pageOffset = pagerState.offsetDistanceInPages(pageIndex),
            pageHeight = pageHeight,
            pageWidth = pageWidth,
        )
    } else {
        DashboardPageFold.Rest
    }
    graphicsLayer.rotationX = fold.rotationDegrees
    graphicsLayer.cameraDistance = fold.cameraDistance
    graphicsLayer.translationY = fold.translationY
    graphicsLayer.alpha = fold.alpha
}

/**
 * rememberUpdatedState lets the handler call the latest onExit without being rebuilt when only the
 * lambda changes. When enabled is false, the handler returns at once and tracks no gestures.
 */
@Composable
private fun Modifier.dashboardSwipeToExit(
    enabled: Boolean,
    onExit: () -> Unit,
): Modifier {
    val callback = rememberUpdatedState(onExit)
    val handler = remember(enabled, callback) {
        PointerInputEventHandler {
            if (!enabled) return@PointerInputEventHandler
            val touchSlop = viewConfiguration.touchSlop
            // The swipe must travel at least 56dp and at least three touch slops.
            val exitDistance = max(56.dp.toPx(), touchSlop * 3f)
            // For example, at density 3 with a touchSlop of 24px, exitDistance is max(168, 72) =
            // 168px. Each gesture gets the State holder rather than the lambda.
            awaitEachGesture {
                dashboardSwipeToExitGesture(
                    touchSlop = touchSlop,
                    exitDistance = exitDistance,
                    onExit = callback,
                )
            }
        }
    }
    // Keying on enabled and the handler restarts the pointer coroutine when either changes.
    return pointerInput(enabled, handler)
}
