package com.telnovel.tesla

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.telnovel.tesla.app.AndroidAppLogStore
import com.telnovel.tesla.app.AndroidLegalConsentStore
import com.telnovel.tesla.app.DashboardPreviewFavoriteHandoff
import com.telnovel.tesla.app.DebugVisualCapturePage
import com.telnovel.tesla.app.LegalConsentLaunchGate
import com.telnovel.tesla.app.MainViewModel
import com.telnovel.tesla.app.NewUserBenefitProcessSession
import com.telnovel.tesla.app.OwnerVehicleManagementLogin
import com.telnovel.tesla.app.TeslaProfileRecovery
import com.telnovel.tesla.app.VehicleBrandRuntime
import com.telnovel.tesla.app.WearPhoneCompanion
import com.telnovel.tesla.app.hasRecordedVehicleBrandUpgradeConsent
import com.telnovel.tesla.data.NetworkAndroidBetaAccessRepository
import com.telnovel.tesla.ui.theme.MaodouTheme
import kotlinx.coroutines.Job

class MainActivity : ComponentActivity() {

    private enum class ProfileReloadDestination {
        HOME,
        OWNER_CENTER,
        PROFILES,
        AUTHORIZATION,
        GENERAL_SETTINGS,
        DASHBOARD_PREVIEW,
    }

    private var profileReloadDestination: ProfileReloadDestination? = null
    private var dashboardPreviewFavoriteAfterReload: DashboardPreviewFavoriteHandoff? = null
    private var ownerVehicleManagementAfterReload: com.telnovel.tesla.app.OwnerVehicleManagementLogin? = null
    private var betaRepository: NetworkAndroidBetaAccessRepository? = null
    private var hadPriorConsent = false
    private var boundGraph: com.telnovel.tesla.app.MainAppDependencies? = null
    private var switchingTeslaProfile = false
    private var mainAppAttached = false
    private var startingWindowRemoved by mutableStateOf(false)
    private var showLaunchBranding = true
    private lateinit var legalConsentStore: AndroidLegalConsentStore
    private var chargingStatusIntentHandled = false
    private var wearPhoneCompanion: WearPhoneCompanion? = null
    private var visualCapturePage: DebugVisualCapturePage? by mutableStateOf(null)
    private var visualCaptureRequestSequence: Long by mutableStateOf(0L)
    var visualCaptureRequestId: String by mutableStateOf("")
        private set
    private var phoneSessionObserver: Job? = null
    private var betaAccessAllowed = false
    var launchBrandingPresented by mutableStateOf(false)

    val profileRecovery by lazy {
        TeslaProfileRecovery(application)
    }
    val viewModel: MainViewModel by viewModels {
        MainViewModel.Factory
    }

    override fun attachBaseContext(newBase: Context) {
        val localePreferences = newBase.getSharedPreferences("maodou_android_settings", Context.MODE_PRIVATE)
        val tag = localePreferences.getString("language_tag", null)
        super.attachBaseContext(newBase.localized(tag))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen is called before super.onCreate. The exit listener flips
        // startingWindowRemoved, which is Compose state, so the UI can react once the starting
        // window is gone.
        val splashScreen = installSplashScreen()
        splashScreen.setOnExitAnimationListener { splashScreenView ->
            splashScreenView.remove()
            startingWindowRemoved = true
        }
        super.onCreate(savedInstanceState)
        // Restored so that a charging status intent already handled is not handled again after
        // recreation.
        chargingStatusIntentHandled = savedInstanceState?.getBoolean("charging_status_intent_handled") == true
        lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                when (event) {
                    // The wear companion is attached only while the activity is resumed, and is
                    // closed on pause or destroy.
                    Lifecycle.Event.ON_RESUME -> attachWearPhoneCompanion()
                    Lifecycle.Event.ON_PAUSE,
                    Lifecycle.Event.ON_DESTROY,
                    -> closeWearPhoneCompanion()

                    else -> Unit
                }
            },
        )
        // A saved name that matches no enum entry yields null, and the launch is then treated as a
        // fresh one.
        profileReloadDestination = savedInstanceState
            ?.getString("profile_reload_destination")
            ?.let { saved -> ProfileReloadDestination.entries.firstOrNull { it.name == saved } }
        // This handoff survives only a configuration change, not process death. When it is
        // present, it forces the dashboard preview as the reload destination.
        dashboardPreviewFavoriteAfterReload =
            lastCustomNonConfigurationInstance as? DashboardPreviewFavoriteHandoff
        if (dashboardPreviewFavoriteAfterReload != null) {
            profileReloadDestination = ProfileReloadDestination.DASHBOARD_PREVIEW
        }
        // Restored only when the saved array has exactly three entries and the second parses as a
        // Long; any other shape leaves no pending owner vehicle management login.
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
        // Reloads skip the launch branding and are not counted as app openings. Only fresh
        // launches call recordAppOpening.
        if (profileReloadDestination != null) {
            showLaunchBranding = false
            launchBrandingPresented = true
        } else {
            NewUserBenefitProcessSession.recordAppOpening(applicationContext)
        }
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        enforceWhiteStatusBarIcons()
        legalConsentStore = AndroidLegalConsentStore(applicationContext)
        // Prior consent also counts a stored vehicle brand upgrade consent record. Any failure
        // while reading that record is treated as no consent.
        hadPriorConsent = legalConsentStore.hasAcceptedCurrentPolicy() || runCatching {
            applicationContext
                .getSharedPreferences("maodou_android_settings", Context.MODE_PRIVATE)
                .getString("legal_policy_consent_record", null)
                .hasRecordedVehicleBrandUpgradeConsent()
        }.getOrDefault(false)
        VehicleBrandRuntime.repository(applicationContext).initializeLaunch(hadPriorConsent)
        val visualCaptureRequest = handleDebugVisualCaptureIntent(intent)
        // An OAuth callback deep link returns into an already running flow, so launch branding is
        // skipped.
        intent?.dataString?.let { rawUri ->
            if (isTeslaOAuthCallback(rawUri)) {
                showLaunchBranding = false
                launchBrandingPresented = true
            }
        }

        // Logging and beta access start only after the current policy is accepted. Otherwise the
        // consent gate is shown instead.
        if (legalConsentStore.hasAcceptedCurrentPolicy()) {
            AndroidAppLogStore.initialize(applicationContext)
            startBetaAccess(visualCaptureRequest)
        } else {
            visualCapturePage?.let { logVisualCapture(intent, "legal-consent-required") }
            showLegalConsentGate(visualCaptureRequest)
        }
    }

    private fun showLegalConsentGate(skipInitialDeepLink: Boolean) {
        setContent {
            MaodouTheme {
                LegalConsentLaunchGate(
                    onAccept = { acceptLegalConsent(skipInitialDeepLink) },
                    onDecline = ::finishAffinity,
                )
            }
        }
    }

    /**
     * Returns false when acceptance could not be recorded, and nothing is started in that case.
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

}
