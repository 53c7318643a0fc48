/*
 * Hosts the phone UI and takes each launch through fixed gates: legal consent, then beta access,
 * then the main app graph, replacing the Compose content with setContent at each step. onCreate
 * restores any pending profile-reload destination from the Bundle or the retained instance,
 * decides whether launch branding shows, and then either shows the consent gate or starts beta
 * access. Effects in showBetaGate call showMainAppIfAllowed when access or branding state changes.
 * showMainApp binds the graph, routes the reload destination or the deep link, and starts the
 * lifecycle-bound jobs. The fields boundGraph, mainAppAttached, betaAccessAllowed and
 * switchingTeslaProfile are shared state that login completion, profile switching, the watch
 * companion and resume handling check before they act. A profile change goes through
 * reloadTeslaProfile, which retires the graph, stores where to return and recreates the activity,
 * so the next pass through onCreate and showMainApp resumes there.
 */
package com.telnovel.tesla

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.LocaleList
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.telnovel.tesla.app.AndroidAppLogStore
import com.telnovel.tesla.app.AndroidBetaLaunchGate
import com.telnovel.tesla.app.AndroidBetaRuntime
import com.telnovel.tesla.app.AndroidLegalConsentStore
import com.telnovel.tesla.app.ApiServerSelection
import com.telnovel.tesla.app.AppDestination
import com.telnovel.tesla.app.AppRoute
import com.telnovel.tesla.app.AppRouteParser
import com.telnovel.tesla.app.AppUiState
import com.telnovel.tesla.app.AppUpdateRuntime
import com.telnovel.tesla.app.BaiduNavigationActivityHost
import com.telnovel.tesla.app.BuglyCrashRuntime
import com.telnovel.tesla.app.DashboardPreviewFavoriteHandoff
import com.telnovel.tesla.app.DebugVisualCaptureActions
import com.telnovel.tesla.app.DebugVisualCapturePage
import com.telnovel.tesla.app.HomeChargingNotificationAction
import com.telnovel.tesla.app.HomeChargingRequest
import com.telnovel.tesla.app.HomeDashboardEntryCheckpoint
import com.telnovel.tesla.app.HomeVehicleEntryStartupStore
import com.telnovel.tesla.app.LegalConsentLaunchGate
import com.telnovel.tesla.app.MainAppDependencies
import com.telnovel.tesla.app.MainAppGraph
import com.telnovel.tesla.app.MainViewModel
import com.telnovel.tesla.app.MaodouApp
import com.telnovel.tesla.app.NewUserBenefitProcessSession
import com.telnovel.tesla.app.OwnerVehicleManagementLogin
import com.telnovel.tesla.app.PageBackgroundRuntime
import com.telnovel.tesla.app.PhoneAccountRuntime
import com.telnovel.tesla.app.PhoneLoginRoute
import com.telnovel.tesla.app.TeslaAuthorizationProfileDirectory
import com.telnovel.tesla.app.TeslaAuthorizationProfiles
import com.telnovel.tesla.app.TeslaProfileRecovery
import com.telnovel.tesla.app.TodayTripWidgetStore
import com.telnovel.tesla.app.UmengPushRuntime
import com.telnovel.tesla.app.UmengSdkRuntime
import com.telnovel.tesla.app.VehicleBrandRuntime
import com.telnovel.tesla.app.VehicleBrandSelection
import com.telnovel.tesla.app.WeChatMembershipRuntime
import com.telnovel.tesla.app.WearPhoneCompanion
import com.telnovel.tesla.app.authorizationTrialEnabled
import com.telnovel.tesla.app.authorizationTrialMinutes
import com.telnovel.tesla.app.blocksTeslaProfileRecovery
import com.telnovel.tesla.app.completePhoneLoginAfterProfileRecovery
import com.telnovel.tesla.app.hasRecordedVehicleBrandUpgradeConsent
import com.telnovel.tesla.app.localDashboardCatalogStateHolder
import com.telnovel.tesla.app.teslaBrandUpgradeAuthorization
import com.telnovel.tesla.app.vehicleBrandAllowsExternalRoute
import com.telnovel.tesla.data.AndroidBetaAccessState
import com.telnovel.tesla.data.NetworkAndroidBetaAccessRepository
import com.telnovel.tesla.data.PhoneAccountSnapshot
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.FleetGearObservation
import com.telnovel.tesla.network.WearVehicleProtocol
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.net.URI
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class MainActivity : ComponentActivity() {
    /**
     * The screen to reopen after reloadTeslaProfile recreates the activity. It is saved as its
     * enum name and matched back by name in onCreate.
     */
    private enum class ProfileReloadDestination {
        HOME,
        OWNER_CENTER,
        PROFILES,
        AUTHORIZATION,
        GENERAL_SETTINGS,
        DASHBOARD_PREVIEW,
    }

    /**
     * A non-null value means this instance came from a profile reload. Launch branding is then
     * skipped, and showMainApp reads the value once and clears it.
     */
    private var profileReloadDestination: ProfileReloadDestination? = null
    /**
     * Carried across recreate through onRetainCustomNonConfigurationInstance, not the Bundle. When
     * present, onCreate forces the DASHBOARD_PREVIEW destination.
     */
    private var dashboardPreviewFavoriteAfterReload: DashboardPreviewFavoriteHandoff? = null
    /**
     * Saved in the Bundle as three strings. showMainApp opens vehicle management for it only if it
     * still matches the live account and the active slot.
     */
    private var ownerVehicleManagementAfterReload: com.telnovel.tesla.app.OwnerVehicleManagementLogin? = null
    /**
     * Stays null when AndroidBetaRuntime.create throws. The gate then shows the service as
     * unavailable, and Retry recreates the activity.
     */
    private var betaRepository: NetworkAndroidBetaAccessRepository? = null
    /**
     * True when consent existed before this launch, either for the current policy or as a recorded
     * brand-upgrade consent. Only then does showMainApp try the legacy-installation lookup.
     */
    private var hadPriorConsent = false
    /**
     * The graph currently wired into the UI. Async work captures it and compares by identity, so
     * once a reload sets it to null, stale callbacks stop acting.
     */
    private var boundGraph: com.telnovel.tesla.app.MainAppDependencies? = null
    /**
     * Set by reloadTeslaProfile and never reset in this class. The recreated instance starts with
     * false.
     */
    private var switchingTeslaProfile = false
    /**
     * True from the end of graph binding in showMainApp until reloadTeslaProfile. onResume,
     * onPause and the watch companion wait for it.
     */
    private var mainAppAttached = false
    /**
     * Compose state, so the effect in showBetaGate runs again once the splash view is removed.
     */
    private var startingWindowRemoved by mutableStateOf(false)
    /**
     * Read when showBetaGate composes. It is false for reloads, OAuth callback launches and the
     * step right after consent.
     */
    private var showLaunchBranding = true
    private lateinit var legalConsentStore: AndroidLegalConsentStore
    /**
     * Makes sure a charging-status route from one intent opens at most once. It survives
     * configuration changes via the Bundle, and onNewIntent resets it.
     */
    private var chargingStatusIntentHandled = false
    /**
     * At most one companion at a time. It is created on resume once the main app is attached, and
     * closed on pause, destroy or loss of access.
     */
    private var wearPhoneCompanion: WearPhoneCompanion? = null
    private var visualCapturePage: DebugVisualCapturePage? by mutableStateOf(null)
    private var visualCaptureRequestSequence: Long by mutableStateOf(0L)
    var visualCaptureRequestId: String by mutableStateOf("")
        private set
    /**
     * The launchMainAppJobs collector for the current graph. It is replaced in showMainApp and
     * cancelled by reloadTeslaProfile.
     */
    private var phoneSessionObserver: Job? = null
    /**
     * Set true in showMainApp. refreshBetaAccess sets it false when access is revoked, and
     * reloadTeslaProfile sets it false on reload. Intent routing, resume refreshes and the watch
     * companion all require it.
     */
    internal var betaAccessAllowed: Boolean = false
    /**
     * Compose state read by the beta gate effect, so the main app is tried again once branding has
     * been shown.
     */
    var launchBrandingPresented by mutableStateOf(false)

    internal val profileRecovery by lazy {
        TeslaProfileRecovery(application)
    }
    /**
     * Lives in this activity's viewModelStore. reloadTeslaProfile clears that store before
     * recreate, so the next instance builds a new MainViewModel.
     */
    internal val viewModel: MainViewModel by viewModels {
        MainViewModel.Factory
    }

    /**
     * Applies the saved language tag before any resources load. A missing or blank tag leaves the
     * base context unchanged.
     */
    override fun attachBaseContext(newBase: Context) {
        val localePreferences = newBase.getSharedPreferences("maodou_android_settings", Context.MODE_PRIVATE)
        val tag = localePreferences.getString("language_tag", null)
        super.attachBaseContext(newBase.localized(tag))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // When the splash exits, its view is removed and the Compose flag flips, which starts
        // presentLaunchBranding in showBetaGate.
        val splashScreen = installSplashScreen()
        splashScreen.setOnExitAnimationListener { splashScreenView ->
            splashScreenView.remove()
            startingWindowRemoved = true
        }
        // installSplashScreen has to run before super.onCreate, which is why it comes first.
        super.onCreate(savedInstanceState)
        // Only a saved true counts. A fresh launch starts false.
        chargingStatusIntentHandled = savedInstanceState?.getBoolean("charging_status_intent_handled") == true
        // The companion follows the resume and pause cycle. attachWearPhoneCompanion still returns
        // early until a graph is bound.
        lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> attachWearPhoneCompanion()
                    Lifecycle.Event.ON_PAUSE,
                    Lifecycle.Event.ON_DESTROY,
                    -> closeWearPhoneCompanion()

                    else -> Unit
                }
            },
        )
        // An unknown saved name becomes null, so the launch behaves like a normal start.
        profileReloadDestination = savedInstanceState
            ?.getString("profile_reload_destination")
            ?.let { saved -> ProfileReloadDestination.entries.firstOrNull { it.name == saved } }
        // A retained handoff overrides whatever destination the Bundle held.
        dashboardPreviewFavoriteAfterReload =
            lastCustomNonConfigurationInstance as? DashboardPreviewFavoriteHandoff
        if (dashboardPreviewFavoriteAfterReload != null) {
            profileReloadDestination = ProfileReloadDestination.DASHBOARD_PREVIEW
        }
        // Rebuilt only from exactly three strings whose middle one parses as a Long. For example,
        // ["u1","7","prod"] gives user u1, generation 7 and environment prod, while
        // ["u1","x","prod"] gives null.
        ownerVehicleManagementAfterReload =
            savedInstanceState?.getStringArray("owner_vehicle_management_after_reload")
                ?.takeIf { it.size == 3 }
                ?.let { value ->
                    value[1].toLongOrNull()?.let { numericPart ->
                        OwnerVehicleManagementLogin(
                            value[0],
                            numericPart,
                            value[2],
                        )
                    }
                }
        // Reload launches skip the branding animation and do not count as an app opening.
        if (profileReloadDestination != null) {
            showLaunchBranding = false
            launchBrandingPresented = true
        } else {
            NewUserBenefitProcessSession.recordAppOpening(applicationContext)
        }
        // The dark status bar style uses a transparent scrim. Light icons are forced here and
        // again in onResume.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        enforceWhiteStatusBarIcons()
        legalConsentStore = AndroidLegalConsentStore(applicationContext)
        // The fallback record check runs inside runCatching, so if it throws, there is treated as
        // no prior consent.
        hadPriorConsent = legalConsentStore.hasAcceptedCurrentPolicy() || runCatching {
            hasRecordedVehicleBrandUpgradeConsent(
                applicationContext
                    .getSharedPreferences("maodou_android_settings", Context.MODE_PRIVATE)
                    .getString("legal_policy_consent_record", null)
            )
        }.getOrDefault(false)
        // The brand repository learns at launch whether consent predates this start.
        VehicleBrandRuntime.repository(applicationContext).initializeLaunch(hadPriorConsent)
        val visualCaptureRequest = handleDebugVisualCaptureIntent(intent)
        // A launch that carries the OAuth callback URI skips launch branding.
        intent?.dataString?.let { rawUri ->
            if (isTeslaOAuthCallback(rawUri)) {
                showLaunchBranding = false
                launchBrandingPresented = true
            }
        }

        // Logging and beta access start only after current-policy consent. Otherwise the consent
        // gate keeps the screen until acceptLegalConsent succeeds.
        if (legalConsentStore.hasAcceptedCurrentPolicy()) {
            AndroidAppLogStore.initialize(applicationContext)
            startBetaAccess(visualCaptureRequest)
        } else {
            visualCapturePage?.let { logVisualCapture(intent, "legal-consent-required") }
            showLegalConsentGate(visualCaptureRequest)
        }
    }

    /**
     * Replaces all content with the consent gate. Accepting continues the launch in place, and
     * exiting closes the task's activities.
     */
    private fun showLegalConsentGate(skipInitialDeepLink: Boolean) {
        setContent {
            MaodouTheme {
                LegalConsentLaunchGate(
                    onRecordAcceptance = { acceptLegalConsent(skipInitialDeepLink) },
                    onExitApplication = ::finishAffinity,
                )
            }
        }
    }

    /**
     * If recording fails, it returns false and the gate stays up. On success it runs the same
     * start-up as an already-consented launch, but without branding.
     */
    private fun acceptLegalConsent(skipInitialDeepLink: Boolean): Boolean {
        if (!legalConsentStore.recordAcceptance()) {
            return false
        }
        showLaunchBranding = false
        launchBrandingPresented = true
        AndroidAppLogStore.initialize(applicationContext)
        startBetaAccess(skipInitialDeepLink = skipInitialDeepLink)
        return true
    }


    /**
     * The gate is shown before the null check, so a failed repository still renders in its
     * unavailable state. The refresh loop runs only for a real repository and restarts each time
     * the activity reaches STARTED, being cancelled on stop.
     */
    private fun startBetaAccess(skipInitialDeepLink: Boolean) {
        val repository = runCatching { AndroidBetaRuntime.create(applicationContext) }.getOrNull()
        betaRepository = repository
        showBetaGate(skipInitialDeepLink)
        repository ?: return
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                refreshBetaAccess(repository, this@MainActivity)
            }
        }
    }

    /**
     * Also called by refreshBetaAccess on revocation. It replaces whatever content is showing,
     * including the main app.
     */
    fun showBetaGate(skipInitialDeepLink: Boolean) {
        setContent {
            MaodouTheme {
                val repository = betaRepository
                // Without a repository the gate shows the service as unavailable
                val state = repository?.state?.collectAsStateWithLifecycle()?.value
                    ?: AndroidBetaAccessState(allowed = false, reason = "beta_service_unavailable")
                // Keyed on the splash flag, so it runs once at composition and again when the
                // splash view is removed.
                LaunchedEffect(startingWindowRemoved) { presentLaunchBranding() }
                // Keyed on the allowed flag and the branding flag, so the main app is tried again
                // whenever either changes.
                LaunchedEffect(state.allowed, launchBrandingPresented) { showMainAppIfAllowed(state, skipInitialDeepLink) }
                AndroidBetaLaunchGate(
                    state = state,
                    onActivate = { code ->
                        lifecycleScope.launch { repository?.let { activateBetaCode(it, code) } }
                    },
                    onRetry = {
                        if (repository == null) {
                            // Recreating runs onCreate again, which retries
                            // AndroidBetaRuntime.create.
                            recreate()
                        } else {
                            lifecycleScope.launch { refreshBetaAccess(repository) }
                        }
                    },
                    onExit = ::finishAffinity,
                    showLaunchBranding = showLaunchBranding,
                )
            }
        }
    }


    /**
     * Runs once beta access allows the main app. It resolves any pending brand upgrade from cached
     * and then live authorization, marks access allowed, starts the SDKs, binds the graph, routes
     * the reload destination or deep link, and finally swaps in the main app content.
     */
    suspend fun showMainApp(skipInitialDeepLink: Boolean, offline: Boolean) {
        val brandRepository = VehicleBrandRuntime.repository(applicationContext)
        val profileDirectory = TeslaAuthorizationProfiles.directory(application)
        val accountRuntime = PhoneAccountRuntime.current(application)
        // Decided once, up front. A visual capture never resolves the brand upgrade.
        val resolvePendingTeslaBrand = visualCapturePage == null && brandRepository.hasPendingTeslaUpgrade()
        var cachedAuthorizedSnapshot: Boolean? = null
        if (visualCapturePage == null && hadPriorConsent) {
            // The lookup runs as a lifecycleScope child. A timeout leaves the result null, so the
            // profile directory is tried next.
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
            // Sources are tried in order: the legacy-installation result, the profile directory's
            // cache for the session user, then the legacy guest store.
            val cachedAuthorization = cachedAuthorizedSnapshot
                ?: profileDirectory.cachedBrandUpgradeAuthorization(startupSessionId)
                ?: if (startupSessionId == null && profileDirectory.usesLegacyGuest()) {
                    // Only a session without a user id may fall back to the legacy guest store.
                    HomeVehicleEntryStartupStore(
                        context = application,
                        environment = ApiServerSelection.environmentName(application),
                    ).cachedBrandUpgradeAuthorization()
                } else {
                    null
                }
            // When every source is empty, nothing resolves here. The live check below may still
            // resolve it.
            if (cachedAuthorization != null) {
                brandRepository.resolveTeslaUpgrade(cachedAuthorization)
            }
        }
        val dependencies = MainAppGraph.get(application)
        // Checked again after the cached attempt, so the live wait happens only while the upgrade
        // is still pending and the app is online.
        if (resolvePendingTeslaBrand && brandRepository.hasPendingTeslaUpgrade() && !offline) {
            // Bounded wait for the live account state.
            val liveState = withTimeoutOrNull(2_000L) { dependencies.accountRepository.state.first() }
            // A live authorization is applied only if the active profile slot can accept it for
            // the current session user.
            val liveAuthorization = liveState?.teslaBrandUpgradeAuthorization()
            val sessionId = accountRuntime.sessionUserId()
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
        // Set before the SDKs start and the graph binds, so the companion and onNewIntent see
        // access as allowed from here on.
        betaAccessAllowed = true
        // No update check during visual capture.
        if (visualCapturePage == null) AppUpdateRuntime.get(applicationContext).checkOnce()
        // MaodouApplication.onCreate makes the same two calls.
        BuglyCrashRuntime.initialize(application)
        UmengSdkRuntime.start(application)
        // From here, async callbacks holding this graph count as current until reloadTeslaProfile
        // clears it.
        boundGraph = dependencies
        PhoneAccountRuntime.attachTeslaProfile(
            application,
            dependencies.teslaProfileSlot,
            dependencies.accountRepository.state,
        )
        // Detached again in reloadTeslaProfile and in onDestroy.
        dependencies.browserLauncher.attach(this)
        UmengPushRuntime.bindTeslaProfile(application, dependencies)
        mainAppAttached = true
        // The companion attaches here as well, because the ON_RESUME attach may have run before
        // the graph was bound.
        attachWearPhoneCompanion()
        // Home cards resume here only if the activity is already resumed.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            viewModel.resumeHomeCards()
            UmengPushRuntime.onForeground(this)
        }
        // Each pending reload value is read once and cleared, so a later showMainApp call on this
        // instance falls back to deep-link routing.
        val reloadDestination = profileReloadDestination
        profileReloadDestination = null
        val ownerDestination = ownerVehicleManagementAfterReload
        ownerVehicleManagementAfterReload = null
        val previewSource = dashboardPreviewFavoriteAfterReload
        dashboardPreviewFavoriteAfterReload = null
        when (reloadDestination) {
            // Only a launch that is not a reload routes the intent's deep link, and only when
            // neither consent nor capture asked to skip it.
            null -> if (!skipInitialDeepLink && visualCapturePage == null) routeDeepLink(intent)
            ProfileReloadDestination.HOME -> Unit
            // AUTHORIZATION opens the profile list first and pushes vehicle management on top, so
            // back returns to the list.
            ProfileReloadDestination.PROFILES,
            ProfileReloadDestination.AUTHORIZATION,
            -> {
                viewModel.selectDestination(AppDestination.PROFILE)
                viewModel.navigate(AppRoute.TeslaProfiles)
                if (reloadDestination == ProfileReloadDestination.AUTHORIZATION) {
                    viewModel.navigate(AppRoute.VehicleManagement)
                }
            }
            ProfileReloadDestination.GENERAL_SETTINGS -> {
                viewModel.selectDestination(AppDestination.PROFILE)
                viewModel.navigate(AppRoute.GeneralSettings)
            }
            ProfileReloadDestination.OWNER_CENTER -> {
                viewModel.selectDestination(AppDestination.PROFILE)
                // Open vehicle management only if the reload kept this owner's account active.
                if (ownerDestination != null &&
                    brandRepository.selection.value?.isTesla == true &&
                    ownerDestination.matches(
                        accountRuntime.repository.state.value,
                        dependencies.environmentName,
                    ) &&
                    profileDirectory.isActiveSlot(ownerDestination.userId, dependencies.teslaProfileSlot)
                ) {
                    viewModel.navigate(AppRoute.VehicleManagement)
                }
            }
            ProfileReloadDestination.DASHBOARD_PREVIEW -> {
                // With a Tesla selection, the favorite is restored only while its verified owner is active.
                if (previewSource != null) {
                    val targetOwner = previewSource.verifiedSession?.owner
                    // For example, a favorite with no verified owner, or any non-Tesla selection,
                    // is always restored.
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
        // Any earlier observer is cancelled, so only one set of main-app jobs runs. The jobs
        // restart each time the activity reaches STARTED.
        phoneSessionObserver?.cancel()
        phoneSessionObserver = lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launchMainAppJobs(this@MainActivity, viewModel, dependencies, accountRuntime, profileDirectory, sessionFlow)
            }
        }
        prefetchPageBackgrounds()
        // This content replaces the beta gate. From now on, a later showBetaGate call is the only
        // thing that takes the main app away.
        setContent { ThemedMainApp(viewModel, sessionFlow, accountRuntime, profileDirectory, dependencies) }
    }


    @Composable
    private fun ThemedMainApp(
        viewModel: MainViewModel,
        selectionStream: StateFlow<VehicleBrandSelection?>,
        accountRuntime: PhoneAccountRuntime,
        authorizationProfileDirectory: TeslaAuthorizationProfileDirectory,
        mainAppDependencies: MainAppDependencies,
    ) {
        MaodouTheme {
            MainApp(
                viewModel = viewModel,
                selectionStream = selectionStream,
                accountRuntime = accountRuntime,
                authorizationProfileDirectory = authorizationProfileDirectory,
                mainAppDependencies = mainAppDependencies,
            )
        }
    }

    /**
     * Recomposes from the view model's UI state, the brand selection, the phone account and the
     * profile revision. The phone-login overlay is emitted first, and the main content follows
     * only when the slot check passes.
     */
    @Composable
    private fun MainApp(
        viewModel: MainViewModel,
        selectionStream: StateFlow<VehicleBrandSelection?>,
        accountRuntime: PhoneAccountRuntime,
        authorizationProfileDirectory: TeslaAuthorizationProfileDirectory,
        mainAppDependencies: MainAppDependencies,
    ) {
        val uiState by viewModel.uiState.collectAsStateWithLifecycle()
        visualCapturePage
        val capturePage: DebugVisualCapturePage? = null
        val selection by selectionStream.collectAsStateWithLifecycle()
        val accountSnapshot by
            accountRuntime.repository.state.collectAsStateWithLifecycle()
        val authorizationRevision by
            authorizationProfileDirectory.revision.collectAsStateWithLifecycle()
        // A missing or past expiry makes userId null. For example, a session that expired one
        // minute ago is checked as if no user were signed in.
        val userId =
            accountSnapshot.userId
                ?.takeIf { accountSnapshot.expiresAt?.isAfter(Instant.now()) == true }
        // A Tesla selection only shows the main content while this user's profile slot is active.
        val showAuthenticatedContent =
            remember(selection, userId, authorizationRevision) {
                selection?.isTesla != true ||
                    authorizationProfileDirectory.isActiveSlot(
                        phoneUserId = userId,
                        slot = mainAppDependencies.teslaProfileSlot,
                    )
            }

        val currentRoute = uiState.routeStack.lastOrNull()
        val phoneLoginRoute = currentRoute as? AppRoute.PhoneLogin
        // The overlay shows only when the top route is a PhoneLogin and is the same instance, by
        // identity, that the view model reports as the visible dashboard-favorite login.
        val activePhoneLoginRoute =
            phoneLoginRoute?.takeIf {
                viewModel.visibleDashboardPreviewFavoriteLogin() === it
            }

        if (activePhoneLoginRoute != null) {
            // Keying on the route means a new login route starts with fresh composable state.
            key(activePhoneLoginRoute) {
                PhoneLoginRoute(
                    route = activePhoneLoginRoute,
                    account = uiState.account,
                    usesOtherVehicleBrand = selection?.isTesla == false,
                    trialEnabled = uiState.appConfig.authorizationTrialEnabled(),
                    trialMinutes = uiState.appConfig.authorizationTrialMinutes(),
                    onDismiss = { success -> finishPhoneLogin(activePhoneLoginRoute, success) },
                    onAuthorizeTesla = RequestPhoneBindingAuthorization(viewModel),
                )
            }
        }
        // The login overlay emitted above stays in composition even when the main content is
        // withheld.
        if (!showAuthenticatedContent) return
        val contentState = uiState
        val captureActions = DebugVisualCaptureActions(capturePage != null)
        LaunchedEffect(capturePage, visualCaptureRequestSequence) {
            if (capturePage != null) {
                renderDebugVisualCapture(this@MainActivity, capturePage)
            }
        }
        // The request sequence joins the key only while capturing, so each capture request
        // rebuilds the saveable catalog state. Outside capture the key stays stable.
        key(capturePage, visualCaptureRequestSequence.takeIf { capturePage != null }) {
            val catalogStateHolder = rememberSaveableStateHolder()
            CompositionLocalProvider(localDashboardCatalogStateHolder provides catalogStateHolder) {
                showMainAppContent(
                    dependencies = mainAppDependencies,
                    actions = captureActions,
                    compact = capturePage != null,
                    state = contentState,
                )
            }
        }
    }


    /**
     * Wires the view model's and the activity's callbacks into [MaodouApp]. When [compact] is set,
     * navigation is left out.
     */
    @Composable
    internal fun showMainAppContent(
        dependencies: MainAppDependencies,
        actions: DebugVisualCaptureActions,
        compact: Boolean,
        state: AppUiState,
    ) {
        val teslaProfileSlot = dependencies.teslaProfileSlot
        // In compact mode, navigate and back do nothing.
        MaodouApp(
            state = state,
            teslaProfileSlot = teslaProfileSlot,
            onNavigate = if (compact) ({ _: AppRoute -> }) else viewModel::navigate,
            onBack = if (compact) ({}) else viewModel::back,
            wideLayout = compact,
        )
    }

    /**
     * True only while this graph is still bound, no reload has started, the activity is at least
     * STARTED, the selection is Tesla and the route stack allows recovery. Because the comparison
     * is by identity, a null graph passes that part only while no graph is bound.
     */
    internal fun safeToRestoreTeslaProfiles(graph: MainAppDependencies?): Boolean =
        boundGraph === graph && !switchingTeslaProfile &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
            VehicleBrandRuntime.repository(application).selection.value?.isTesla == true &&
            !viewModel.uiState.value.routeStack.blocksTeslaProfileRecovery()

    /**
     * Ends a phone-login route. Dashboard-favorite logins either finish directly or, when the
     * verified owner is not in the active slot, reload the activity into the preview. Other
     * successful logins under a Tesla selection run profile recovery in a coroutine and report its
     * result.
     */
    internal fun finishPhoneLogin(
        route: AppRoute.PhoneLogin,
        success: Boolean
    ) {
        val graph = boundGraph
        route.dashboardPreviewFavoriteRecovery?.let {
            // A handoff is requested only for a successful login while resumed and not mid-reload.
            // Otherwise it stays null.
            val dashboardHandoff = if (
                success &&
                !switchingTeslaProfile &&
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) {
                viewModel.verifiedDashboardPreviewFavoriteHandoff(route)
            } else {
                null
            }
            val handoffOwner = dashboardHandoff?.verifiedSession?.owner
            when {
                // Without a handoff, a verified owner or a bound graph, the login ends, counted as
                // successful only if a handoff was produced.
                dashboardHandoff == null || handoffOwner == null || graph == null -> {
                    viewModel.finishPhoneLogin(route, dashboardHandoff != null)
                    return
                }
                // Under a non-Tesla selection, the handoff finishes as a success without any slot
                // check.
                VehicleBrandRuntime.repository(application)
                    .selection.value?.isTesla != true -> {
                    viewModel.finishPhoneLogin(route, true)
                    return
                }
                // When the owner is not the active slot, the handoff travels through the reload as
                // the retained instance, and showMainApp restores it.
                !TeslaAuthorizationProfiles.directory(application).isActiveSlot(
                    handoffOwner,
                    graph.teslaProfileSlot
                ) -> {
                    reloadTeslaProfile(
                        graph = graph,
                        destination = ProfileReloadDestination.DASHBOARD_PREVIEW,
                        pendingDashboardPreviewFavoriteHandoff = dashboardHandoff
                    )
                    return
                }
            }
            viewModel.finishPhoneLogin(route, true)
            return
        }
        // Failed, binding-only, unbound or non-Tesla logins finish straight away with their own
        // result.
        if (
            !success ||
            route.binding ||
            graph == null ||
            VehicleBrandRuntime.repository(application)
                .selection.value?.isTesla != true
        ) {
            viewModel.finishPhoneLogin(route, success)
            return
        }
        val phoneRuntime = PhoneAccountRuntime.current(application)
        val phoneAccount = phoneRuntime.repository
        val currentSnapshot = phoneAccount.state.value
        val expectedEnvironment = ApiServerSelection.environmentName(application)
        // Owner vehicle-management logins fail at once unless the verified token matches the
        // current snapshot and environment.
        if (route.openOwnerVehicleManagement) {
            val verifiedOwnerLogin = route.verifiedOwnerVehicleManagement
            if (verifiedOwnerLogin?.matches(currentSnapshot, expectedEnvironment) != true) {
                viewModel.finishPhoneLogin(route, false)
                return
            }
        }
        lifecycleScope.launch {
            // Written only by the observer on the main thread, and read by ownsPresentation during
            // recovery.
            var stopped = false
            val stopObserver = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) {
                    stopped = true
                }
            }

            // The login screen may only continue while it is still the visible, current one.
            fun ownsPresentation(): Boolean =
                !stopped &&
                    boundGraph === graph && !switchingTeslaProfile &&
                    ApiServerSelection.environmentName(application) == expectedEnvironment &&
                    VehicleBrandRuntime.repository(application).selection.value?.isTesla == true &&
                    lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                    viewModel.ownsPhoneLogin(route)

            // The observer is registered only while recovery runs, and finally removes it even on
            // failure or cancellation.
            lifecycle.addObserver(stopObserver)
            val recovered = try {
                // The restore step's guard adds graph identity to the caller's check, so a reload
                // during recovery stops any further restore.
                completePhoneLoginAfterProfileRecovery(
                    currentSnapshot,
                    { phoneAccount.state.value },
                    ::ownsPresentation,
                    { isCurrent -> restoreProfile(graph) { boundGraph === graph && isCurrent() } }
                )
            } finally {
                lifecycle.removeObserver(stopObserver)
            }
            // The result is reported only if the graph has not changed. A reload has already
            // cleared the view model that owned the route.
            if (boundGraph === graph) {
                viewModel.finishPhoneLogin(route, recovered)
            }
        }
    }

    /**
     * The switch may go on only while the graph, the lifecycle, the phone user, the session
     * generation and the Tesla selection all still match what was captured at the start. For
     * example, a generation of 5 captured before verification fails if the session moves to 6
     * meanwhile.
     */
    private fun switchTeslaProfileOwnsSelection(
        activity: MainActivity,
        graph: MainAppDependencies,
        phoneRuntime: PhoneAccountRuntime,
        phoneUserId: String,
        phoneSessionGeneration: Long
    ): Boolean =
        activity.boundGraph === graph && !activity.switchingTeslaProfile &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            phoneRuntime.sessionUserId() == phoneUserId &&
            phoneRuntime.repository.state.value.sessionGeneration == phoneSessionGeneration &&
            VehicleBrandRuntime.repository(activity.application).selection.value?.isTesla == true

    /**
     * Returns true once it has either opened vehicle management or started a reload. Any guard
     * failure, missing slot, failed verification or exception gives false.
     */
    internal suspend fun switchTeslaProfile(
        phoneUserId: String,
        slot: String?
    ): Boolean {
        val graph = boundGraph ?: return false
        val phoneRuntime = PhoneAccountRuntime.current(application)
        val phoneSessionGeneration = phoneRuntime.repository.state.value.sessionGeneration
        if (!switchTeslaProfileOwnsSelection(
                activity = this,
                graph = graph,
                phoneRuntime = phoneRuntime,
                phoneUserId = phoneUserId,
                phoneSessionGeneration = phoneSessionGeneration
            )
        ) {
            return false
        }
        val target = try {
            val directory = TeslaAuthorizationProfiles.directory(application)
            // A null slot selects a draft profile for this phone user instead of an existing slot.
            if (slot == null) {
                directory.selectDraft(phoneUserId)
            } else {
                val profile = directory.profiles(phoneUserId)
                    .firstOrNull { it.slot == slot } ?: return false
                // Verification is skipped for the slot already in use and for profiles already
                // flagged for reauthorization.
                if (slot != graph.teslaProfileSlot && !profile.needsReauthorization) {
                    val verified = MainAppGraph.verifyTeslaProfile(
                        application,
                        profile
                    )
                    if (!verified) return false
                }
                // Ownership is checked again after the suspending verification, before select
                // commits the choice.
                if (!switchTeslaProfileOwnsSelection(
                        activity = this,
                        graph = graph,
                        phoneRuntime = phoneRuntime,
                        phoneUserId = phoneUserId,
                        phoneSessionGeneration = phoneSessionGeneration
                    ) ||
                    !directory.select(phoneUserId, slot)
                ) {
                    return false
                }
                slot
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels. Any other exception ends
            // the switch with false.
            throw error
        } catch (_: Exception) {
            return false
        }
        // Picking the current slot only opens vehicle management. Any other target reloads the
        // activity into AUTHORIZATION.
        if (target == graph.teslaProfileSlot) {
            viewModel.navigate(AppRoute.VehicleManagement)
        } else {
            reloadTeslaProfile(graph, ProfileReloadDestination.AUTHORIZATION)
        }
        return true
    }


    /**
     * When back leaves vehicle management and a draft for the current slot is abandoned, the
     * activity reloads into the profile list. If abandoning throws, it counts as no draft removed.
     */
    internal fun navigateBack(): Boolean {
        val leavingVehicleManagement =
            viewModel.uiState.value.routeStack.lastOrNull() == AppRoute.VehicleManagement
        val handled = viewModel.navigateBack()
        val graph = boundGraph
        if (handled && leavingVehicleManagement && graph != null) {
            val userId = PhoneAccountRuntime.current(application).sessionUserId()
            val removedDraft =
                userId != null &&
                    runCatching {
                        TeslaAuthorizationProfiles.directory(application)
                            .abandonDraft(userId, graph.teslaProfileSlot)
                    }.getOrDefault(false)
            if (removedDraft) {
                reloadTeslaProfile(graph, ProfileReloadDestination.PROFILES)
            }
        }
        return handled
    }

    /**
     * Reloads only when, under a Tesla selection, the current session user no longer maps to the
     * active profile slot. It returns without action if this graph is no longer bound or a reload
     * has already started.
     */
    internal suspend fun reloadForPhoneSessionChange(graph: MainAppDependencies) {
        val runtime = PhoneAccountRuntime.current(application)
        val currentSnapshot = runtime.repository.state.value
        val dashboardPreviewFavoriteAfterReload =
            viewModel.dashboardPreviewFavoriteHandoffOnProfileChange(currentSnapshot)
        if (boundGraph != graph || switchingTeslaProfile) return
        val brand =
            VehicleBrandRuntime.repository(application).selection.value
                ?.takeIf(VehicleBrandSelection::isTesla) ?: return
        val sessionUserId = runtime.sessionUserId()
        val isActiveProfile =
            TeslaAuthorizationProfiles.directory(application)
                .isActiveSlot(sessionUserId, graph.teslaProfileSlot)
        if (isActiveProfile) return

        val uiState = viewModel.uiState.value
        val singleRoute = uiState.routeStack.singleOrNull()
        // A pending owner login is carried over only if it is the only route, on the profile tab,
        // owned by the view model, the activity is resumed, and it still matches the live account
        // and environment.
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
        // The first matching case wins. For example, with no handoff and a stack of [Home,
        // TeslaProfiles] for a signed-in user, PROFILES is chosen.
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

    /**
     * The guard makes it run at most once per instance, and only for the bound graph. It stores
     * the return state, tears down observers, SDK bindings and the graph, then recreates with a
     * bare MAIN intent so the old intent's data and extras do not reach the next instance.
     */
    private fun reloadTeslaProfile(
        graph: MainAppDependencies,
        destination: ProfileReloadDestination,
        pendingOwnerVehicleManagement: OwnerVehicleManagementLogin? = null,
        pendingDashboardPreviewFavoriteHandoff: DashboardPreviewFavoriteHandoff? = null,
    ) {
        if (switchingTeslaProfile || boundGraph != graph) return
        switchingTeslaProfile = true
        // Clear the widget scope before the profile graph is retired.
        TodayTripWidgetStore.selectScope(application, null)
        // Cancel pending phone logins before the profile graph is retired.
        PhoneAccountRuntime.cancelPendingLogins(true)
        // Destination and owner login go through the Bundle in onSaveInstanceState. The favorite
        // goes through the retained non-configuration instance.
        profileReloadDestination = destination
        ownerVehicleManagementAfterReload = pendingOwnerVehicleManagement
        dashboardPreviewFavoriteAfterReload = pendingDashboardPreviewFavoriteHandoff
        phoneSessionObserver?.cancel()
        graph.browserLauncher.detach(this)
        boundGraph = null
        mainAppAttached = false
        betaAccessAllowed = false
        // Clearing the store before recreate means the next instance cannot reuse this
        // MainViewModel.
        viewModelStore.clear()
        UmengPushRuntime.retireTeslaProfile(application, graph)
        WeChatMembershipRuntime.retire(graph)
        MainAppGraph.retireTeslaProfile(graph)
        intent = Intent(Intent.ACTION_MAIN).setClass(this, MainActivity::class.java)
        recreate()
    }


    /**
     * Returns null when no favorite is pending, so nothing is retained.
     */
    override fun onRetainCustomNonConfigurationInstance(): Any? {
        return dashboardPreviewFavoriteAfterReload
    }

    /**
     * The owner login is split into three strings, with the generation as decimal text, which is
     * the form onCreate parses back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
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

    /**
     * Falls back to asset-01 when the preference is missing or blank. The refresh runs in
     * lifecycleScope, so it stops if the activity is destroyed.
     */
    private fun prefetchPageBackgrounds() {
        val selected =
            applicationContext.getSharedPreferences(ANDROID_PREFERENCES, MODE_PRIVATE)
                .getString(PAGE_BACKGROUND_OPTION, "asset-01")
                .orEmpty()
                .ifBlank { "asset-01" }
        lifecycleScope.launch {
            PageBackgroundRuntime.repository(applicationContext).refresh(selected)
        }
    }

    /**
     * Resets the charging flag so a new charging-status intent can open. All routing is skipped
     * before consent and beta access, and the isInitialized check keeps the lateinit store from
     * throwing.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        chargingStatusIntentHandled = false
        val debugVisualCaptureHandled = handleDebugVisualCaptureIntent(intent)
        if (!::legalConsentStore.isInitialized ||
            !legalConsentStore.hasAcceptedCurrentPolicy() ||
            !betaAccessAllowed
        ) {
            if (visualCapturePage != null) {
                logVisualCapture(intent, "legal-consent-required")
            }
            return
        }
        if (!debugVisualCaptureHandled && visualCapturePage == null) {
            routeDeepLink(intent)
        }
    }

    /**
     * The refreshes run only after the main app is attached and access is allowed. Before that,
     * showMainApp does its own resume-time calls.
     */
    override fun onResume() {
        super.onResume()
        BaiduNavigationActivityHost.attach(this)
        enforceWhiteStatusBarIcons()
        if (mainAppAttached && betaAccessAllowed) {
            AppUpdateRuntime.get(applicationContext).onResume(this)
            UmengPushRuntime.onForeground(this)
            viewModel.refreshVehicleBleAvailability()
            viewModel.refreshAppConfig(true)
            viewModel.resumeHomeCards()
        }
    }

    /**
     * Home cards pause only once the main app is attached. super.onPause runs last.
     */
    override fun onPause() {
        BaiduNavigationActivityHost.pause(this)
        if (mainAppAttached) viewModel.pauseHomeCards()
        super.onPause()
    }

    override fun onDestroy() {
        BaiduNavigationActivityHost.detach(this)
        boundGraph?.browserLauncher?.detach(this)
        super.onDestroy()
    }

    /**
     * The same strings appear as literals in onCreate and attachBaseContext, so both places must
     * change together.
     */
    private companion object {
        const val CHARGING_STATUS_INTENT_KEY = "charging_status_intent_handled"
        const val PROFILE_RELOAD_DESTINATION_KEY = "profile_reload_destination"
        const val OWNER_VEHICLE_MANAGEMENT_KEY = "owner_vehicle_management_after_reload"
        const val ANDROID_PREFERENCES = "maodou_android_settings"
        const val PAGE_BACKGROUND_OPTION = "page_background_option"
    }


    /**
     * At most one companion exists. If creation throws, the field stays null and the next resume
     * tries again.
     */
    private fun attachWearPhoneCompanion() {
        val graph = boundGraph ?: return
        if (wearPhoneCompanion != null || !ShowMainAppWearRuntimeAvailable(this, graph)) return
        // Every companion callback checks availability again. Authorization opens only under a
        // Tesla selection, and not while an authorization, login, vehicle-management or
        // vehicle-picker screen is on top.
        wearPhoneCompanion = runCatching {
            WearPhoneCompanion(
                activity = this,
                graph = graph,
                stillCurrent = { ShowMainAppWearRuntimeAvailable(this, graph) },
                vehicleChanges = viewModel.wearVehicleChanges,
                openAuthorization = {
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
                        return@WearPhoneCompanion false
                    }
                    viewModel.navigate(
                        AppRoute.VehicleAuthorization(
                            requiredScopes = WearVehicleProtocol.requiredScopes,
                            source = "wear_os"
                        )
                    )
                    true
                }
            )
        }.getOrNull()
    }

    /**
     * True only while the main app is attached, access is allowed, the given graph is still bound,
     * no reload is running, no capture is active, the activity is resumed and current-policy
     * consent holds.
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
     * Safe to call repeatedly. refreshBetaAccess also calls it when access is revoked.
     */
    internal fun closeWearPhoneCompanion() {
        wearPhoneCompanion?.close()
        wearPhoneCompanion = null
    }

    /**
     * Keeps only letters, digits and hyphens, up to 64 characters. For example, "a b/c-1" is
     * logged as "abc-1".
     */
    private fun logVisualCapture(intent: Intent?, state: String) {
        val request = intent?.getStringExtra("visual_capture_request_id").orEmpty()
            .filter { it.isLetterOrDigit() || it == '-' }
            .take(64)
        val page = intent?.getStringExtra("visual_capture_page").orEmpty()
            .filter { it.isLetterOrDigit() || it == '-' }
            .take(64)
        Log.i("DebugVisualCapture", "request=$request page=$page status=$state")
    }

    /**
     * A push payload takes precedence over the data URI. After that, the account return URI is
     * dropped, OAuth callbacks go straight to the view model, the widget trips URI has its own
     * entry point, and everything else is parsed and dispatched.
     */
    private fun routeDeepLink(intent: Intent?) {
        if (intent?.hasExtra("com.telnovel.tesla.push.payload") == true) {
            UmengPushRuntime.notificationFromIntent(intent)?.let { notification ->
                UmengPushRuntime.recordClick(application, notification)
                dispatchIntentRoute(notification.route)
            }
            // The payload extra is removed even when it cannot be parsed, so it is not handled
            // again.
            intent.removeExtra("com.telnovel.tesla.push.payload")
            return
        }
        val raw = intent?.dataString ?: return
        if (raw == "maodou://apple-account/return") return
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
                persistedBrand = VehicleBrandRuntime.repository(applicationContext).selection.value?.brand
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

    /**
     * Repeated charging-status routes are dropped until onNewIntent resets the flag. Every other
     * route passes straight through.
     */
    private fun dispatchIntentRoute(route: AppRoute?) {
        if (route is AppRoute.ChargingStatus) {
            if (chargingStatusIntentHandled) return
            chargingStatusIntentHandled = true
        }
        navigateParsedRoute(route)
    }

    /**
     * Null routes and routes the persisted brand does not allow are dropped silently. Data routes
     * and the home route each use their own view model entry point.
     */
    private fun navigateParsedRoute(route: AppRoute?) {
        val brand = VehicleBrandRuntime.repository(applicationContext).selection.value?.brand
        if (route != null && vehicleBrandAllowsExternalRoute(route = route, persistedBrand = brand)) {
            when (route) {
                AppRoute.Trips,
                is AppRoute.TripsRequest,
                is AppRoute.TripDetail,
                AppRoute.ChargingHistory,
                is AppRoute.ChargingHistoryRequest,
                is AppRoute.ChargingSessionDetail -> viewModel.navigateToDataRoute(route)

                is AppRoute.ChargingStatus -> viewModel.navigateToHomeRoute(route)
                is AppRoute.TeslaOAuthCallback -> viewModel.handleTeslaOAuthCallback(route.callbackUri)
                else -> viewModel.navigate(route)
            }
        }
    }

    private fun isTeslaOAuthCallback(rawUri: String): Boolean {
        val uri = runCatching { URI(rawUri) }.getOrNull() ?: return false
        return uri.scheme.equals("maodou", true) &&
            uri.host.equals("tesla", true) &&
            uri.path == "/oauth"
    }

    /**
     * Light status-bar appearance off means white icons on the dark bar.
     */
    private fun enforceWhiteStatusBarIcons() {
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

}


/**
 * A null or blank tag returns the receiver. Otherwise it returns a new context whose configuration
 * holds that one locale, both as the primary locale and as the whole locale list.
 */
private fun Context.localized(
    tag: String?,
): Context {
    if (tag.isNullOrBlank()) return this
    val locale = Locale.forLanguageTag(tag)
    val configuration = Configuration(resources.configuration)
    configuration.setLocale(locale)
    configuration.setLocales(LocaleList(locale))
    return createConfigurationContext(configuration)
}
