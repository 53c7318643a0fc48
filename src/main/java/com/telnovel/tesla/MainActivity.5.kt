package com.telnovel.tesla

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telnovel.tesla.app.AppRoute
import com.telnovel.tesla.app.DebugVisualCaptureActions
import com.telnovel.tesla.app.DebugVisualCapturePage
import com.telnovel.tesla.app.MainAppDependencies
import com.telnovel.tesla.app.MainViewModel
import com.telnovel.tesla.app.PhoneAccountRuntime
import com.telnovel.tesla.app.PhoneLoginRoute
import com.telnovel.tesla.app.TeslaAuthorizationProfileDirectory
import com.telnovel.tesla.app.VehicleBrandSelection
import com.telnovel.tesla.app.authorizationTrialEnabled
import com.telnovel.tesla.app.authorizationTrialMinutes
import com.telnovel.tesla.app.localDashboardCatalogStateHolder
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.time.Instant
import kotlinx.coroutines.flow.StateFlow

class MainActivity : ComponentActivity() {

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
        // The session counts only while expiresAt is strictly in the future. A missing expiresAt
        // counts as expired, so userId is null. Expiry is checked only when this recomposes.
        val userId =
            accountSnapshot.userId
                ?.takeIf { accountSnapshot.expiresAt?.isAfter(Instant.now()) == true }
        // A Tesla selection only shows the main content while this user's profile slot is active.
        val showAuthenticatedContent =
            remember(selection, userId, authorizationRevision) {
                // A null selection or a non-Tesla selection always shows content. Only a Tesla
                // selection needs the active slot check.
                selection?.isTesla != true ||
                    authorizationProfileDirectory.isActiveSlot(
                        userId = userId,
                        profileSlot = mainAppDependencies.teslaProfileSlot,
                    )
            }

        val currentRoute = uiState.routeStack.lastOrNull()
        val phoneLoginRoute = currentRoute as? AppRoute.PhoneLogin
        val activePhoneLoginRoute =
            phoneLoginRoute?.takeIf {
                // This is an identity check. The login screen shows only when the top route is the
                // exact instance the view model reports as visible, not merely an equal one.
                viewModel.visibleDashboardPreviewFavoriteLogin() === it
            }

        if (activePhoneLoginRoute != null) {
            // Keying on the route instance gives each new login entry fresh state.
            key(activePhoneLoginRoute) {
                PhoneLoginRoute(
                    entry = activePhoneLoginRoute,
                    account = uiState.account,
                    allowReopen = selection?.isTesla == false,
                    trialEnabled = authorizationTrialEnabled(uiState.appConfig),
                    trialMinutes = authorizationTrialMinutes(uiState.appConfig),
                    onClose = { success -> finishPhoneLogin(activePhoneLoginRoute, success) },
                    onBackToCard = viewModel::backToDashboard,
                )
            }
        }
        // This return comes after the login route, so the login screen still composes while the
        // main content is hidden.
        if (!showAuthenticatedContent) return
        val contentState = uiState
        val captureActions = DebugVisualCaptureActions(capturePage != null)
        LaunchedEffect(capturePage, visualCaptureRequestSequence) {
            if (capturePage != null) {
                runVisualCapture(capturePage)
            }
        }
        // The request sequence is part of the key only while capturing. Otherwise the key stays
        // null and sequence changes keep the content's state.
        key(capturePage, visualCaptureRequestSequence.takeIf { capturePage != null }) {
            // This is created inside the key, so saved catalog state resets whenever the key
            // changes.
            val catalogStateHolder = rememberSaveableStateHolder()
            CompositionLocalProvider(localDashboardCatalogStateHolder provides catalogStateHolder) {
                MainAppContent(
                    dependencies = mainAppDependencies,
                    actions = captureActions,
                    activity = this@MainActivity,
                    captureEnabled = capturePage != null,
                    state = contentState,
                )
            }
        }
    }
}
