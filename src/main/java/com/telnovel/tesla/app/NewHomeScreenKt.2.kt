package com.telnovel.tesla.app

import android.app.Activity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.TargetedFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.ui.components.MaodouBackButton
import java.time.Instant
import kotlin.comparisons.maxOf
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.text.equals
import kotlin.text.isBlank

private val HomeTopControlInset = 16.dp

// Size-dependent content of the home screen: landscape and portrait layouts,
// the charging and shortcut controls, and the pager of vehicle cards.
@Composable
internal fun BoxWithConstraintsScope.NewHomeScreenBoxContent(
        notification: HomeChargingNotification?,
        isWide: Boolean,
        hasAccountBinding: Boolean,
        pagerState: PagerState,
        targetPage: Int,
        onPageChanged: (Int) -> Unit,
        isPriceFlowActive: Boolean,
        isSubscribed: Boolean,
        event: ChargingEvent?,
        appState: AppUiState,
        isEntryReady: Boolean,
        entryState: HomeVehicleEntryState,
        onEntryCheck: () -> Unit,
        pendingEntryState: HomeVehicleEntryState?,
        isTablet: Boolean,
        view: View,
        onNavigate: (AppRoute) -> Unit,
        onBack: () -> Unit,
        activity: Activity,
        density: Density,
        isPortraitCardEnabled: Boolean,
        selection: HomeVehicleStartupSelection?,
        transition: HomeDashboardTransitionState,
        announcementSource: String,
        snapshotCache: HomeVehicleSnapshotCache,
        isCompact: Boolean,
        onChargingAction: (HomeChargingAction) -> Unit,
        onShortcutOpen: () -> Unit,
        behavior: TargetedFlingBehavior,
        showBenefitState: MutableState<NewUserBenefitEntry?>,
        priceState: MutableState<Boolean>,
        dialogState: MutableState<Boolean>,
        sheetState: MutableState<Boolean>,
        pricedState: MutableState<String?>,
        startupState: MutableState<Boolean>,
        hiddenState: MutableState<Int>,
        isChargingHidden: Boolean,
        isHomeVisible: Boolean,
        onBenefitTap: () -> Unit,
        onPriceAction: (PageAction.Price) -> Unit,
        onLandscapeAction: (LandscapeSecondaryAction) -> Unit,
        feedback: HapticFeedback,
        isLiveChargingVisible: Boolean,
        isAccountLinked: Boolean,
        onAccountAction: (AccountCardAction) -> Unit,
        onVehicleAction: (VehicleAbilityCardAction) -> Unit,
        isVehicleReady: Boolean,
        onRefresh: () -> Unit,
        isRefreshing: Boolean,
        lifecycle: Lifecycle,
        owner: HomeControlOwner,
        statusState: MutableState<Boolean>,
        summaryState: MutableState<Boolean>,
        cardState: MutableState<Boolean>,
        onCardAction: (HomePagerCardAction) -> Unit,
    ) {
    // Decided from this box's constraints, not the device orientation; a square box counts as
    // portrait.
    val isLandscape = maxWidth > maxHeight
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentLifecycle = lifecycleOwner.lifecycle
    // Re-runs for each new notification id and on layout or binding changes. The RESUMED check is
    // made only once at launch: a lifecycle that reaches RESUMED later does not restart this
    // unless a key also changes.
    LaunchedEffect(notification?.id, isWide, hasAccountBinding, isLandscape, currentLifecycle) {
        if (notification == null || !hasAccountBinding || isLandscape) return@LaunchedEffect
        if (!currentLifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@LaunchedEffect
        showBenefitState.value = null
        if (pagerState.currentPage != targetPage) {
            pagerState.animateScrollToPage(targetPage)
        }
        onPageChanged(targetPage)
    }
    val priceSessionId = notification?.priceSessionId
    // Every gate must hold at once. The pager must have settled on targetPage with no scroll
    // running, and the event id must match the session id ignoring case. A null event gives false
    // here, because a null receiver of equals never matches a non-null session id.
    val priceRequestReady =
        !isWide &&
            hasAccountBinding &&
            !isLandscape &&
            isPriceFlowActive &&
            !priceState.value &&
            !dialogState.value &&
            !isSubscribed &&
            !sheetState.value &&
            pricedState.value == null &&
            pagerState.settledPage == targetPage &&
            !pagerState.isScrollInProgress &&
            priceSessionId != null &&
            event?.eventId.equals(priceSessionId, ignoreCase = true)
    // Setting pricedState makes priceRequestReady false, since it requires pricedState == null. So
    // this fires once per price session until something clears pricedState.
    LaunchedEffect(notification?.id, priceSessionId, priceRequestReady, currentLifecycle) {
        if (notification == null || !priceRequestReady) return@LaunchedEffect
        if (!currentLifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@LaunchedEffect
        pricedState.value = notification.priceSessionId
        onPageChanged(targetPage)
    }
    val drivingAnalytics = homeDrivingAnalyticsActive(
        isLandscape,
        hasAccountBinding,
        appState.accountRestored,
        isEntryReady,
        entryState,
        appState.themeData.presentationSource,
    )
    val stableEntryState = entryState
    val analyticsLifecycleOwner = LocalLifecycleOwner.current
    val latestEntryAction = rememberUpdatedState(onEntryCheck)
    // Runs when drivingAnalytics turns true, not again while it stays true. rememberUpdatedState
    // lets it call the newest onEntryCheck without restarting the effect on every new lambda.
    LaunchedEffect(analyticsLifecycleOwner, drivingAnalytics) {
        if (drivingAnalytics) {
            latestEntryAction.value()
        }
    }
    val presentation = rememberHomeLandscapeHint(
        pendingEntryState ?: stableEntryState,
        isLandscape,
        hasAccountBinding,
        isTablet,
        appState.accountRestored,
    )
    // The dashboard entry is enabled only for a bound account on a tablet. The session key
    // includes the server environment name, so different environments get different keys.
    val manualEntry = rememberManualDashboardEntry(
        hasAccountBinding && isTablet,
        appState.account.toSessionKey(ApiServerSelection.environmentName(view.context)),
        false,
    ) { run ->
        onNavigate(run)
    }
    BackHandler(enabled = isLandscape && hasAccountBinding, onBack = onBack)
    val keepLandscapeAwake = isLandscape && hasAccountBinding
    // Each effect instance clears only the flag it added. When keepLandscapeAwake changes, the old
    // instance is disposed, clearing the flag, before the new one adds it again.
    DisposableEffect(activity, keepLandscapeAwake) {
        if (keepLandscapeAwake) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        onDispose {
            if (keepLandscapeAwake) {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
    // Vertical positions are designed for an 874dp tall screen and scaled to the actual height.
    val heightScale = (maxHeight / 874.dp).coerceIn(0.82f, 1.16f)

    // Scales a design-space y value. For example, y(132) is 132dp at scale 1.0 and 108.24dp at the
    // 0.82 floor.
    fun y(designY: Int): Dp = (designY * heightScale).dp

    // For example, an 874dp height gives 332.12dp for the header and 874 - 332.12 - 90 = 451.88dp
    // for the pager offset. A very short screen floors the pager offset at 0.
    val vehicleHeaderHeight =
        (maxHeight * 0.38f).coerceIn(300.dp, 390.dp)
    val verticalPagerHeight =
        (maxHeight - vehicleHeaderHeight - 90.dp).coerceAtLeast(0.dp)
    val statusSafePadding =
        WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val announcementText =
        homeAnnouncementText(appState.appConfig)
    val portraitCardSideInset = portraitHomeCardSideInset(maxWidth)
    val portraitCardMaxWidth =
        maxWidth - portraitCardSideInset * 2
    val summaryFontCompact = maxWidth > 393.dp
    val summaryMaxWidth = maxWidth - 144.dp
    val summary =
        resolveHomeVehicleSummary(
            appState.account,
            appState.homeCards.batteryStatus,
            appState.vehicleControlCatalog,
            appState.vehicle,
            appState.homeCards.liveCharging.status,
            startupState.value,
            appState.settings.speedUnit,
            Instant.now(),
        )
    // The header column writes its measured height in pixels into hiddenState. This is read back
    // below as headerHeight, so that value trails the layout by one pass.
    if (!isLandscape) {
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = statusSafePadding + HomeTopControlInset)
                .fillMaxWidth()
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)
                )
                .padding(horizontal = 16.dp)
                .onSizeChanged { size -> hiddenState.value = size.height },
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                HomeVehicleSummary(
                    hasAccountBinding,
                    summary,
                    { startupState.value = !startupState.value },
                    Modifier
                        .align(Alignment.TopStart)
                        .widthIn(max = summaryMaxWidth),
                )
            }
            HomeAnnouncement(
                announcementText,
                hasAccountBinding,
                Modifier.fillMaxWidth(),
            )
        }
    }
    val vehicleStageTop = y(132)
    val headerHeight = with(density) { hiddenState.value.toDp() }
    // With an announcement, the stage is pushed below the header. For example, a 24dp status bar
    // and a header under 84dp give 24 + 16 + 84 + 8 = 132dp, the same as y(132) at scale 1.0.
    val vehicleVisualTop =
        if (announcementText.isBlank()) {
            vehicleStageTop
        } else {
            maxOf(
                vehicleStageTop,
                statusSafePadding + HomeTopControlInset + maxOf(headerHeight, 84.dp) + 8.dp,
            )
        }
    // 1.7709252 is the width-to-height ratio of the vehicle stage.
    val vehicleVisualHeight =
        (vehicleStageTop + maxWidth / 1.7709252f - vehicleVisualTop)
            .coerceAtLeast(1.dp)
    val isCardVisible =
        isPortraitCardEnabled &&
                hasAccountBinding &&
                isTablet &&
                !dialogState.value &&
                !isSubscribed &&
                !sheetState.value &&
                !priceState.value &&
                pricedState.value == null
    // A startup selection takes precedence over the account's own VIN and issuer:subject key.
    val vehicleVin = selection?.vin ?: appState.account.selectedVin
    val sessionKey =
        selection?.account
            ?: "${appState.account.teslaIssuer}:${appState.account.teslaSubject}"
    val configuration = appState.vehicleConfiguration
    // Null while the account is disconnecting or switching VIN, so the stage shows no controls
    // then.
    val vehicleControlState =
        resolveHomeVehicleControlState(
            appState.account,
            appState.vehicleControlCatalog,
        ).takeUnless {
            appState.accountDisconnecting || appState.accountSwitchingVin != null
        }
    val chargingDisplayState = summary.chargingState
    val chargingPowerKw =
        summary.chargingPowerKilowatts
    // The ambient glow needs everything the motion glow needs. It also needs a restored account,
    // no VIN switch or disconnect, and a state other than READY_TO_DRIVE.
    val isPortraitChargingVisible =
        isCardVisible &&
                appState.accountRestored &&
                stableEntryState != HomeVehicleEntryState.READY_TO_DRIVE &&
                appState.accountSwitchingVin == null &&
                !appState.accountDisconnecting
    // In landscape the stage fills the box with 80dp side insets. It is only pushed down when an
    // announcement is shown.
    val vehicleStageModifier =
        if (isLandscape) {
            Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(
                    start = 80.dp,
                    top = if (announcementText.isBlank()) 0.dp else statusSafePadding + 108.dp,
                    end = 80.dp,
                )
        } else {
            Modifier
                .align(Alignment.TopCenter)
                .offset(y = vehicleVisualTop)
                .fillMaxWidth()
                .then(
                    if (announcementText.isBlank()) {
                        Modifier.aspectRatio(1.7709252f)
                    } else {
                        Modifier.height(vehicleVisualHeight)
                    }
                )
        }
    HomeVehicleStage(
        onTap = {
            if (isTablet && isEntryReady) {
                manualEntry()
            }
        },
        modifier = vehicleStageModifier,
        vin = vehicleVin,
        accountKey = sessionKey,
        configuration = configuration,
        controlState = vehicleControlState,
        chargingDisplayState = chargingDisplayState,
        chargingPowerKw = chargingPowerKw,
        snapshotCache = snapshotCache,
        transitionState = transition,
        roundBottomCorners = isLandscape,
        showMotionAuraGlow = isCardVisible,
        showChargingAmbientGlow = isPortraitChargingVisible,
    )
    if (isLandscape) {
        // Inside this branch isLandscape is always true, so the offset resolves to
        // statusSafePadding + 68dp.
        HomeAnnouncement(
            announcementText,
            hasAccountBinding,
            Modifier
                .align(Alignment.TopCenter)
                .offset(y = statusSafePadding + (if (isLandscape) 68.dp else 60.dp))
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)
                )
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .graphicsLayer {
                    homeTransitionDimuCards(transition)
                },
        )
    }
    if (!isLandscape) {
        HomeShortcutCapsule(
            { onNavigate(AppRoute.GeneralSettings) },
            { onNavigate(AppRoute.VehicleManagement) },
            isCompact,
            Modifier
                .align(Alignment.TopEnd)
                .offset(y = statusSafePadding + HomeTopControlInset)
                .padding(end = 16.dp)
                .graphicsLayer {
                    homeTransitionDimuCards(transition)
                },
        )
    }
    val verticalPagerModifier =
        Modifier
            .align(Alignment.TopCenter)
            .offset(
                y = if (!isLandscape) {
                    // The 10 is in pixels, converted through density, not dp.
                    y(385) - with(density) { 10.toDp() }
                } else {
                    statusSafePadding
                },
            )
            .then(
                if (isLandscape) {
                    // Landscape caps the width at 96dp less on each side, floored at 0 for narrow
                    // boxes.
                    Modifier.widthIn(
                        max = (maxWidth - 192.dp).coerceAtLeast(0.dp),
                    )
                } else {
                    Modifier
                }
            )
            .graphicsLayer {
                homeTransitionDimuCards(transition)
            }
    // Only one of these three fills the verticalPagerModifier slot. Portrait, ready to drive and
    // plugged in shows the charging buttons. Landscape with the hint hidden shows nothing. Every
    // other case shows the entry capsule.
    if (
        !isLandscape &&
        stableEntryState == HomeVehicleEntryState.READY_TO_DRIVE &&
        summary.chargingState.connected
    ) {
        // Buttons are shown as busy while a charging action or any vehicle control is running.
        val actionPending =
            appState.homeChargingActionPending ||
                    appState.vehicleControlExecutionState is
                    VehicleControlExecutionState.Executing
        HomeChargingActionButtons(
            summary.chargingState,
            actionPending,
            verticalPagerModifier,
            { action -> onChargingAction(action) },
            { onChargingAction(HomeChargingAction.Stop) },
        )
    } else if (isLandscape && !presentation.visible) {
        Unit
    } else {
        // A pending entry state is shown in preference to the stable one.
        val entryForDisplay = pendingEntryState ?: stableEntryState
        val authorizationTrialDescription =
            benefitBadgeDescription(authorizationTrialMinutes(appState.appConfig))
        val trialEnabled =
            authorizationTrialEnabled(appState.appConfig) &&
                    !NewUserBenefitProcessSession.hasPreviouslyOpenedApp()
        HomeVehicleEntryCapsule(
            entryForDisplay,
            isLandscape,
            authorizationTrialDescription,
            trialEnabled,
            verticalPagerModifier,
            {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                // The choice uses entryState, not the pending state on display. Manual entry
                // happens only on a tablet with entry ready; every other case opens the shortcut.
                if (entryState == HomeVehicleEntryState.READY_TO_DRIVE && isEntryReady && isTablet) {
                    manualEntry()
                } else {
                    onShortcutOpen()
                }
            },
        )
    }
    HomeLandscapeTurnSignals(
        appState.themeData,
        isLandscape && hasAccountBinding,
        Modifier
            .align(Alignment.TopCenter)
            .graphicsLayer {
                homeTransitionDimuCards(transition)
            },
    )
    if (isLandscape) {
        MaodouBackButton(
            modifier =
                Modifier
                    .align(Alignment.TopStart)
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(
                            WindowInsetsSides.Top + WindowInsetsSides.Start,
                        )
                    )
                    .padding(start = 24.dp, top = 20.dp)
                    .graphicsLayer {
                        homeTransitionDimuCards(transition)
                    },
            onClick = onBack,
        )
    }
    if (!isLandscape) {
        // The pager sits below the header area. Its height is vehicleHeaderHeight - 14dp, and the
        // 1dp vertical content padding matches the 1dp raised offset. Pages have a fixed width and
        // are keyed by index.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .height(vehicleHeaderHeight - 16.dp + 2.dp)
                .offset(y = verticalPagerHeight - 1.dp)
                .graphicsLayer { homeTransitionVisual(transition) },
            contentPadding = PaddingValues(horizontal = portraitCardSideInset, vertical = 1.dp),
            pageSize = PageSize.Fixed(portraitCardMaxWidth),
            pageSpacing = 16.dp,
            verticalAlignment = Alignment.Top,
            flingBehavior = behavior,
            key = { page -> page },
        ) { page ->
            HomePagerPage(
                appState,
                isChargingHidden,
                isHomeVisible,
                portraitCardMaxWidth,
                onNavigate,
                onBenefitTap,
                view,
                onPriceAction,
                isPriceFlowActive,
                event,
                sheetState,
                priceState,
                hasAccountBinding,
                onLandscapeAction,
                summary,
                feedback,
                onChargingAction,
                isLiveChargingVisible,
                isAccountLinked,
                pagerState,
                isEntryReady,
                isWide,
                onAccountAction,
                onVehicleAction,
                isVehicleReady,
                summaryFontCompact,
                onRefresh,
                dialogState,
                isRefreshing,
                lifecycle,
                owner,
                statusState,
                summaryState,
                cardState,
                onCardAction,
                showBenefitState,
                page,
            )
        }
    }
}
