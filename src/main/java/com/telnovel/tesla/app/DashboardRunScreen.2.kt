/*
 * Builds the driving dashboard screen from app state. It picks a vehicle snapshot, either the real
 * one for this account session or an empty placeholder. It then assembles the runnable themes,
 * either from the saved dashboard store (favorites mode) or from the published catalog. After
 * resolving which theme to show, it either renders an unavailable screen or computes one run state
 * per theme into a DashboardRunUiState for DashboardRunContent. Actions coming back from the
 * content are routed through one `when`: in favorites mode they mutate the store here, otherwise
 * most are forwarded as "do it and save" actions. Local state (current theme, recording flag,
 * membership timeout) is keyed on themeId, so it resets when the requested theme changes.
 */
package com.telnovel.tesla.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.core.content.ContextCompat
import com.telnovel.tesla.data.EmptyLiveThemeDataRepository
import com.telnovel.tesla.model.BuiltInDashboardThemes
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.ThemeAccess
import com.telnovel.tesla.model.ThemeRenderer
import kotlinx.coroutines.delay

/**
 * fromFavorites switches the theme source: true reads saved dashboards from the store, false reads
 * published catalog entries. It also decides which actions are handled locally.
 */
@Composable
fun DashboardRunFeatureScreen(
    themeId: String,
    appState: AppUiState,
    otherVehicleBrand: String?,
    onAction: (DashboardRunAction) -> Unit,
    analyticsHostVisible: Boolean = true,
    dashboardTransitionReady: Boolean = true,
    fromFavorites: Boolean = false,
    phoneNavigationFallback: Boolean = false,
    portrait: Boolean = false,
    onRecordingModeChange: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val apiEnvironment = ApiServerSelection.environmentName(context)
    val otherVehicle = otherVehicleBrand != null
    // The session key ties the snapshot to the current account and API environment. A null
    // realSnapshot means no matching session, which selects the placeholder below and later leaves
    // consentAuthoritiesLoaded false.
    val vehicleSessionKey = appState.account.toSessionKey(apiEnvironment)?.toString()
    val realSnapshot = appState.themeData.forDashboardVehicleSession(otherVehicleBrand, vehicleSessionKey)
    val realVehicle = realSnapshot != null
    // Remembered so the placeholder base is built once per composition lifetime rather than on
    // every recomposition.
    val emptySnapshot = remember { EmptyLiveThemeDataRepository().themeData.value }
    // The placeholder mirrors the connection mode. For another vehicle, otherVehicleConnected is
    // true while hasDashboardData and liveVehicleConnected are false; for the own vehicle these
    // are inverted. The clock is taken from app state.
    val snapshot = realSnapshot ?: emptySnapshot.copy(
        clock = appState.themeData.clock,
        otherVehicleConnected = otherVehicle,
        hasDashboardData = !otherVehicle,
        liveVehicleConnected = !otherVehicle,
        otherVehicleBrand = otherVehicleBrand
    )
    val direction = if (portrait) DashboardDirection.PORTRAIT else DashboardDirection.LANDSCAPE
    val (dashboardStore, dashboardAuthorizations) = rememberDashboardStore(otherVehicle = otherVehicle)
    val authorizationState by dashboardAuthorizations.state.collectAsState()
    // The initial value comes from librarySession() so the first composition already has a session
    // before the flow emits.
    val librarySession by dashboardStore.librarySessions.collectAsState(initial = dashboardStore.librarySession())
    val catalog by dashboardStore.catalog.collectAsState()
    // These store flows are collected only so that their values act as remember keys. A change in
    // any of them recomputes runnableDashboards for the current direction.
    val favorites = if (fromFavorites) {
        val favoritesState by dashboardStore.favorites.collectAsState()
        val downloads by dashboardStore.downloads.collectAsState()
        val installedReleases by dashboardStore.installedReleases.collectAsState()
        val publishedDefault by dashboardStore.publishedDefault.collectAsState()
        remember(
            dashboardStore,
            favoritesState,
            downloads,
            installedReleases,
            publishedDefault,
            catalog,
            librarySession,
            authorizationState.usesPublishedDashboardDefault,
            direction
        ) { dashboardStore.runnableDashboards(direction) }
    } else {
        // This list may be null, in which case the web catalog built from app config is used
        // below.
        catalog.publishedEntriesForDriving(direction)
    }
    val catalogThemes = favorites?.map { it.theme }
        ?: rememberWebV2Catalog(themeCatalogThemesFromAppConfig(appState.appConfig), direction)
    // Example: with the fallback on and no theme with id "navigation-dashboard" in the list, the
    // built-in theme of that id is appended at the end. first requires the built-in list to
    // contain it.
    val themes = if (phoneNavigationFallback && catalogThemes.none { it.id == "navigation-dashboard" }) {
        catalogThemes + BuiltInDashboardThemes.all.first { it.id == "navigation-dashboard" }
    } else {
        catalogThemes
    }
    // Remembered per context and API environment, so switching environment fetches the repository
    // again.
    val webV2Repository = remember(context, apiEnvironment) { WebV2CatalogRuntime.repository(context) }
    val webCatalogReady by webV2Repository.hasCatalogSnapshot.collectAsState()
    val webCatalogError by webV2Repository.error.collectAsState()
    // A saved favorite id exists only in favorites mode. selectionVersion is read only as a
    // remember key, so a saved selection change recomputes the id.
    val preferredThemeId = if (!fromFavorites) {
        null
    } else {
        val selectionVersion by dashboardStore.selectionVersion.collectAsState()
        remember(dashboardStore, selectionVersion, librarySession, direction) {
            dashboardStore.savedFavoriteThemeId(direction, librarySession)
        }
    }
    // Reset to the saved or requested id whenever the store, themeId, library session or direction
    // changes.
    var currentThemeId by remember(dashboardStore, themeId, librarySession, direction) { mutableStateOf(preferredThemeId ?: themeId) }
    // In favorites mode, while another vehicle is connected or a navigation session is active, the
    // saved or requested id overrides the local selection. currentThemeId changes therefore have
    // no effect until both end.
    val effectiveThemeId = if (fromFavorites && (otherVehicle || snapshot.navigationSession.active)) {
        preferredThemeId ?: themeId
    } else {
        currentThemeId
    }
    // The resolver may return a different theme than the effective id names, or null.
    val immediateSelectedTheme = dashboardThemeForDriving(themes, effectiveThemeId, fromFavorites)
    // A web catalog error counts as ready, so the screen reports availability instead of waiting
    // forever for the catalog.
    val drivingAvailability = dashboardDrivingAvailability(
        effectiveThemeId = effectiveThemeId,
        themes = themes,
        fromFavorites = fromFavorites,
        publishedDashboardsReady = catalog.published || webCatalogReady || webCatalogError != null
    )
    // Syncs the local selection to the resolved theme after composition commits. Example: saved id
    // "a" is missing and the resolver returns "b", so currentThemeId becomes "b", and the next
    // pass matches and writes nothing.
    if (fromFavorites && immediateSelectedTheme != null && immediateSelectedTheme.id != currentThemeId) {
        SideEffect {
            currentThemeId = immediateSelectedTheme.id
        }
    }
    val immediateWebSelected =
        immediateSelectedTheme?.renderer == ThemeRenderer.WEB && immediateSelectedTheme.access in setOf(ThemeAccess.FREE, ThemeAccess.LIMITED_FREE)
    val dashboardAuthorizationRequired = dashboardAuthorizationRequired(appState.account)
    val membershipAllowsDashboard = appState.membership.state in setOf(MembershipState.ACTIVE, MembershipState.TRIAL)
    val appContext = context.applicationContext
    val newUserBenefit = remember(appContext) { NewUserBenefitPersistence(appContext) }
    // Requires the authorization trial to be enabled in config and the account to offer the
    // benefit. An earlier connection or a persisted completed authorization both count as having
    // connected before.
    val startupBenefitKnownAvailable = authorizationTrialEnabled(appState.appConfig) &&
        dashboardOffersAuthorizationBenefit(
            appState.account,
            appState.accountPreviouslyConnected || newUserBenefit.hasCompletedAuthorization()
        )
    // Reset whenever themeId changes; within this screen it is only cleared by ReplayDrivingGuide.
    var isRecordingDashboard by remember(themeId) { mutableStateOf(false) }
    rememberDashboardDemoSnapshot(false)
    val shouldContinueRecordingOnPause = false
    // Because shouldContinueRecordingOnPause is false, the callback always receives false here,
    // and only while the analytics host is visible.
    if (analyticsHostVisible) {
        SideEffect { onRecordingModeChange(!otherVehicle && shouldContinueRecordingOnPause) }
    }
    // Arrival selections go straight to the caller without touching currentThemeId.
    val onSelectThemeId: (String) -> Unit = { selectedThemeId ->
        onAction(SelectDashboardTheme(selectedThemeId))
    }
    DashboardArrivalReturnEffect(
        snapshot = snapshot,
        analyticsHostVisible = analyticsHostVisible,
        dashboardTransitionReady = dashboardTransitionReady,
        onThemeSelected = onSelectThemeId
    )
    // Returning early skips everything below, so the membership timeout effect and run state
    // computation exist only while driving is available.
    if (drivingAvailability != DashboardDrivingAvailability.AVAILABLE) {
        DashboardUnavailableDrivingContent(
            availability = drivingAvailability,
            analyticsHostVisible = analyticsHostVisible,
            onAction = onAction,
            enterLiveRoom = otherVehicle && dashboardTransitionReady
        )
        return
    }
    // Incremented by RetryMembership purely to restart the effect below.
    var membershipCheckTrigger by remember(themeId) { mutableStateOf(0) }
    var membershipCheckTimedOut by remember(themeId) { mutableStateOf(false) }
    // Restarts whenever any key changes, first clearing the timeout flag. Example: membership is
    // UNKNOWN, then turns ACTIVE after 5 s; the effect restarts, skips the wait, and the flag
    // stays false. Only 12 s of continuous UNKNOWN sets it.
    LaunchedEffect(
        themeId,
        otherVehicle,
        appState.accountRestored,
        dashboardAuthorizationRequired,
        appState.membership.state,
        membershipCheckTrigger
    ) {
        membershipCheckTimedOut = false
        if (
            !otherVehicle &&
            appState.accountRestored &&
            !dashboardAuthorizationRequired &&
            appState.membership.state == MembershipState.UNKNOWN
        ) {
            delay(12_000)
            membershipCheckTimedOut = true
        }
    }
    // Preview rendering treats the permission as granted. Otherwise fine location is checked on
    // every composition.
    val canRequestLocationPermission = LocalInspectionMode.current ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    val authorizationBenefitTitle = dashboardAuthorizationTitle(
        startupBenefitKnownAvailable,
        authorizationTrialMinutes(appState.appConfig)
    )
    // One run state is computed per theme id. With duplicate ids, associate keeps the last one.
    val startupRunStates = themes.associate { startupTheme ->
        startupTheme.id to themeRunState(
            snapshot = snapshot,
            appState = appState,
            authorizationRequired = dashboardAuthorizationRequired,
            otherVehicle = otherVehicle,
            locationPermissionGranted = canRequestLocationPermission,
            authorizationEnabledForSelectedTheme = false,
            authorizationBenefitTitle = authorizationBenefitTitle,
            publishedDashboard = fromFavorites,
            drivePermissionFallbackAvailable = phoneNavigationFallback,
            membershipCheckTimedOut = membershipCheckTimedOut,
            theme = startupTheme,
            requestedThemeId = startupTheme.id
        )
    }
    // Falls back to the requested themeId. If that id has no entry in the map, a state is computed
    // with no theme for the requested id.
    val selectedRunThemeId = immediateSelectedTheme?.id ?: themeId
    val startupRunState = startupRunStates[selectedRunThemeId] ?: themeRunState(
        snapshot = snapshot,
        appState = appState,
        authorizationRequired = dashboardAuthorizationRequired,
        otherVehicle = otherVehicle,
        locationPermissionGranted = canRequestLocationPermission,
        authorizationEnabledForSelectedTheme = false,
        authorizationBenefitTitle = authorizationBenefitTitle,
        publishedDashboard = fromFavorites,
        drivePermissionFallbackAvailable = phoneNavigationFallback,
        membershipCheckTimedOut = membershipCheckTimedOut,
        theme = null,
        requestedThemeId = themeId
    )
    // Joins account, vehicle and library session identity into one string; null parts appear as
    // "null". Any change among them yields a different drivePermissionFallbackState.
    val dashboardRunActionScopeKey = listOf(
        apiEnvironment,
        otherVehicleBrand,
        appState.account.teslaIssuer,
        appState.account.teslaSubject,
        appState.account.selectedVin,
        appState.account.authorizationGeneration,
        librarySession.owner,
        librarySession.generation
    ).joinToString("|")
    // startupPresentationReady is true only when the snapshot's presentation source is LIVE. Web
    // dashboards are indexed by id from whichever entry list was used, or empty when it is null.
    val runState = DashboardRunUiState(
        phase = startupRunState.phase,
        currentThemeId = selectedRunThemeId,
        themes = themes,
        snapshot = snapshot,
        speedUnit = appState.settings.speedUnit,
        screenInfo = appState.settings.screenInfo,
        message = startupRunState.message,
        startupPresentationReady = snapshot.presentationSource == PresentationSource.LIVE,
        startupBenefitAvailable = startupBenefitKnownAvailable,
        drivePermissionFallbackState = dashboardRunActionScopeKey,
        themeRunStates = startupRunStates,
        publishedWebDashboards = (favorites ?: emptyList()).mapNotNull { it.web }.associateBy { it.id },
        activePreviewPackageKey = if (fromFavorites) dashboardStore.defaultWebPackageKey(direction) else null,
        consentAuthoritiesLoaded = realVehicle,
        isRunnableDashboard = { dashboard -> isRunnableWebDashboard(fromFavorites, dashboardStore, dashboard) }
    )
    DashboardRunContent(
        runState,
        { action ->
            val actionDirection = if (portrait) DashboardDirection.PORTRAIT else DashboardDirection.LANDSCAPE
            when (action) {
            SavePublishedDefault -> {
                if (fromFavorites) {
                    // The returned default entry becomes the local selection even when nothing
                    // changed; changed only picks which message is shown.
                    val result = dashboardStore.savePublishedDefaultAsDefault(actionDirection)
                    currentThemeId = result.defaultEntryId
                    onAction(
                        if (result.changed) {
                            ShowDrivingMessage(
                                DashboardSetupMessage.publishedDefaultSaved(deduplicatedIdentity = result.usedDeduplicatedIdentity)
                            )
                        } else {
                            ShowDrivingMessage(DashboardSetupMessage.publishedDefaultFailed())
                        }
                    )
                } else {
                    // Outside favorites mode the caller adds the published default and saves it.
                    onAction(AddPublishedDefaultAndSave)
                }
            }

            is SaveWebPackageByInternalId -> {
                if (fromFavorites) {
                    // An unparsable id shows a load failure and returns. The run { Unit } gives
                    // that early return the lambda's Unit type.
                    val packageId = WebV2PackageId.parse(action.packageId) ?: return@DashboardRunContent onAction(
                        ShowDrivingMessage(DashboardSetupMessage.sdkLoadFailed(packageInvalid = true))
                    ).run { Unit }
                    // A dashboard must match both package id and version. If none matches, the
                    // action is dropped with no message.
                    val dashboard = dashboardStore.webDashboards()
                        .firstOrNull { it.packageId == packageId && it.version == action.packageVersion }
                        ?: return@DashboardRunContent
                    // Only SAVED and ALREADY_SAVED make the dashboard the default for the current
                    // direction. Every other result just reports a message.
                    val message = when (dashboardStore.saveWebDashboard(dashboard)) {
                        DashboardStoreMutationResult.SAVED -> {
                            dashboardStore.setDefaultWebDashboard(dashboard.key(), actionDirection)
                            DashboardSetupMessage.webSaved(dashboard.name)
                        }
                        DashboardStoreMutationResult.ALREADY_SAVED -> {
                            dashboardStore.setDefaultWebDashboard(dashboard.key(), actionDirection)
                            DashboardSetupMessage.webAlreadySaved(dashboard.name)
                        }
                        DashboardStoreMutationResult.API_V1_FAVORITE_RETIRED ->
                            DashboardSetupMessage.apiV1ModuleRetired()
                        DashboardStoreMutationResult.UNSUPPORTED,
                        DashboardStoreMutationResult.SIGN_IN_REQUIRED -> DashboardSetupMessage.webSaveFailed()
                    }
                    onAction(ShowDrivingMessage(message))
                } else {
                    onAction(SaveWebDashboardByInternalIdAndStartBenefit(action.packageId, action.packageVersion))
                }
            }

            is SelectDashboardTheme -> {
                val selectedThemeId = action.themeId
                // In favorites mode the local selection is not changed here. The caller is
                // notified in both modes.
                if (!fromFavorites) currentThemeId = selectedThemeId
                onAction(SelectDashboardTheme(selectedThemeId))
            }

            // In favorites mode, disconnecting another vehicle becomes a playback pause instead.
            DisconnectOtherVehicle -> {
                if (fromFavorites) {
                    onAction(PauseOtherVehicleForPlayback)
                } else {
                    onAction(action)
                }
            }

            ResumePausedPlayback -> onAction(action)

            // Bumping the trigger restarts the timeout effect before the retry is forwarded.
            RetryMembership -> {
                membershipCheckTrigger += 1
                onAction(RetryMembership)
            }

            // Stops recording and clears the shown message before the guide replays.
            ReplayDrivingGuide -> {
                isRecordingDashboard = false
                onAction(ShowDrivingMessage(null))
                onAction(ReplayDrivingGuide)
            }

            // Outside favorites mode the caller both adds and saves the current theme.
            AddCurrentThemeToFavorites -> {
                if (fromFavorites) {
                    onAction(action)
                } else {
                    onAction(AddCurrentThemeToFavoritesAndSave)
                }
            }

            // The acknowledgment is sent first; in favorites mode, paused playback is then
            // resumed.
            AcknowledgeOtherVehicleStartupDestination -> {
                onAction(action)
                if (fromFavorites) onAction(ResumePausedPlayback)
            }

            else -> onAction(action)
        }
        },
        snapshot,
        appState.appConfig.string("baidu_map_android_ak"),
        isRecordingDashboard,
        analyticsHostVisible,
        dashboardTransitionReady,
        canRequestLocationPermission,
        portrait,
        analyticsHostVisible,
        otherVehicle && portrait,
        otherVehicle
    )
}
