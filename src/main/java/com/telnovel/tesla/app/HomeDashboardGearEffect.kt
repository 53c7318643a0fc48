/*
 * Watches the vehicle's live gear while the home tab is showing, and turns a change into drive or
 * reverse into an automatic entry to a dashboard run, and a change into park into a return home.
 * homeDashboardLiveGear reduces a theme-data snapshot to a fresh live gear. The composable passes
 * that gear and several visibility flags to a HomeDashboardGearPolicy, which answers with an
 * action that the effect carries out through the host callbacks. A vehicle-data subscription is
 * held only while the lifecycle is resumed and the monitor screen is visible. Policy steps are
 * acknowledged only after the host callback accepts them.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.data.ThemeDataSubscription
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.FleetGearObservation
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataSnapshot
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Returns null for a non-live snapshot or one with no fleet gear, and for any observation stamped
 * more than 30 000 ms after now. A gear other than "P" expires after 120 000 ms, but "P" is kept
 * at any age, so a gear of "D" seen 150 000 ms ago gives null while "P" at that age gives "P".
 */
internal fun homeDashboardLiveGear(
    snapshot: ThemeDataSnapshot,
    now: Instant,
): String? {
    if (snapshot.presentationSource != PresentationSource.LIVE) return null
    val observation = snapshot.fleetGear ?: return null
    val age = Duration.between(observation.observedAt, now).toMillis()
    if (age < -30_000L) return null
    if (observation.gear != "P" && age > 120_000L) return null
    return observation.gear
}

/**
 * Returns the address screens stacked over the dashboard, or null unless the dashboard (compared
 * by identity) is at the bottom and every route above it is an address route. For example,
 * [dashboard, AddressSearch, AddressDetail] gives [AddressSearch, AddressDetail], while
 * [dashboard, AddressFavorites] gives null because of the check for favorites coming first.
 */
internal fun dashboardAddressRoutesAfterParking(
    routes: List<AppRoute>,
    dashboard: AppRoute.DashboardRun,
): List<AppRoute>? {
    if (routes.firstOrNull() !== dashboard || routes.size < 2) return null
    if (routes[1] == AppRoute.AddressFavorites) return null
    val covered = routes.drop(1)
    return covered.takeIf { route ->
        route.all {
            it == AppRoute.AddressSearch ||
                it is AppRoute.AddressSearchRequest ||
                it == AppRoute.AddressFavorites ||
                it is AppRoute.AddressDetail
        }
    }
}

/**
 * True only while the same park observation still holds: same vehicle session generation, a
 * snapshot that still reads live "P", and an unchanged changedAt, so a park-drive-park sequence
 * with a new changedAt fails.
 */
internal fun homeDashboardParkingStillCurrent(
    observedGear: FleetGearObservation,
    snapshot: ThemeDataSnapshot,
    sessionGeneration: String,
    now: Instant,
): Boolean =
    observedGear.gear == "P" &&
        snapshot.vehicleSessionGeneration == sessionGeneration &&
        homeDashboardLiveGear(snapshot, now) == "P" &&
        snapshot.fleetGear?.changedAt == observedGear.changedAt

@Composable
internal fun HomeDashboardGearEffect(
    uiState: AppUiState,
    transition: HomeDashboardTransitionState,
    requestedDashboard: AppRoute.DashboardRun?,
    gearSnapshot: ThemeDataSnapshot?,
    enabled: Boolean,
    onNavigate: (AppRoute) -> Unit,
    onAutomaticEntry: (AppRoute.DashboardRun, AccountSnapshot, FleetGearObservation) -> Boolean,
    automaticEntry: Boolean,
    onDashboardExit: (AppRoute.DashboardRun) -> Boolean,
    onDashboardParkedUnderAddress:
        (AppRoute.DashboardRun, AccountSnapshot, FleetGearObservation) -> Boolean,
    onParkingSettled: (String) -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val account = uiState.account
    val sessionIdentity = account.teslaIssuer
    // A new policy, with fresh internal state, is built whenever the issuer, subject, selected VIN
    // or authorization generation changes.
    val policy = remember(
        sessionIdentity,
        account.teslaSubject,
        account.selectedVin,
        account.authorizationGeneration,
    ) {
        HomeDashboardGearPolicy()
    }
    // Every condition must hold; when allowed is false, the main effect below resets the policy
    // and does nothing else.
    val allowed = enabled &&
        account.status == AccountStatus.CONNECTED &&
        !account.requiresDeviceAuthorization &&
        !sessionIdentity.isNullOrBlank() &&
        !account.selectedVin.isNullOrBlank() &&
        "vehicle_device_data" in account.grantedScopes
    val membershipActive = uiState.membership.state in
        setOf(MembershipState.ACTIVE, MembershipState.TRIAL)
    val homeSelected = uiState.selectedDestination == AppDestination.HOME
    val homeVisible = homeSelected &&
        uiState.routeStack.isEmpty()
    val dashboardVisible = requestedDashboard != null &&
        uiState.routeStack.lastOrNull() === requestedDashboard
    val dashboardCoveredByAddress = requestedDashboard != null &&
        dashboardAddressRoutesAfterParking(
            uiState.routeStack,
            requestedDashboard,
        ) != null
    val automaticEntryAwaitingCheckpoint =
        automaticEntry && transition.phase != HomeDashboardPhase.DASHBOARD
    val monitorScreenVisible =
        allowed &&
            homeSelected &&
            (homeVisible || requestedDashboard != null || transition.ownsWindow)
    // Seeded from the current lifecycle state so that the first composition does not have to wait
    // for ON_RESUME.
    val lifecycleAllowed = remember(lifecycleOwner) {
        mutableStateOf(
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
        )
    }
    // Keyed on monitorScreenVisible, so a change in visibility disposes the subscription and sets
    // it up again.
    DisposableEffect(lifecycleOwner, monitorScreenVisible) {
        var subscription: ThemeDataSubscription? = null
        fun startMonitoring() {
            lifecycleAllowed.value = true
            // The null check stops a second subscription when ON_RESUME is delivered on top of the
            // direct start call below.
            if (monitorScreenVisible && subscription == null) {
                subscription = DashboardThemeDataSubscriptions.coordinator.subscribe(
                    setOf(ThemeDataRequirement.VEHICLE),
                )
            }
        }

        fun stopMonitoring() {
            // The flag is cleared even when no subscription was opened, so it follows the
            // lifecycle whether or not the screen is visible.
            lifecycleAllowed.value = false
            subscription?.close()
            subscription = null
        }
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> startMonitoring()
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP,
                -> stopMonitoring()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            startMonitoring()
        }
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            stopMonitoring()
        }
    }
    val liveGear = gearSnapshot
        ?.let { snapshot -> homeDashboardLiveGear(snapshot, Instant.now()) }
    // Automatic entry is considered only for "D" or "R" while no dashboard is requested, and the
    // membership is active or in trial.
    val automaticView = allowed &&
        membershipActive &&
        lifecycleAllowed.value &&
        requestedDashboard == null &&
        (liveGear == "D" || liveGear == "R")
    val (store, repository) = rememberDashboardStore(false)
    val installDashboardDefinition = automaticView && homeVisible
    val selectedDashboard = rememberInstalledDashboardRoute(
        installDashboardDefinition,
        store,
        repository,
    )
    val automaticEntryReady = automaticView && selectedDashboard != null
    // Reset to null whenever the policy, the view flag or the gear changes; the effect below sets
    // it back to the gear only after 120 ms, so a flip from D to R stays unready for 120 ms before
    // reading "R".
    val automaticEntryReadyGear = remember(policy, automaticView, liveGear) {
        mutableStateOf<String?>(null)
    }
    LaunchedEffect(policy, automaticView, liveGear) {
        if (automaticView) {
            // The drive gear only counts as ready once it has held for a short delay.
            delay(120L)
            automaticEntryReadyGear.value = liveGear
        }
    }
    // Any change in these keys cancels the running block and starts a new one, so callbacks see
    // the latest state.
    LaunchedEffect(
        policy,
        allowed,
        membershipActive,
        automaticEntryReady,
        selectedDashboard,
        lifecycleAllowed.value,
        homeVisible,
        requestedDashboard,
        uiState.routeStack,
        uiState.accountLoading,
        uiState.accountDisconnecting,
        uiState.accountSwitchingVin,
        dashboardVisible,
        dashboardCoveredByAddress,
        automaticEntryAwaitingCheckpoint,
        transition.phase,
        gearSnapshot?.presentationSource,
        gearSnapshot?.fleetGear,
        automaticEntryReadyGear.value,
    ) {
        if (!allowed) {
            policy.reset()
            return@LaunchedEffect
        }
        // The gear is read again with a fresh Instant.now() instead of using liveGear, so its
        // staleness is judged at the time this block runs.
        val gear = gearSnapshot?.let { homeDashboardLiveGear(it, Instant.now()) }
        val action = policy.update(
            gear,
            lifecycleAllowed.value,
            homeVisible,
            requestedDashboard != null,
            dashboardCoveredByAddress ||
                (dashboardVisible && !automaticEntryAwaitingCheckpoint),
            transition.busy,
            membershipActive,
            automaticEntryReady &&
                gear == automaticEntryReadyGear.value,
        )
        when (action) {
            HomeDashboardGearAction.ENTER_DASHBOARD -> {
                val dashboard = selectedDashboard ?: return@LaunchedEffect
                val observation = gearSnapshot?.fleetGear ?: return@LaunchedEffect
                // Portrait dashboards are pushed directly and acknowledged at once. Others go
                // through onAutomaticEntry and are acknowledged only if it returns true, otherwise
                // the policy may ask again on a later run.
                if (dashboard.portrait) {
                    onNavigate(dashboard)
                    policy.acknowledgeDashboardEntry()
                } else if (
                    onAutomaticEntry(
                        dashboard,
                        account,
                        observation,
                    )
                ) {
                    policy.acknowledgeDashboardEntry()
                }
            }
            HomeDashboardGearAction.RETURN_HOME -> {
                val dashboard = requestedDashboard ?: return@LaunchedEffect
                // A dashboard covered by address screens is parked beneath them with the current
                // observation; otherwise the dashboard itself is exited.
                val accepted = if (dashboardCoveredByAddress) {
                    val observation = gearSnapshot?.fleetGear ?: return@LaunchedEffect
                    onDashboardParkedUnderAddress(dashboard, account, observation)
                } else {
                    onDashboardExit(dashboard)
                }
                if (accepted) {
                    policy.acknowledgeDashboardParking()
                    if (dashboardCoveredByAddress) {
                        // In the address case the pending cleanup is consumed here with its result
                        // unused.
                        policy.consumeParkingCleanup()
                    }
                }
            }
            HomeDashboardGearAction.NONE -> Unit
        }
        val vehicleSessionGeneration = gearSnapshot?.vehicleSessionGeneration
        // consumeParkingCleanup is placed last so the short-circuit calls it only when all other
        // conditions hold, and the settle callback then gets the current session generation.
        if (
            gear == "P" &&
            lifecycleAllowed.value &&
            homeVisible &&
            !transition.ownsWindow &&
            vehicleSessionGeneration != null &&
            policy.consumeParkingCleanup()
        ) {
            onParkingSettled(vehicleSessionGeneration)
        }
    }
}
