package com.telnovel.tesla

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.telnovel.tesla.app.ApiServerSelection
import com.telnovel.tesla.app.AppDestination
import com.telnovel.tesla.app.AppRoute
import com.telnovel.tesla.app.AppUpdateRuntime
import com.telnovel.tesla.app.BuglyCrashRuntime
import com.telnovel.tesla.app.DashboardPreviewFavoriteHandoff
import com.telnovel.tesla.app.HomeVehicleEntryStartupStore
import com.telnovel.tesla.app.MainAppGraph
import com.telnovel.tesla.app.OwnerVehicleManagementLogin
import com.telnovel.tesla.app.PhoneAccountRuntime
import com.telnovel.tesla.app.TeslaAuthorizationProfiles
import com.telnovel.tesla.app.UmengPushRuntime
import com.telnovel.tesla.app.UmengSdkRuntime
import com.telnovel.tesla.app.VehicleBrandRuntime
import com.telnovel.tesla.app.teslaBrandUpgradeAuthorization
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class MainActivity : ComponentActivity() {
    /**
     * Screens that showMainApp reopens after a profile reload instead of routing the launch deep
     * link.
     */
    private enum class ProfileReloadDestination {
        HOME,
        OWNER_CENTER,
        PROFILES,
        AUTHORIZATION,
        GENERAL_SETTINGS,
        DASHBOARD_PREVIEW,
    }

    /** Dependencies bound when the main app is shown. */
    private var boundGraph: com.telnovel.tesla.app.MainAppDependencies? = null

    /** Gates the legacy installation lookup at startup. */
    private var hadPriorConsent: Boolean = false

    /** Set once the main app runtimes have been bound. */
    private var mainAppAttached: Boolean = false
    /**
     * Kept so a later showMainApp call can cancel the previous observer before starting a new one.
     */
    private var phoneSessionObserver: Job? = null

    /** Destination to open after a profile reload; consumed once by showMainApp. */
    private var profileReloadDestination: ProfileReloadDestination? = null

    /** Owner vehicle management login to open after a profile reload. */
    private var ownerVehicleManagementAfterReload: OwnerVehicleManagementLogin? = null

    /** Dashboard preview favorite to restore after a profile reload. */
    private var dashboardPreviewFavoriteAfterReload: DashboardPreviewFavoriteHandoff? = null
    /**
     * Becomes true only in showMainApp, once the pending brand upgrade has had its chance to
     * resolve.
     */
    var betaAccessAllowed: Boolean = false
        private set

    suspend fun showMainApp(skipInitialDeepLink: Boolean, offline: Boolean) {
        val brandRepository = VehicleBrandRuntime.repository(applicationContext)
        val profileDirectory = TeslaAuthorizationProfiles.directory(application)
        val accountRuntime = PhoneAccountRuntime.current(application)
        // Sampled once before any resolution, so the live-state step below runs only if an upgrade
        // was pending at entry.
        val resolvePendingTeslaBrand = visualCapturePage == null && brandRepository.hasPendingTeslaUpgrade()
        var cachedAuthorizedSnapshot: Boolean? = null
        if (visualCapturePage == null && hadPriorConsent) {
            val legacyInstallation = lifecycleScope.async {
                MainAppGraph.prepareLegacyInstallation(application, offline)
            }
            cachedAuthorizedSnapshot = try {
                // Bounded wait; the lookup is always cancelled afterwards.
                withTimeoutOrNull(2_000L) { legacyInstallation.await() }
            } finally {
                legacyInstallation.cancel()
            }
        }
        if (resolvePendingTeslaBrand) {
            val startupSessionId = accountRuntime.sessionUserId()
            // Lookup order: legacy snapshot, then the profile cache for the current session, then
            // the legacy guest store. The first non-null result wins.
            val cachedAuthorization = cachedAuthorizedSnapshot
                ?: profileDirectory.cachedBrandUpgradeAuthorization(startupSessionId)
                ?: if (startupSessionId == null && profileDirectory.usesLegacyGuest()) {
                    // Only a session without a user id may fall back to the legacy guest store.
                    HomeVehicleEntryStartupStore(
                        context = application,
                        environmentName = ApiServerSelection.environmentName(application),
                    ).cachedBrandUpgradeAuthorization()
                } else {
                    null
                }
            if (cachedAuthorization != null) {
                brandRepository.resolveTeslaUpgrade(cachedAuthorization)
            }
        }
        val dependencies = MainAppGraph.get(application)
        val viewModel = getViewModel()
        // Checked again because the cached step may already have resolved the upgrade. Offline
        // starts skip the live wait entirely.
        if (resolvePendingTeslaBrand && brandRepository.hasPendingTeslaUpgrade() && !offline) {
            // Bounded wait for the live account state.
            val liveState = withTimeoutOrNull(2_000L) { dependencies.accountRepository.state.first() }
            val liveAuthorization = liveState?.teslaBrandUpgradeAuthorization()
            val sessionId = accountRuntime.sessionUserId()
            // A live authorization is applied only when the active profile slot can accept it for
            // this session.
            if (liveAuthorization != null &&
                profileDirectory.canResolveBrandUpgradeFromActiveSlot(
                    sessionId,
                    dependencies.teslaProfileSlot,
                    liveAuthorization,
                )
            ) {
                brandRepository.resolveTeslaUpgrade(liveAuthorization)
            }
        }
        // Set before the runtimes below are initialized and bound.
        betaAccessAllowed = true
        // No update check during visual capture.
        if (visualCapturePage == null) AppUpdateRuntime.get(applicationContext).checkOnce()
        BuglyCrashRuntime.initialize(application)
        UmengSdkRuntime.start(application)
        boundGraph = dependencies
        PhoneAccountRuntime.attachTeslaProfile(
            application,
            dependencies.teslaProfileSlot,
            dependencies.accountRepository.state,
        )
        dependencies.browserLauncher.attach(this)
        UmengPushRuntime.bindTeslaProfile(application, dependencies)
        // Set before the wear companion is attached.
        mainAppAttached = true
        attachWearPhoneCompanion()
        // Home cards resume here only if the activity is already resumed.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            viewModel.resumeHomeCards()
        }
        // Each handoff is read and cleared before use, so it applies to at most one call even when
        // the chosen branch ignores it.
        val reloadDestination = profileReloadDestination
        profileReloadDestination = null
        val ownerDestination = ownerVehicleManagementAfterReload
        ownerVehicleManagementAfterReload = null
        val previewSource = dashboardPreviewFavoriteAfterReload
        dashboardPreviewFavoriteAfterReload = null
        when (reloadDestination) {
            // A pending reload destination takes the place of deep-link routing for this call.
            null -> if (!skipInitialDeepLink && visualCapturePage == null) routeDeepLink(intent)
            ProfileReloadDestination.HOME -> Unit
            ProfileReloadDestination.PROFILES,
            ProfileReloadDestination.AUTHORIZATION,
            -> {
                getViewModel().selectDestination(AppDestination.PROFILE)
                getViewModel().navigate(AppRoute.TeslaProfiles)
                // Vehicle management is pushed on top of the profiles route, so going back lands
                // on profiles.
                if (reloadDestination == ProfileReloadDestination.AUTHORIZATION) {
                    getViewModel().navigate(AppRoute.VehicleManagement)
                }
            }
            ProfileReloadDestination.GENERAL_SETTINGS -> {
                getViewModel().selectDestination(AppDestination.PROFILE)
                getViewModel().navigate(AppRoute.GeneralSettings)
            }
            ProfileReloadDestination.OWNER_CENTER -> {
                getViewModel().selectDestination(AppDestination.PROFILE)
                // Open vehicle management only if the reload kept this owner's account active.
                if (ownerDestination != null &&
                    brandRepository.selection.value?.isTesla == true &&
                    ownerDestination.matches(
                        accountRuntime.repository.state.value,
                        dependencies.environmentName,
                    ) &&
                    profileDirectory.isActiveSlot(ownerDestination.userId, dependencies.teslaProfileSlot)
                ) {
                    getViewModel().navigate(AppRoute.VehicleManagement)
                }
            }
            ProfileReloadDestination.DASHBOARD_PREVIEW -> {
                // With a Tesla selection, the favorite is restored only while its verified owner is active.
                if (previewSource != null) {
                    val targetOwner = previewSource.verifiedSession?.owner
                    // The favorite is restored when it has no verified owner, when the selection
                    // is not Tesla, or when that owner's slot is still active.
                    val verifiedTargetRemainsActive = targetOwner == null ||
                        brandRepository.selection.value?.isTesla != true ||
                        profileDirectory.isActiveSlot(targetOwner, dependencies.teslaProfileSlot)
                    if (verifiedTargetRemainsActive) {
                        viewModel.restoreDashboardPreviewFavorite(previewSource)
                    }
                }
            }
        }

        val sessionFlow = brandRepository.selection
        // Prevents stacked collectors when showMainApp runs again, for example after a profile
        // reload.
        phoneSessionObserver?.cancel()
        phoneSessionObserver = lifecycleScope.launch {
            // Collection restarts on each return to STARTED and is cancelled when the activity
            // drops below it.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                showMainAppPhoneSession(sessionFlow, accountRuntime, profileDirectory, dependencies, this@MainActivity, viewModel)
            }
        }
        prefetchPageBackgrounds()
        // Content is set last, after every runtime is bound and navigation is queued.
        setContent { MainAppContent(this@MainActivity, sessionFlow, accountRuntime, profileDirectory, dependencies) }
    }
}
