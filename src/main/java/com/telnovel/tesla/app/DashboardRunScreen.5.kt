/*
 * Builds one dashboard run screen from a theme pager whose settled page picks the theme state that
 * the overlay, the runtime data leases, the location prompt and navigation reporting all read.
 * Taps, long presses, back presses and edge swipes either flip two local flags, controlsVisible
 * and menuVisible, or are sent out through onAction. Most features share one gate: the host is
 * visible, the transition is ready, the lifecycle is at least RESUMED and the pager is not
 * scrolling. This pauses them while the user swipes or the screen is hidden. Long-running effects
 * and gesture handlers call rememberUpdatedState holders, so they always reach the latest lambdas
 * without restarting.
 */
package com.telnovel.tesla.app

import android.animation.ValueAnimator
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.telnovel.tesla.data.EmptyLiveThemeDataRepository
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.model.ThemeRenderer
import com.telnovel.tesla.ui.components.FrostedOverlayHost
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.dropWhile

/**
 * Lays out the dashboard run screen: theme pager, runtime data leases, location prompt,
 * back handling, tap / long-press gestures and the frosted overlay host.
 */
@Composable
internal fun DashboardRunContent(
    state: DashboardRunUiState,
    onAction: (DashboardRunAction) -> Unit,
    connectionSnapshot: ThemeDataSnapshot = state.snapshot,
    mapKey: String = "",
    demoEnabled: Boolean = false,
    analyticsHostVisible: Boolean = false,
    dashboardTransitionReady: Boolean = true,
    locationGranted: Boolean = true,
    portrait: Boolean = false,
    dashboardHostVisible: Boolean = true,
    usePortraitControlInsets: Boolean = false,
    swipeToExitEnabled: Boolean = false,
) {
    val inspecting = LocalInspectionMode.current
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    // The effects below are not keyed on onAction, so they call this holder to reach the newest
    // callback without being cancelled and relaunched.
    val latestOnAction by rememberUpdatedState(onAction)
    val locationPermissionPreferences = remember(context) {
        context.getSharedPreferences("maodou_android_permissions", Context.MODE_PRIVATE)
    }
    val dashboardPreferences = remember(context) {
        context.getSharedPreferences("maodou_android_dashboard", Context.MODE_PRIVATE)
    }
    val themeIds = remember(state.themes) {
        state.themes.map { it.id }
    }
    // indexOf gives -1 when the requested id is null or absent, so this falls back to page 0; with
    // themes [a, b] and request c, -1 becomes 0.
    val requestedPage = remember(state.requestedThemeId, themeIds) {
        themeIds.indexOf(state.requestedThemeId).coerceAtLeast(0)
    }
    // initialPage only counts on first composition; later changes to the requested page reach the
    // pager through requestScrollToPage in the paging effect.
    val pagerState = rememberPagerState(
        initialPage = requestedPage,
        pageCount = { state.themes.size },
    )
    var controlsVisible by rememberSaveable { mutableStateOf(false) }
    val haptics = LocalHapticFeedback.current
    // The settled page is used rather than the current page, so theme state, leases and prompts do
    // not change halfway through a swipe.
    val settledPage = pagerState.settledPage
    // With an empty theme list, getOrNull yields null, so the settled id is null and forTheme
    // receives null.
    val settledTheme = state.themes.getOrNull(settledPage)
    val settledThemeId = settledTheme?.id
    val settledState = state.forTheme(settledThemeId)
    val runtimeEnabled = dashboardRuntimeEnabled(settledState.phase)
    // A new camera session is made each time runtimeEnabled flips, which drops any camera state
    // held by the previous one.
    val camera = remember(runtimeEnabled) {
        DashboardMapCameraSession()
    }
    val accessPromptVisible = dashboardAccessPromptVisible(settledState.phase)
    val dashboardMapEligible = settledThemeId == "navigation-dashboard" &&
        settledTheme?.renderer == ThemeRenderer.NATIVE &&
        !accessPromptVisible &&
        !inspecting &&
        dashboardHostVisible &&
        dashboardTransitionReady &&
        !pagerState.isScrollInProgress &&
        lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // Keyed on map eligibility and dataIdentity, so a change in either resets the menu to closed.
    var menuVisible by remember(dashboardMapEligible, state.dataIdentity) { mutableStateOf(false) }
    val navigationBackgroundUpdates = remember(context) {
        ThemeBackgroundSelection.observe(context, "navigation-dashboard")
    }
    // The synchronous read gives collectAsState a real starting value before the observed flow
    // emits.
    val initialNavigationBackground = remember(context) {
        ThemeBackgroundSelection.read(context, "navigation-dashboard")
    }
    val navigationBackground by navigationBackgroundUpdates.collectAsState(initialNavigationBackground)

    // Clears both flags, so closing the menu never leaves the controls showing underneath.
    val closeMenu: () -> Unit = {
        menuVisible = false
        controlsVisible = false
    }
    // Back is only intercepted while the menu is open; otherwise it passes to the next handler.
    BackHandler(enabled = menuVisible, onBack = closeMenu)

    // pointerInput(Unit) never restarts its gesture detector, so the detector calls these holders
    // to see the current menuVisible and controls values.
    val latestDashboardTap by rememberUpdatedState<() -> Unit> {
        if (menuVisible) {
            closeMenu()
        } else {
            controlsVisible = !controlsVisible
        }
    }
    // A long press always hides the controls before opening the menu, so only one of the two
    // overlays drives the frosted host.
    val latestDashboardLongPress by rememberUpdatedState<() -> Unit> {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        controlsVisible = false
        menuVisible = true
    }
    val pagingActive = dashboardThemePagingEnabled(state, settledThemeId) &&
        dashboardHostVisible &&
        dashboardTransitionReady &&
        lifecycleState.isAtLeast(Lifecycle.State.RESUMED) &&
        dashboardSettledThemeMayBeReported(state)

    // Follows the system animator scale so fold animations stop when motion is disabled.
    var foldMotionEnabled by remember { mutableStateOf(ValueAnimator.areAnimatorsEnabled()) }
    // If the effect's context has no MotionDurationScale, foldMotionEnabled keeps the animator
    // value read at first composition; otherwise it follows every change of the scale factor.
    LaunchedEffect(Unit) {
        val motionScale = coroutineContext[MotionDurationScale]
        if (motionScale != null) {
            snapshotFlow { motionScale.scaleFactor > 0f }
                .collect { foldMotionEnabled = it }
        }
    }

    val locationEligible = settledThemeId != null &&
        state.themeStates[settledThemeId]?.mayRequestLocation == true
    // Any change in these keys relaunches the effect, so the whole condition is checked again
    // after a swipe settles or the screen resumes.
    LaunchedEffect(
        settledThemeId,
        locationEligible,
        locationGranted,
        pagerState.isScrollInProgress,
        lifecycleState,
        dashboardHostVisible,
    ) {
        // The permission prompt is only ever requested once per install.
        if (dashboardHostVisible &&
            !inspecting &&
            lifecycleState.isAtLeast(Lifecycle.State.RESUMED) &&
            !pagerState.isScrollInProgress &&
            locationEligible &&
            !locationGranted &&
            !locationPermissionPreferences.getBoolean("dashboard_location_requested", false)
        ) {
            // The flag is stored before the action is sent, so a relaunch of this effect triggered
            // by the prompt finds it already set and does not ask again.
            locationPermissionPreferences.edit()
                .putBoolean("dashboard_location_requested", true)
                .apply()
            latestOnAction(DashboardRunAction.RequestLocationPermission)
        }
    }

    // Remembered once and shared by the preview state and the pages, which gives them a stable
    // empty snapshot.
    val emptySnapshot = remember {
        EmptyLiveThemeDataRepository().themeData.value
    }
    val previewState = state.forTheme(settledThemeId, emptySnapshot)
    val runtimeLease = shouldLeaseLiveDashboardData(
        settledState.phase,
        state.snapshot.presentationSource,
    )
    // Map location needs a non-blank mapKey and granted permission, and it is held back while the
    // pager scrolls.
    val mapLocationEligible = locationGranted && mapKey.isNotBlank() &&
        !pagerState.isScrollInProgress &&
        shouldLeaseDashboardMapLocation(
            settledState.phase,
            state.snapshot.presentationSource,
            settledThemeId,
        )
    // Without a runtime lease the set is still LOCATION alone, so a lease opened only for the map
    // still receives location.
    val runtimeRequirements = if (runtimeLease) {
        dashboardRuntimeRequirements(
            settledThemeId,
            state.screenInfo,
            state.snapshot.navigationSession.active,
        )
    } else {
        setOf(ThemeDataRequirement.LOCATION)
    }
    // The third argument opens a lease when either live data or map location is wanted; the last
    // callback only asks for permission when some theme is settled.
    DashboardRuntimeEffects(
        settledThemeId,
        dashboardHostVisible && !inspecting,
        runtimeLease || mapLocationEligible,
        runtimeRequirements,
        analyticsHostVisible && runtimeLease,
        {
            if (settledThemeId != null) {
                onAction(DashboardRunAction.RequestLocationPermission)
            }
        },
    )

    // Non-null only while the phone navigation session is active, the map state is "active" and
    // the final destination has not been reached.
    val phoneNavigationSession = state.snapshot.navigationMap
        ?.takeIf {
            state.snapshot.navigationSession.active &&
                it.state == "active" &&
                !it.finalDestinationArrived
        }
        ?.sessionId
    val navigationLifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(
        analyticsHostVisible,
        runtimeLease,
        settledThemeId,
        phoneNavigationSession,
        navigationLifecycle,
    ) {
        if (analyticsHostVisible && runtimeLease && phoneNavigationSession != null && settledThemeId != null) {
            // Reporting runs each time the lifecycle reaches RESUMED and is cancelled when it
            // drops below; a change in any key restarts it with fresh values.
            navigationLifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                reportDashboardNavigationSession(phoneNavigationSession, settledThemeId, portrait)
            }
        }
    }

    val pagingSelection = DashboardPagingSelection(themeIds, state.requestedThemeId, state.dataIdentity)
    // Null while paging is inactive, so the staleness check below also drops swipes that end after
    // paging has been turned off.
    val currentPagingSelection by rememberUpdatedState(pagingSelection.takeIf { pagingActive })
    LaunchedEffect(pagerState, pagingSelection, pagingActive, portrait) {
        // Runs on every key change, even with paging off, so the pager always snaps back to the
        // requested theme.
        pagerState.requestScrollToPage(requestedPage)
        if (!pagingActive) return@LaunchedEffect
        var swipeStarted = false
        // dropWhile skips the first false emission, and swipeStarted makes sure only the end of a
        // scroll that really started is handled.
        snapshotFlow { pagerState.isScrollInProgress }
            .dropWhile { !it }
            .collect { scrolling ->
                if (scrolling) {
                    swipeStarted = true
                    return@collect
                }
                if (!swipeStarted) return@collect
                swipeStarted = false
                // Ignores the swipe if the themes, the requested id or dataIdentity changed after
                // this effect launched.
                if (currentPagingSelection != pagingSelection) return@collect
                val page = pagerState.settledPage
                // A swipe that settles back on the requested page is not reported.
                if (page == requestedPage) return@collect
                val selectedThemeId = pagingSelection.themeIds.getOrNull(page) ?: return@collect
                // The chosen id is saved first, then the haptic plays, then ThemeSwiped is sent,
                // so the saved preference matches what is reported.
                dashboardPreferences.edit().putString(DashboardLastThemePreference, selectedThemeId).apply()
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                latestOnAction(DashboardRunAction.ThemeSwiped(selectedThemeId))
            }
    }
    // Controls hide three seconds after they appear; hiding them by hand changes the key and
    // cancels the pending delay.
    LaunchedEffect(controlsVisible) {
        if (controlsVisible) {
            delay(3_000L)
            controlsVisible = false
        }
    }

    val rootModifier = Modifier
        .fillMaxSize()
        .background(Color.Black)
        .pointerInput(Unit) {
            // Tap and long press both go to the holders, so the detector always sees current
            // state.
            detectTapGestures(
                onLongPress = { latestDashboardLongPress() },
                onTap = { latestDashboardTap() },
            )
        }
        .dashboardSwipeToExit(
            swipeToExitEnabled &&
                dashboardHostVisible &&
                dashboardTransitionReady &&
                !inspecting &&
                !accessPromptVisible &&
                !menuVisible &&
                !pagerState.isScrollInProgress &&
                lifecycleState.isAtLeast(Lifecycle.State.RESUMED),
            { latestOnAction(DashboardRunAction.Exit) },
        )
    // The frosted overlay shows while the controls, the access prompt or the menu is visible.
    FrostedOverlayHost(
        rootModifier,
        controlsVisible || accessPromptVisible || menuVisible,
        {
            DashboardRunOverlay(
                context = context,
                state = settledState,
                controlsVisible = controlsVisible,
                menuVisible = menuVisible,
                demoEnabled = demoEnabled,
                usePortraitControlInsets = usePortraitControlInsets,
                navigationMapActive = dashboardMapEligible,
                navigationBackground = navigationBackground,
                onCloseMenu = closeMenu,
                onControlsVisibleChange = { controlsVisible = it },
                onAction = onAction,
            )
        },
    ) {
        // The pages receive both the settled state and a preview state built on the empty
        // snapshot, along with the shared camera session and the paging gate.
        DashboardRunPages(
            state = state,
            pagerState = pagerState,
            themeIds = themeIds,
            settledTheme = settledTheme,
            settledThemeId = settledThemeId,
            settledState = settledState,
            previewState = previewState,
            connectionSnapshot = connectionSnapshot,
            emptySnapshot = emptySnapshot,
            cameraSession = camera,
            pagingActive = pagingActive,
            inspecting = inspecting,
            analyticsHostVisible = analyticsHostVisible,
            accessPromptVisible = accessPromptVisible,
            dashboardPreferences = dashboardPreferences,
            foldMotionEnabled = foldMotionEnabled,
            locationGranted = locationGranted,
            portrait = portrait,
            mapKey = mapKey,
            dashboardHostVisible = dashboardHostVisible,
            controlsVisible = controlsVisible,
            menuVisible = menuVisible,
            navigationBackground = navigationBackground,
            onControlsVisibleChange = { controlsVisible = it },
            onAction = onAction,
        )
    }
}
