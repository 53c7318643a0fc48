package com.telnovel.tesla

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.telnovel.tesla.app.ApiServerSelection
import com.telnovel.tesla.app.AppRoute
import com.telnovel.tesla.app.MainAppDependencies
import com.telnovel.tesla.app.MainAppGraph
import com.telnovel.tesla.app.PhoneAccountRuntime
import com.telnovel.tesla.app.TeslaAuthorizationProfiles
import com.telnovel.tesla.app.VehicleBrandRuntime
import com.telnovel.tesla.app.blocksTeslaProfileRecovery
import com.telnovel.tesla.app.completePhoneLoginAfterProfileRecovery
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// This file shows part of the MainActivity class. This part covers the Tesla profile
// checks, completing a phone login and switching the Tesla profile.
// Members used here that other parts declare:
//   val viewModel: MainViewModel
//   private fun switchTeslaProfileOwnsSelection(activity: MainActivity, graph: MainAppDependencies, phoneRuntime: PhoneAccountRuntime, phoneUserId: String, phoneSessionGeneration: Long): Boolean
//   private fun reloadTeslaProfile(graph: MainAppDependencies, destination: ProfileReloadDestination, login: OwnerVehicleManagementLogin? = null, handoff: DashboardPreviewFavoriteHandoff? = null)
class MainActivity : ComponentActivity() {
    private var boundGraph: MainAppDependencies? = null
    private var switchingTeslaProfile = false

    private enum class ProfileReloadDestination {
        HOME,
        OWNER_CENTER,
        PROFILES,
        AUTHORIZATION,
        GENERAL_SETTINGS,
        DASHBOARD_PREVIEW
    }

    /**
     * Profiles may be restored only while this graph is still bound, no profile switch is running,
     * the activity is at least STARTED, Tesla is the selected brand and the route stack does not
     * block recovery.
     */
    private fun safeToRestoreTeslaProfiles(graph: MainAppDependencies?): Boolean =
        boundGraph === graph && !switchingTeslaProfile &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
            VehicleBrandRuntime.repository(application).selection.value?.isTesla == true &&
            !viewModel.uiState.value.routeStack.blocksTeslaProfileRecovery()

    private fun finishPhoneLogin(
        route: AppRoute.PhoneLogin,
        success: Boolean
    ) {
        val graph = boundGraph
        route.dashboardPreviewFavoriteRecovery?.let {
            // The favorite handoff is verified only after a successful login, outside a profile
            // switch and while resumed. Otherwise the login finishes as failed.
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
                dashboardHandoff == null || handoffOwner == null || graph == null -> {
                    // Success here means the handoff was verified, not the raw login result. A
                    // verified handoff with no owner or no bound graph still counts as success.
                    viewModel.finishPhoneLogin(route, dashboardHandoff != null)
                    return
                }
                VehicleBrandRuntime.repository(application)
                    .selection.value?.isTesla != true -> {
                    viewModel.finishPhoneLogin(route, true)
                    return
                }
                // The handoff belongs to another Tesla profile, so that profile is reloaded and
                // the handoff is carried into the dashboard preview instead of finishing here.
                !TeslaAuthorizationProfiles.directory(application).isActiveSlot(
                    handoffOwner,
                    graph.teslaProfileSlot
                ) -> {
                    reloadTeslaProfile(
                        graph = graph,
                        destination = ProfileReloadDestination.DASHBOARD_PREVIEW,
                        handoff = dashboardHandoff
                    )
                    return
                }
            }
            viewModel.finishPhoneLogin(route, true)
            return
        }
        // Failed logins, binding routes, an unbound graph and non-Tesla brands skip profile
        // recovery and report the login result as it is.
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
        // Captured before recovery starts, so an API server switch during recovery ends ownership
        // of the presentation.
        val expectedEnvironment = ApiServerSelection.environmentName(application)
        if (route.openOwnerVehicleManagement) {
            val verifiedOwnerLogin = route.verifiedOwnerVehicleManagement
            // Owner vehicle management opens only for a verified login that matches the current
            // phone snapshot and environment.
            if (verifiedOwnerLogin?.matches(currentSnapshot, expectedEnvironment) != true) {
                viewModel.finishPhoneLogin(route, false)
                return
            }
        }
        lifecycleScope.launch {
            // This flag never resets. After one ON_STOP, the login loses ownership even if the
            // activity resumes again.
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

            lifecycle.addObserver(stopObserver)
            val recovered = try {
                completePhoneLoginAfterProfileRecovery(
                    currentSnapshot,
                    { phoneAccount.state.value },
                    ::ownsPresentation,
                    { boundGraph === graph }
                )
            } finally {
                // Removed in finally, so the observer does not outlive a cancelled or failed
                // recovery.
                lifecycle.removeObserver(stopObserver)
            }
            // A replaced graph means this login no longer drives the UI, so no result is reported.
            if (boundGraph === graph) {
                viewModel.finishPhoneLogin(route, recovered)
            }
        }
    }

    private suspend fun switchTeslaProfile(
        phoneUserId: String,
        slot: String?
    ): Boolean {
        val graph = boundGraph ?: return false
        val phoneRuntime = PhoneAccountRuntime.current(application)
        // Read once, so both ownership checks compare against the same phone session.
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
            if (slot == null) {
                directory.selectDraft(phoneUserId)
            } else {
                val profile = directory.profiles(phoneUserId)
                    .firstOrNull { it.slot == slot } ?: return false
                // Only a switch to another slot with a usable authorization is verified. The
                // current slot and profiles already needing reauthorization skip this.
                if (slot != graph.teslaProfileSlot && !profile.needsReauthorization) {
                    val verified = MainAppGraph.verifyTeslaProfile(
                        application,
                        profile
                    )
                    if (!verified) return false
                }
                // Checked again before selecting, because state may have changed while the profile
                // was being verified.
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
            throw error
        } catch (_: Exception) {
            return false
        }
        // The same slot needs no reload, so only the route changes.
        if (target == graph.teslaProfileSlot) {
            viewModel.navigate(AppRoute.VehicleManagement)
        } else {
            reloadTeslaProfile(graph, ProfileReloadDestination.AUTHORIZATION)
        }
        return true
    }

}
