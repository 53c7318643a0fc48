package com.telnovel.tesla

import android.content.Intent
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.runtime.State
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import com.telnovel.tesla.app.AndroidLegalConsentStore
import com.telnovel.tesla.app.AppRoute
import com.telnovel.tesla.app.AppRouteParser
import com.telnovel.tesla.app.AppUiState
import com.telnovel.tesla.app.HomeChargingNotificationAction
import com.telnovel.tesla.app.HomeChargingRequest
import com.telnovel.tesla.app.HomeDashboardEntryCheckpoint
import com.telnovel.tesla.app.MainAppDependencies
import com.telnovel.tesla.app.UmengPushRuntime
import com.telnovel.tesla.app.VehicleBrandRuntime
import com.telnovel.tesla.app.VehicleBrandSelection
import com.telnovel.tesla.app.WearPhoneCompanion
import com.telnovel.tesla.app.vehicleBrandAllowsExternalRoute
import com.telnovel.tesla.data.PhoneAccountSnapshot
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.FleetGearObservation
import com.telnovel.tesla.network.WearVehicleProtocol
import java.net.URI

class MainActivity : ComponentActivity() {
    private var wearPhoneCompanion: WearPhoneCompanion? = null

    private fun attachWearPhoneCompanion() {
        val graph = boundGraph ?: return
        // At most one companion exists at a time. The same gate is checked again through
        // runtimeAvailable, because these conditions can change after the companion is built.
        if (wearPhoneCompanion != null || !ShowMainAppWearRuntimeAvailable(this, graph)) return
        // If construction throws, the field stays null, so a later attach call tries again instead
        // of keeping a broken companion.
        wearPhoneCompanion = runCatching {
            WearPhoneCompanion(
                activity = this,
                dependencies = graph,
                runtimeAvailable = { ShowMainAppWearRuntimeAvailable(this, graph) },
                vehicleChanges = viewModel.wearVehicleChanges,
                navigateToWearVehicleAuthorization = {
                    if (!ShowMainAppWearRuntimeAvailable(this, graph)) return@WearPhoneCompanion false
                    val selection = VehicleBrandRuntime.repository(application).selection.value
                    if (selection?.isTesla != true) return@WearPhoneCompanion false
                    val currentRoute = viewModel.uiState.value.routeStack.lastOrNull()
                    if (
                        currentRoute is AppRoute.VehicleAuthorization ||
                        currentRoute is AppRoute.PhoneLogin ||
                        currentRoute == AppRoute.VehicleManagement ||
                        currentRoute is AppRoute.VehiclePicker
                    ) {
                        // Returning false leaves the stack unchanged when an authorization, login,
                        // vehicle management or picker page is already on top, so Wear never
                        // stacks a second authorization page.
                        return@WearPhoneCompanion false
                    }
                    viewModel.navigate(
                        AppRoute.VehicleAuthorization(
                            scopes = WearVehicleProtocol.requiredScopes,
                            intentLabel = "wear_os"
                        )
                    )
                    true
                }
            )
        }.getOrNull()
    }

    /**
     * The identity check on boundGraph makes a companion built for an earlier graph report itself
     * unavailable once a different graph is bound, even if every other condition holds.
     */
    private fun ShowMainAppWearRuntimeAvailable(
        activity: MainActivity,
        dependencies: MainAppDependencies
    ): Boolean =
        activity.mainAppAttached &&
            activity.betaAccessAllowed &&
            activity.boundGraph === dependencies &&
            !activity.switchingTeslaProfile &&
            activity.visualCapturePage == null &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            activity.legalConsentStore.hasAcceptedCurrentPolicy()

    /**
     * The field is cleared after close so the next attach call can create a fresh companion.
     */
    private fun closeWearPhoneCompanion() {
        wearPhoneCompanion?.close()
        wearPhoneCompanion = null
    }

    private fun logVisualCapture(intent: Intent?, state: String) {
        // Only letters, digits and '-' are kept, up to 64 characters, and a missing extra becomes
        // empty. For example, "ab c/12" is logged as "abc12".
        val request = intent?.getStringExtra("visual_capture_request_id").orEmpty()
            .filter { it.isLetterOrDigit() || it == '-' }
            .take(64)
        val page = intent?.getStringExtra("visual_capture_page").orEmpty()
            .filter { it.isLetterOrDigit() || it == '-' }
            .take(64)
        Log.i("DebugVisualCapture", "request=$request page=$page status=$state")
    }

    private fun routeDeepLink(intent: Intent?) {
        // A push intent never falls through to deep-link parsing, even if no notification can be
        // read from it. The payload is removed so that handling the same intent again does not
        // record a second click.
        if (intent?.hasExtra("com.telnovel.tesla.push.payload") == true) {
            UmengPushRuntime.notificationFromIntent(intent)?.let { notification ->
                UmengPushRuntime.recordClick(application, notification)
                dispatchIntentRoute(notification.route)
            }
            intent.removeExtra("com.telnovel.tesla.push.payload")
            return
        }
        val raw = intent?.dataString ?: return
        // The Apple account return link is consumed here without navigating.
        if (raw == "maodou://apple-account/return") return
        // OAuth callbacks are matched before the generic parser so the raw callback string reaches
        // the view model unchanged.
        if (isTeslaOAuthCallback(raw)) {
            viewModel.handleTeslaOAuthCallback(raw)
            return
        }
        val parsedRoute = AppRouteParser.parse(raw)
        // 今日行程小组件固定用 maodou://today/trips 进入完整行程列表。
        if (
            parsedRoute == AppRoute.Trips &&
            raw == "maodou://today/trips" &&
            vehicleBrandAllowsExternalRoute(
                route = parsedRoute,
                brand = VehicleBrandRuntime.repository(applicationContext).selection.value?.brand
            )
        ) {
            viewModel.navigateFromTodayTripWidget()
            return
        }
        val route = parsedRoute
        if (route is AppRoute.ChargingStatus) {
            // 充电实况 Intent 数据立即消费，配置变更不会重复新开页面。
            intent.data = null
        }
        dispatchIntentRoute(route)
    }

    private fun dispatchIntentRoute(route: AppRoute?) {
        if (route is AppRoute.ChargingStatus) {
            // Only the first ChargingStatus route opens a page, and nothing here resets the flag.
            // This applies to both push and deep-link routes.
            if (chargingStatusIntentHandled) return
            chargingStatusIntentHandled = true
        }
        navigateParsedRoute(route)
    }

    private fun navigateParsedRoute(route: AppRoute?) {
        val brand = VehicleBrandRuntime.repository(applicationContext).selection.value?.brand
        // A null route, or a route the selected brand does not allow, is dropped without feedback.
        if (vehicleBrandAllowsExternalRoute(route = route, brand = brand)) {
            when (route) {
                AppRoute.Trips,
                is AppRoute.TripsRequest,
                is AppRoute.TripDetail,
                AppRoute.ChargingHistory,
                is AppRoute.ChargingHistoryRequest,
                is AppRoute.ChargingSessionDetail -> viewModel.navigateToDataRoute(route)

                is AppRoute.ChargingStatus -> viewModel.navigateToHomeRoute(route)
                is AppRoute.TeslaOAuthCallback -> viewModel.handleTeslaOAuthCallback(route.callbackUri)
                else -> if (route != null) viewModel.navigate(route)
            }
        }
    }

    private fun isTeslaOAuthCallback(rawUri: String): Boolean {
        val uri = runCatching { URI(rawUri) }.getOrNull() ?: return false
        return uri.scheme.equals("maodou", true) &&
            uri.host.equals("tesla", true) &&
            uri.path == "/oauth"
    }

    private fun enforceWhiteStatusBarIcons() {
        // Setting this to false asks for light status bar icons, meant for a dark background.
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = false
    }

    private fun showMainAppAlwaysAllowed(): Boolean = true

    private fun showMainAppRejectChargingNotificationAction(
        action: HomeChargingNotificationAction
    ): Boolean = false

    private fun showMainAppRejectHomeChargingRequest(request: HomeChargingRequest): Boolean = false

    private fun showMainAppDashboardRunAllowed(run: AppRoute.DashboardRun): Boolean = true

    private fun showMainAppDashboardRunRejected(
        run: AppRoute.DashboardRun,
        snapshot: AccountSnapshot,
        observation: FleetGearObservation
    ): Boolean = false

    private fun showMainAppDashboardRunSnapshotRejected(
        run: AppRoute.DashboardRun,
        snapshot: AccountSnapshot,
        observation: FleetGearObservation
    ): Boolean = false

    private fun showMainAppNoDashboardRunResult(run: AppRoute.DashboardRun): Boolean? = null

    private fun showMainAppDashboardEntryRejected(
        run: AppRoute.DashboardRun,
        checkpoint: HomeDashboardEntryCheckpoint
    ): Boolean = false

    private fun showMainAppUiStateValue(state: State<AppUiState>): AppUiState = state.value

    private fun showMainAppVehicleBrandSelectionValue(
        state: State<VehicleBrandSelection?>
    ): VehicleBrandSelection? = state.value

    private fun showMainAppPhoneAccountSnapshotValue(
        state: State<PhoneAccountSnapshot>
    ): PhoneAccountSnapshot = state.value

    private fun showMainAppLongValue(state: State<Long>): Long = state.value

    private fun handleDebugVisualCaptureIntent(intent: Intent?): Boolean = false

    private var chargingStatusIntentHandled: Boolean = false

    /**
     * While this is null, attachWearPhoneCompanion does nothing.
     */
    private var boundGraph: MainAppDependencies? = null

    private lateinit var legalConsentStore: AndroidLegalConsentStore

    private var betaAccessAllowed: Boolean = false

    private var switchingTeslaProfile: Boolean = false

    private var mainAppAttached: Boolean = false

    private enum class ProfileReloadDestination {
        HOME,
        OWNER_CENTER,
        PROFILES,
        AUTHORIZATION,
        GENERAL_SETTINGS,
        DASHBOARD_PREVIEW
    }
}
