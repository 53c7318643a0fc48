package com.telnovel.tesla

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.telnovel.tesla.app.AndroidLegalConsentStore
import com.telnovel.tesla.app.ApiServerSelection
import com.telnovel.tesla.app.AppDestination
import com.telnovel.tesla.app.AppRoute
import com.telnovel.tesla.app.AppUpdateRuntime
import com.telnovel.tesla.app.BaiduNavigationActivityHost
import com.telnovel.tesla.app.DashboardPreviewFavoriteHandoff
import com.telnovel.tesla.app.MainAppDependencies
import com.telnovel.tesla.app.MainAppGraph
import com.telnovel.tesla.app.OwnerVehicleManagementLogin
import com.telnovel.tesla.app.PageBackgroundRuntime
import com.telnovel.tesla.app.PhoneAccountRuntime
import com.telnovel.tesla.app.TeslaAuthorizationProfiles
import com.telnovel.tesla.app.TodayTripWidgetStore
import com.telnovel.tesla.app.UmengPushRuntime
import com.telnovel.tesla.app.VehicleBrandRuntime
import com.telnovel.tesla.app.VehicleBrandSelection
import com.telnovel.tesla.app.WeChatMembershipRuntime
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private var boundGraph: MainAppDependencies? = null
    private var mainAppAttached = false
    internal var betaAccessAllowed = false
    private lateinit var legalConsentStore: AndroidLegalConsentStore
    private var chargingStatusIntentHandled = false
    private var phoneSessionObserver: Job? = null
    private var switchingTeslaProfile = false
    private var profileReloadDestination: ProfileReloadDestination? = null
    private var ownerVehicleManagementAfterReload: OwnerVehicleManagementLogin? = null
    private var dashboardPreviewFavoriteAfterReload: DashboardPreviewFavoriteHandoff? = null

    internal fun navigateBack(): Boolean {
        val viewModel = getViewModel()
        // Read before navigating, because popping the route changes the stack this checks.
        val leavingVehicleManagement =
            viewModel.uiState.value.routeStack.lastOrNull() == AppRoute.VehicleManagement
        val handled = viewModel.navigateBack()
        val graph = boundGraph
        if (handled && leavingVehicleManagement && graph != null) {
            val userId = PhoneAccountRuntime.current(application).sessionUserId()
            // A failed or missing draft lookup counts as nothing removed, so the profile stays
            // loaded.
            val removedDraft =
                userId != null &&
                    runCatching {
                        TeslaAuthorizationProfiles.directory(application)
                            .abandonDraft(userId, graph.teslaProfileSlot)
                    }.getOrDefault(false)
            // Reload only when a draft was really dropped; plain back navigation keeps the current
            // graph.
            if (removedDraft) {
                reloadTeslaProfile(graph, ProfileReloadDestination.PROFILES)
            }
        }
        return handled
    }

    internal suspend fun reloadForPhoneSessionChange(graph: MainAppDependencies) {
        val viewModel = getViewModel()
        val runtime = PhoneAccountRuntime.current(application)
        val currentSnapshot = runtime.repository.state.value
        val dashboardPreviewFavoriteAfterReload =
            viewModel.dashboardPreviewFavoriteHandoffOnProfileChange(currentSnapshot)
        // Ignore calls for a graph that has already been replaced, or while a reload is running.
        if (boundGraph != graph || switchingTeslaProfile) return
        val brand =
            VehicleBrandRuntime.repository(application).selection.value
                ?.takeIf(VehicleBrandSelection::isTesla) ?: return
        val sessionUserId = runtime.sessionUserId()
        val isActiveProfile =
            TeslaAuthorizationProfiles.directory(application)
                .isActiveSlot(sessionUserId, graph.teslaProfileSlot)
        // The graph already serves this session user's slot, so no reload is needed.
        if (isActiveProfile) return

        val uiState = viewModel.uiState.value
        val singleRoute = uiState.routeStack.singleOrNull()
        // The pending owner login is carried over only if this view model's phone login is the
        // sole route, the profile tab is selected, the screen is resumed, and the token still
        // matches the current session and server environment.
        val pendingOwnerVehicleManagement = (singleRoute as? AppRoute.PhoneLogin)
            ?.verifiedOwnerVehicleManagement
            ?.takeIf { pending ->
                uiState.selectedDestination == AppDestination.PROFILE &&
                    viewModel.ownsPhoneLogin(singleRoute) &&
                    lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                    pending.matches(
                        runtime.repository.state.value,
                        ApiServerSelection.environmentName(application),
                    )
            }
        // The first matching case wins, so a dashboard preview handoff takes priority over the
        // settings and profile screens.
        val destination = when {
            dashboardPreviewFavoriteAfterReload != null -> ProfileReloadDestination.DASHBOARD_PREVIEW
            uiState.routeStack.lastOrNull() == AppRoute.GeneralSettings ->
                ProfileReloadDestination.GENERAL_SETTINGS
            AppRoute.TeslaProfiles in uiState.routeStack &&
                runtime.sessionUserId() != null -> ProfileReloadDestination.PROFILES
            uiState.selectedDestination == AppDestination.PROFILE ->
                ProfileReloadDestination.OWNER_CENTER
            else -> ProfileReloadDestination.HOME
        }
        reloadTeslaProfile(
            graph,
            destination,
            pendingOwnerVehicleManagement,
            dashboardPreviewFavoriteAfterReload,
        )
    }

    private fun reloadTeslaProfile(
        graph: MainAppDependencies,
        destination: ProfileReloadDestination,
        pendingOwnerVehicleManagement: OwnerVehicleManagementLogin? = null,
        pendingDashboardPreviewFavoriteHandoff: DashboardPreviewFavoriteHandoff? = null,
    ) {
        // Guards against re-entry. The flag is never cleared here because recreate() builds a new
        // instance where it starts false.
        if (switchingTeslaProfile || boundGraph != graph) return
        switchingTeslaProfile = true
        // Clear the widget scope before the profile graph is retired.
        TodayTripWidgetStore.selectScope(application, null)
        // Cancel pending phone logins before the profile graph is retired.
        PhoneAccountRuntime.cancelPendingLogins(true)
        // Stored before recreate() so that onSaveInstanceState and the non-config instance can
        // pass them to the new instance.
        profileReloadDestination = destination
        ownerVehicleManagementAfterReload = pendingOwnerVehicleManagement
        dashboardPreviewFavoriteAfterReload = pendingDashboardPreviewFavoriteHandoff
        phoneSessionObserver?.cancel()
        graph.browserLauncher.detach(this)
        boundGraph = null
        mainAppAttached = false
        betaAccessAllowed = false
        // Drops the old view model so the recreated activity builds one against the new graph.
        viewModelStore.clear()
        UmengPushRuntime.retireTeslaProfile(application, graph)
        WeChatMembershipRuntime.retire(graph)
        MainAppGraph.retireTeslaProfile(graph)
        // Replace the intent so the recreated activity does not handle the previous deep link
        // again.
        intent = Intent(Intent.ACTION_MAIN).setClass(this, MainActivity::class.java)
        recreate()
    }

    private enum class ProfileReloadDestination {
        HOME,
        OWNER_CENTER,
        PROFILES,
        AUTHORIZATION,
        GENERAL_SETTINGS,
        DASHBOARD_PREVIEW,
    }

    override fun onRetainCustomNonConfigurationInstance(): Any? {
        // The handoff object is passed in memory across recreation rather than written to the
        // bundle.
        return dashboardPreviewFavoriteAfterReload
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null name is stored when no reload is pending.
        outState.putString(PROFILE_RELOAD_DESTINATION_KEY, profileReloadDestination?.name)
        ownerVehicleManagementAfterReload?.let { token ->
            outState.putStringArray(
                OWNER_VEHICLE_MANAGEMENT_KEY,
                arrayOf(
                    token.userId,
                    token.sessionGeneration.toString(),
                    token.environment,
                ),
            )
        }
        outState.putBoolean(CHARGING_STATUS_INTENT_KEY, chargingStatusIntentHandled)
    }

    private fun prefetchPageBackgrounds() {
        // A missing or blank preference falls back to "asset-01".
        val selected =
            applicationContext.getSharedPreferences(ANDROID_PREFERENCES, MODE_PRIVATE)
                .getString(PAGE_BACKGROUND_OPTION, "asset-01")
                .orEmpty()
                .ifBlank { "asset-01" }
        lifecycleScope.launch {
            PageBackgroundRuntime.repository(applicationContext).refresh(selected)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Reset so the charging status in this new intent can be handled.
        chargingStatusIntentHandled = false
        val debugVisualCaptureHandled = handleDebugVisualCaptureIntent(intent)
        // onNewIntent can arrive before the consent store is initialized; deep links wait for
        // consent and beta access.
        if (!::legalConsentStore.isInitialized ||
            !legalConsentStore.hasAcceptedCurrentPolicy() ||
            !betaAccessAllowed
        ) {
            if (getVisualCapturePage() != null) {
                logVisualCapture(intent, "legal-consent-required")
            }
            return
        }
        if (!debugVisualCaptureHandled && getVisualCapturePage() == null) {
            routeDeepLink(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        BaiduNavigationActivityHost.attach(this)
        enforceWhiteStatusBarIcons()
        // Foreground work runs only once the main app is attached and beta access is granted.
        if (mainAppAttached && betaAccessAllowed) {
            AppUpdateRuntime.get(applicationContext).onResume(this)
            UmengPushRuntime.onForeground(this)
            getViewModel().refreshVehicleBleAvailability()
            getViewModel().refreshAppConfig(true)
            getViewModel().resumeHomeCards()
        }
    }

    override fun onPause() {
        BaiduNavigationActivityHost.pause(this)
        if (mainAppAttached) getViewModel().pauseHomeCards()
        super.onPause()
    }

    override fun onDestroy() {
        BaiduNavigationActivityHost.detach(this)
        boundGraph?.browserLauncher?.detach(this)
        super.onDestroy()
    }

    private companion object {
        const val CHARGING_STATUS_INTENT_KEY = "charging_status_intent_handled"
        const val PROFILE_RELOAD_DESTINATION_KEY = "profile_reload_destination"
        const val OWNER_VEHICLE_MANAGEMENT_KEY = "owner_vehicle_management_after_reload"
        const val ANDROID_PREFERENCES = "maodou_android_settings"
        const val PAGE_BACKGROUND_OPTION = "page_background_option"
    }
}
