/*
 * Builds the app's Compose UI from AppUiState. MaodouApp splits the route stack at the first
 * VehicleControls entry: routes below it are drawn full screen, and that entry plus everything
 * above it goes to a modal sheet. It then chooses between a home-to-dashboard transition, the top
 * route's screen, another brand's landscape root and the tabs, and stacks effects and overlays
 * above them. MainAppTabs shows the selected destination with the floating tab bar, and
 * MainAppContent maps each AppRoute to its screen. All three take the MainActivity's viewModel and
 * pass it to the screen callbacks, and a null brand selection is treated like Tesla everywhere.
 */
package com.telnovel.tesla.app

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telnovel.tesla.BuildConfig
import com.telnovel.tesla.CancelTeslaOAuthHandler
import com.telnovel.tesla.AutomaticDashboardEntryReverseReference
import com.telnovel.tesla.CheckAutomaticDashboardEntryReference
import com.telnovel.tesla.CreateCloudKeyRecoveryReference
import com.telnovel.tesla.CreateTeslaAccountDeletionReference
import com.telnovel.tesla.ExecuteHomeVehicleControlHandler
import com.telnovel.tesla.ExitDashboardReference
import com.telnovel.tesla.ExitDashboardUnderAddressForParkingReference
import com.telnovel.tesla.OnDashboardParkingSettledReference
import com.telnovel.tesla.OpenDashboardForFleetGearReference
import com.telnovel.tesla.HandleAddressDetailActionHandler
import com.telnovel.tesla.HandleAddressSearchActionHandler
import com.telnovel.tesla.HandleGeneralSettingsActionHandler
import com.telnovel.tesla.HandleVehicleControlsActionHandler
import com.telnovel.tesla.StartTeslaOAuthHandler
import com.telnovel.tesla.data.obd.AndroidObdRuntime
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.HandleChargingFeatureActionHandler
import com.telnovel.tesla.HandleDataCenterActionHandler
import com.telnovel.tesla.HandleHomeChargingNotificationActionHandler
import com.telnovel.tesla.HandleVehicleFinderActionHandler
import com.telnovel.tesla.HandleVehiclePairingActionHandler
import com.telnovel.tesla.MainActivity
import com.telnovel.tesla.OnLocationPermissionResultHandler
import com.telnovel.tesla.RefreshHomeCardsHandler
import com.telnovel.tesla.RequestHomeChargingActionHandler
import com.telnovel.tesla.RefreshTeslaAccount
import com.telnovel.tesla.SelectDestination
import com.telnovel.tesla.UpdateBatteryReferenceCapacityHandler
import com.telnovel.tesla.NavigateBackReference
import com.telnovel.tesla.PrepareMembershipPurchase
import com.telnovel.tesla.SwitchTeslaProfileReference
import com.telnovel.tesla.UpdateOtherVehicleContextReference
import com.telnovel.tesla.UpdateOtherVehicleObdReference
import com.telnovel.tesla.ui.parity.IosToastHost
import com.telnovel.tesla.ConfirmTeslaVehicleSelection
import com.telnovel.tesla.ScopedVehiclePickerActionHandler
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.OrientationPreference
import com.telnovel.tesla.ui.parity.IosToastCenter
import java.util.Locale
import java.util.UUID

/**
 * The app's root: the four tabs with the floating tab bar (another brand's landscape root when a
 * brand other than Tesla is selected), the top route of the stack drawn over them, the vehicle
 * controls sheet with the routes above it, and the app update overlay above everything.
 */
@Composable
internal fun MaodouApp(
    state: AppUiState,
    teslaProfileSlot: String,
    onNavigate: (AppRoute) -> Unit,
    onBack: () -> Unit,
    wideLayout: Boolean,
) {
    // The cast throws if the composition's context is not a MainActivity, so this root must be
    // hosted directly by that activity.
    val activity = LocalContext.current as MainActivity
    val viewModel = activity.viewModel
    val selection by VehicleBrandRuntime.repository(activity).selection.collectAsStateWithLifecycle()
    // indexOf finds only the first VehicleControls entry and returns -1 when there is none.
    val controlsIndex = state.routeStack.indexOf(AppRoute.VehicleControls)
    // The modal list starts with VehicleControls itself. For the stack [A, VehicleControls,
    // Picker] it is [VehicleControls, Picker], and the route below it is A.
    val modalRoutes = if (controlsIndex < 0) emptyList() else state.routeStack.drop(controlsIndex)
    // This is null when the stack is empty or VehicleControls sits at the bottom, and in those
    // cases the tabs or the transition are shown under the sheet.
    val route = (if (controlsIndex < 0) state.routeStack else state.routeStack.take(controlsIndex)).lastOrNull()
    // Back is intercepted only while a full-screen route is shown. When only the sheet is open,
    // dismissal goes through the modal host's onDismissRequest instead.
    BackHandler(enabled = route != null) { NavigateBackReference(activity)() }
    // This is true only for a known non-Tesla brand. A null selection counts as Tesla here.
    DashboardStoreSessionEffect(otherVehicle = selection?.isTesla == false)
    val orientation = state.settings.orientation
    // The effect is keyed on orientation, so changing the preference disposes the old effect
    // before the new one reads requestedOrientation again.
    DisposableEffect(activity, orientation) {
        // The orientation in force before this effect is captured, and OrientationRestorer
        // receives it as the effect's dispose result.
        val previous = activity.requestedOrientation
        activity.requestedOrientation = when (orientation) {
            OrientationPreference.FOLLOW_DEVICE -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            OrientationPreference.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            // Sensor landscape lets the device flip between both landscape directions instead of
            // locking one.
            OrientationPreference.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        OrientationRestorer(previous, activity)
    }
    // A null selection yields true, so the dashboard transition and gear handling stay enabled
    // until a non-Tesla brand is known.
    val tesla = selection?.isTesla != false
    // A dashboard counts as the bottom dashboard only when it is the first route, the brand is
    // Tesla and the HOME tab is selected. Otherwise all the transition inputs below receive null.
    val bottomDashboard = (state.routeStack.firstOrNull() as? AppRoute.DashboardRun)
        ?.takeIf { tesla && state.selectedDestination == AppDestination.HOME }
    // The result is a nullable Boolean. Null marks a dashboard that was not entered automatically,
    // and true requests the reverse animation.
    val automaticReverse = bottomDashboard?.let(AutomaticDashboardEntryReverseReference(viewModel))
    // The route is handed to the transition only for an automatic entry where the dashboard is the
    // only route on the stack. An empty stack signals the return to home.
    val transition = rememberHomeDashboardTransition(
        requestedRoute = bottomDashboard?.takeIf { automaticReverse != null && state.routeStack.size == 1 },
        homeDestination = state.selectedDestination == AppDestination.HOME,
        returnToHome = state.routeStack.isEmpty(),
        reverse = automaticReverse == true,
        onCheckpoint = CheckAutomaticDashboardEntryReference(viewModel),
    )
    // The gear effect gets the same bottom dashboard and automatic-entry flag as the transition,
    // and the view model references it receives handle entering, exiting and parking. It is
    // enabled only for Tesla.
    HomeDashboardGearEffect(
        uiState = state,
        transition = transition,
        requestedDashboard = bottomDashboard,
        gearSnapshot = state.themeData,
        enabled = tesla,
        onNavigate = onNavigate,
        onAutomaticEntry = OpenDashboardForFleetGearReference(viewModel),
        automaticEntry = automaticReverse != null,
        onDashboardExit = ExitDashboardReference(viewModel),
        onDashboardParkedUnderAddress = ExitDashboardUnderAddressForParkingReference(viewModel),
        onParkingSettled = OnDashboardParkingSettledReference(viewModel),
    )
    // The preload effect uses the same transition and dashboard inputs, so it follows the same
    // Tesla-only rule.
    HomeDashboardVehiclePreloadEffect(state, transition, bottomDashboard, enabled = tesla)
    // The transition's own dashboard route is read once here, so both the branch test and the
    // drawing below use the same value.
    val transitionDashboard = transition.dashboardRoute
    Box(Modifier.fillMaxSize()) {
        // The transition branch is used when nothing is drawn above the dashboard, or when the top
        // route is that exact dashboard instance. Identity is used, not equality.
        if (transitionDashboard != null && (route == null || route === transitionDashboard)) {
            // Home tabs are drawn under the dashboard while the transition reports showHome, so
            // both layers can be visible during the animation.
            if (transition.showHome) MainAppTabs(state, onNavigate, viewModel, selection, transition)
            // The dashboard layer exists only in the DASHBOARD phase or while returning, and
            // graphicsLayer fades it by dashboardAlpha without recomposing the content.
            if (transition.phase == HomeDashboardPhase.DASHBOARD || transition.returning) {
                Box(Modifier.fillMaxSize().graphicsLayer { alpha = transition.dashboardAlpha }) {
                    // This is the same MainAppContent call as the plain-route branch, so the
                    // dashboard screen is identical whichever path draws it.
                    MainAppContent(transitionDashboard, state, onNavigate, onBack, SwitchTeslaProfileReference(activity), activity)
                }
            }
        } else if (route != null) {
            // Any other top route replaces the tabs entirely, and no tab bar is drawn.
            MainAppContent(route, state, onNavigate, onBack, SwitchTeslaProfileReference(activity), activity)
        } else if (selection?.isTesla == false) {
            OtherVehicleLandscapeRootScreen(
                state = state,
                brands = VehicleBrandRuntime.repository(activity),
                onDestination = SelectDestination(viewModel),
                onNavigate = onNavigate,
                onUpdateSettings = viewModel::updateSettings,
                onAddressSearchAction = HandleAddressSearchActionHandler(viewModel),
                onLocationPermissionResult = OnLocationPermissionResultHandler(viewModel),
                onAddressDetailAction = HandleAddressDetailActionHandler(viewModel),
            )
        } else {
            // No transition is passed here, so the home screen receives a null
            // dashboardTransition.
            MainAppTabs(state, onNavigate, viewModel, selection)
        }
        // This effect sits outside the branch chain, so it stays composed whichever screen is
        // shown. A null OBD source clears otherVehicleObd, and any other source forwards all six
        // readings.
        OtherVehicleSessionEffect(
            brands = VehicleBrandRuntime.repository(activity),
            onContext = UpdateOtherVehicleContextReference(viewModel),
            onObd = { source, speed, speedAt, rpm, rpmAt, connected ->
                if (source == null) viewModel.otherVehicleObd.value = null
                else UpdateOtherVehicleObdReference(viewModel)(source, speed, speedAt, rpm, rpmAt, connected)
            },
        )
        // The page key is the top route when one is shown, otherwise the selected tab, so changing
        // either reports a new page.
        UmengAnalyticsPageEffect(umengPageName(route, state.selectedDestination), route ?: state.selectedDestination, enabled = true, vin = state.account.selectedVin)
        // The AI wrap task host receives the whole state and the navigation callback on every
        // screen.
        AiWrapFloatingTaskHost(state, onNavigate)
        // Legal consent is read once per activity instance through remember, not on every
        // recomposition. The overlay only knows whether home is the visible page.
        NewUserBenefitOverlayHost(
            legalConsentAccepted = remember(activity) { AndroidLegalConsentStore(activity).hasAcceptedCurrentPolicy() },
            homeVisible = route == null && state.selectedDestination == AppDestination.HOME,
            accountRestored = state.accountRestored,
            accountAuthorized = state.account.status == AccountStatus.CONNECTED,
            trialEnabled = state.appConfig.authorizationTrialEnabled(),
            remainingMinutes = state.appConfig.authorizationTrialMinutes(),
            onNavigate = onNavigate,
            onAuthorizationCompleted = RefreshTeslaAccount(viewModel),
        )
        // Box draws later children on top. The modal sheet and the update overlay, which come
        // after this toast host, therefore cover toasts.
        IosToastHost()
        // The sheet receives every modal route. When the last one is a VehiclePicker, the overlay
        // draws it a second time above the sheet's content.
        VehicleControlsModalHost(
            modalRoutes,
            onDismissRequest = NavigateBackReference(activity)::invoke,
            overlay = {
                val picker = modalRoutes.lastOrNull() as? AppRoute.VehiclePicker
                if (picker != null) MainAppContent(picker, state, onNavigate, onBack, SwitchTeslaProfileReference(activity), activity)
            },
        ) { modalRoute ->
            if (modalRoute == AppRoute.VehicleControls) {
                // The controls screen receives onBack and its own action handler but no navigation
                // callback.
                VehicleControlsFeatureScreen(state, onBack, HandleVehicleControlsActionHandler(viewModel))
            } else {
                MainAppContent(modalRoute, state, onNavigate, onBack, SwitchTeslaProfileReference(activity), activity)
            }
        }
        // The update overlay is the last child of the box, so it draws above every other layer,
        // including the sheet.
        AppUpdateOverlay(AppUpdateRuntime.get(activity))
    }
}

/**
 * Renders the selected tab with the floating tab bar. Only the home screen receives the dashboard
 * transition, which stays null when called outside the transition branch.
 */
@Composable
private fun MainAppTabs(
    state: AppUiState,
    onNavigate: (AppRoute) -> Unit,
    viewModel: MainViewModel,
    selection: VehicleBrandSelection?,
    dashboardTransition: HomeDashboardTransitionState? = null,
) {
    // The tab bar's height becomes bottom padding, given to the data and Tesla profile screens so
    // their content can scroll clear of the bar.
    val tabBarSpace = PaddingValues(bottom = floatingHomeTabBarSpace())
    Box(Modifier.fillMaxSize()) {
        when (state.selectedDestination) {
            // The charging action wraps each request with the account taken from the state of the
            // composition that built this lambda.
            AppDestination.HOME -> NewHomeScreen(
                state = state,
                onNavigate = onNavigate,
                onExecuteControl = ExecuteHomeVehicleControlHandler(viewModel),
                onExecuteChargingAction = { action -> RequestHomeChargingActionHandler(viewModel)(HomeChargingRequest(action, state.account)) },
                onSaveChargingUnitPrice = { sessionId, price ->
                    HandleChargingFeatureActionHandler(viewModel)(ChargingFeatureAction.SavePricing(sessionId, price, null))
                },
                onChargingFeatureAction = HandleChargingFeatureActionHandler(viewModel),
                onHomeChargingNotification = HandleHomeChargingNotificationActionHandler(viewModel),
                onRefreshControls = viewModel::refreshVehicleControlCatalog,
                onRefreshHomeCards = RefreshHomeCardsHandler(viewModel),
                onUpdateBatteryCapacity = UpdateBatteryReferenceCapacityHandler(viewModel),
                onVehicleFinderAction = HandleVehicleFinderActionHandler(viewModel),
                onSelectPageBackground = { background -> viewModel.updateSettings(state.settings.copy(pageBackground = background)) },
                onLocationPermissionResult = OnLocationPermissionResultHandler(viewModel),
                dashboardTransition = dashboardTransition,
            )
            // The DATA tab and the trip or charging routes both show DataCenterScreen. Only here
            // does it receive tab bar padding.
            AppDestination.DATA -> DataCenterScreen(
                appState = state,
                contentPadding = tabBarSpace,
                onNavigate = onNavigate,
                onAction = HandleDataCenterActionHandler(viewModel),
                onChargingAction = HandleChargingFeatureActionHandler(viewModel),
            )
            // The theme catalog tab receives only the state and navigation.
            AppDestination.DASHBOARD_THEMES -> DashboardCatalogHomeScreen(state, onNavigate)
            // A non-null, non-Tesla brand switches the profile tab to the other-vehicle owner
            // screen. A null selection keeps the Tesla profile.
            AppDestination.PROFILE -> {
                val brand = selection
                // The owner screen receives the brand and model identifier from the selection, and
                // its onHome switches back to the HOME tab.
                if (brand != null && !brand.isTesla) {
                    OtherVehicleOwnerScreen(
                        brand = brand.brand,
                        model = brand.modelIdentifier,
                        state = state,
                        onNavigate = onNavigate,
                        onHome = { viewModel.selectDestination(AppDestination.HOME) },
                        bottomBarSpace = floatingHomeTabBarSpace(),
                    )
                } else {
                    // Analytics events from the profile are sent with the view model's application
                    // as context.
                    ProfileScreen(
                        state = state,
                        contentPadding = tabBarSpace,
                        onNavigate = onNavigate,
                        onRefreshTeslaAccount = RefreshTeslaAccount(viewModel),
                        onAnalyticsEvent = { event, attributes -> AnalyticsRuntime.trackEvent(viewModel.getApplication(), event, attributes) },
                    )
                }
            }
        }
        // The tab bar is composed after the content so it overlays it at the bottom. It switches
        // to its other-vehicle form only for a known non-Tesla brand.
        FloatingHomeTabBar(
            selectedDestination = state.selectedDestination,
            onDestinationSelected = SelectDestination(viewModel),
            modifier = Modifier.align(Alignment.BottomCenter),
            otherVehicle = selection?.isTesla == false,
        )
    }
}

/**
 * The screen of the top route.
 */
@Composable
internal fun MainAppContent(
    route: AppRoute,
    state: AppUiState,
    onNavigate: (AppRoute) -> Unit,
    onBack: () -> Unit,
    onSwitchTeslaProfile: suspend (String, String?) -> Boolean,
    activity: MainActivity,
) {
    // The view model is taken from the activity argument, not from LocalContext.
    val viewModel = activity.viewModel
    // The selection is collected again here, so routes drawn inside the modal sheet also see the
    // current brand.
    val selection by VehicleBrandRuntime.repository(activity).selection.collectAsStateWithLifecycle()
    val otherVehicle = selection?.isTesla == false
    // Every AppRoute case is handled explicitly, and PhoneLogin renders nothing.
    when (route) {
        is AppRoute.WebDocument -> WebDocumentRouteScreen(
            request = WebDocumentRequestSpec(route.title, route.url),
            onBack = onBack,
            onOpenExternal = { uri -> runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) }.isSuccess },
        )
        // Profile switching is the suspend callback supplied by the caller, which answers whether
        // the switch succeeded.
        AppRoute.TeslaProfiles -> TeslaProfilesScreen(
            onBack = onBack,
            onPhoneLogin = { onNavigate(AppRoute.PhoneLogin()) },
            onSwitch = onSwitchTeslaProfile,
        )
        is AppRoute.TripDetail, is AppRoute.ChargingSessionDetail,
        AppRoute.Trips, is AppRoute.TripsRequest, AppRoute.ChargingHistory, is AppRoute.ChargingHistoryRequest -> DataCenterScreen(
            appState = state,
            contentPadding = PaddingValues(),
            onNavigate = onNavigate,
            onAction = HandleDataCenterActionHandler(activity.viewModel),
            onChargingAction = HandleChargingFeatureActionHandler(activity.viewModel),
        )
        // The log upload controller is keyed on the selected VIN, and AboutLogUploadEntry supplies
        // the onUploadLogs callback to the about screen.
        AppRoute.About -> {
            val upload = rememberAboutLogUploadController(state.account.selectedVin)
            AboutLogUploadEntry(upload) { onUploadLogs ->
                AboutSettingsScreen(state.settings, onBack, onNavigate, onUploadLogs, onOpenDebug = { onNavigate(AppRoute.Debug) })
            }
        }
        // The language, unit, orientation and screen-info screens save through updateSettings
        // directly. An orientation saved here reaches the DisposableEffect in MaodouApp through
        // state.settings.
        AppRoute.LanguageSelection -> LanguageSelectionScreen(state.settings, activity.viewModel::updateSettings, onBack)
        AppRoute.UnitSelection -> UnitSelectionScreen(state.settings, activity.viewModel::updateSettings, onBack)
        AppRoute.OrientationSelection -> OrientationSelectionScreen(state.settings, activity.viewModel::updateSettings, onBack)
        AppRoute.ScreenInfoDisplay -> ScreenInfoDisplayScreen(state.settings, activity.viewModel::updateSettings, onBack)
        // The owner group screen reads the app config repository directly.
        AppRoute.CarOwnerGroup -> CarOwnerGroupScreen(activity.viewModel.appConfigRepository, onBack)
        // The debug steps screen receives theme data, the account and the speed unit.
        AppRoute.DebugNavigationSteps -> DebugNavigationStepsScreen(state.themeData, state.account, state.settings.speedUnit, onBack)
        // The benefit screen treats only a CONNECTED account as authorized.
        AppRoute.NewUserBenefit -> NewUserBenefitScreen(
            onBack = onBack,
            onNavigate = onNavigate,
            accountAuthorized = state.account.status == AccountStatus.CONNECTED,
            onAuthorizationCompleted = RefreshTeslaAccount(activity.viewModel),
            remainingMinutes = state.appConfig.authorizationTrialMinutes(),
        )
        // Both charging routes share one screen, and the route itself is passed so the screen can
        // tell them apart.
        AppRoute.LiveCharging, is AppRoute.ChargingStatus -> CurrentChargingRouteScreen(
            route = route,
            uiState = state,
            onNavigate = onNavigate,
            onBack = onBack,
            onAction = HandleChargingFeatureActionHandler(activity.viewModel),
        )
        // Both ACTIVE and TRIAL membership count as having membership. A successful save simply
        // pops the route.
        AppRoute.VehicleAppearanceClassic -> VehicleAppearanceClassicFeatureScreen(
            hasMembership = state.membership.state == MembershipState.ACTIVE || state.membership.state == MembershipState.TRIAL,
            onBack = onBack,
            onOpenMembership = { onNavigate(AppRoute.Membership) },
            onSaved = onBack,
        )
        is AppRoute.VehiclePicker -> {
            // A plain VehiclePicker is not a Request, so request stays null and the purpose-based
            // modes do not apply.
            val request = route as? AppRoute.VehiclePicker.Request
            // The scoped handler is used only when a Request carries its own purpose.
            val scoped = ScopedVehiclePickerActionHandler(activity.viewModel)
            VehicleSelectionRouteScreen(
                appState = state,
                mode = when (request?.purpose) {
                    // A request's purpose maps one-to-one onto a selection mode.
                    AppRoute.VehiclePicker.Purpose.RESTORE_CURRENT -> VehicleSelectionMode.RESTORE_CURRENT
                    AppRoute.VehiclePicker.Purpose.NAVIGATION_RECEIVER -> VehicleSelectionMode.NAVIGATION_RECEIVER
                    // Without a request, an account with no selected VIN must bind one, and an
                    // account that has one is switching.
                    null -> if (state.account.selectedVin == null) VehicleSelectionMode.REQUIRED_BINDING else VehicleSelectionMode.SWITCH_CURRENT
                },
                onBack = onBack,
                onRefresh = RefreshTeslaAccount(activity.viewModel),
                onSelectVehicle = { vin -> if (request != null) scoped(request, ScopedVehiclePickerAction.Select(vin)) else activity.viewModel.selectTeslaVehicle(vin) },
                onSelectionConfirmed = { vin -> if (request != null) scoped(request, ScopedVehiclePickerAction.Confirm(vin)) else ConfirmTeslaVehicleSelection(activity.viewModel)(vin) },
                onOpenAuthorizationManagement = { onNavigate(AppRoute.VehicleManagement) },
            )
        }
        // The authorization request id is remembered per route instance. It stays stable across
        // recompositions and is renewed only when the route changes.
        AppRoute.VehicleFinder -> VehicleFinderFeatureScreen(
            appState = state,
            finderState = state.homeCards.vehicleFinder,
            authorizationRequestId = remember(route) { UUID.randomUUID().toString() },
            onBack = onBack,
            onAction = HandleVehicleFinderActionHandler(activity.viewModel),
            onLocationPermissionResult = OnLocationPermissionResultHandler(activity.viewModel),
        )
        // Pairing reads Bluetooth availability, pairing state and the stored key from the state,
        // and refreshes availability through the view model.
        AppRoute.VehiclePairing -> VehiclePairingFeatureScreen(
            appState = state,
            bluetoothAvailability = state.bluetoothAvailability,
            pairingState = state.vehiclePairingState,
            storedKey = state.storedVehicleKey,
            onBack = onBack,
            onAction = HandleVehiclePairingActionHandler(activity.viewModel),
            onRefreshAvailability = activity.viewModel::refreshVehicleBleAvailability,
        )
        is AppRoute.DashboardFavorites -> DashboardFavoritesScreen(route, otherVehicle, onBack, onNavigate) { run ->
            val below = viewModel.routeStack.value.filterNot { it === route }
            // In picker mode this route is removed by identity and trailing DashboardRun routes
            // are dropped before the chosen run is added. For example, [DashboardRun A, this]
            // becomes [run]. Otherwise run is pushed on top.
            if (route.picker) viewModel.setRoutes(below.dropLastWhile { it is AppRoute.DashboardRun } + run) else onNavigate(run)
        }
        is AppRoute.DashboardPreview -> DashboardPreviewScreen(route, otherVehicle, onBack, onNavigate)
        is AppRoute.DashboardRun -> {
            // Dashboard host effects are composed only while a DashboardRun route is being drawn.
            DashboardHostEffects(active = true)
            // The launcher must be registered during composition, and its granted-or-denied result
            // goes to the same handler used by the home and finder screens.
            val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), OnLocationPermissionResultHandler(viewModel))
            // A location permission request launches the fine-location prompt here and never
            // reaches the view model. Every other action goes to handleDashboardRunAction together
            // with this route.
            DashboardRunFeatureScreen(
                themeId = route.themeId,
                appState = state,
                otherVehicleBrand = selection?.brand?.takeIf { otherVehicle },
                onAction = { action ->
                    if (action == DashboardRunAction.RequestLocationPermission) locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    else viewModel.handleDashboardRunAction(route, action)
                },
                fromFavorites = route.fromFavorites,
                phoneNavigationFallback = route.phoneNavigationFallback,
                portrait = route.portrait,
            )
        }
        // The theme catalog route and the favorites and preview routes all receive the
        // other-vehicle flag.
        AppRoute.ThemeCatalog -> DashboardThemeCatalogScreen(otherVehicle, onBack, onNavigate)
        // Page background changes are saved through updateSettings.
        AppRoute.PageBackground -> PageBackgroundSettingsScreen(state.settings, viewModel::updateSettings, onBack)
        AppRoute.EngineSounds -> EngineSoundSelectionScreen(state, onBack)
        AppRoute.AccelerationTest -> AccelerationTestScreen(state, onBack)
        AppRoute.VehicleAppearance -> {
            // The renderer may be null, in which case no appearance repository is created. When
            // one is created, it is remembered per renderer instance.
            val renderer = rememberRouteVehicleRenderer(state)
            VehicleAppearanceRouteScreen(
                templateId = null,
                hasMembership = state.membership.state == MembershipState.ACTIVE || state.membership.state == MembershipState.TRIAL,
                hasAccountAuthorization = state.account.status == AccountStatus.CONNECTED,
                onOpenAuthorization = { onNavigate(dashboardAuthorizationRoute(state.account, false)) },
                repository = renderer?.let { remember(it) { NetworkVehicleAppearanceRepository(activity, state.account.selectedVin, it) } },
                renderer = renderer,
                onBack = onBack,
                onAiWrap = rememberAiWrapEntry(state, onNavigate),
                onOpenMembership = { onNavigate(AppRoute.Membership) },
                onApplied = { onBack() },
            )
        }
        // AI wrap needs a renderer, a repository and a vehicle configuration together.
        AppRoute.AiWrap -> {
            val renderer = rememberRouteVehicleRenderer(state)
            val repository = rememberAiWrapRepository(state)
            val configuration = state.vehicleConfiguration
            if (renderer != null && repository != null && configuration != null) {
                AiWrapScreen(
                    repository = repository,
                    renderer = renderer,
                    appearanceRepository = remember(renderer) { NetworkVehicleAppearanceRepository(activity, state.account.selectedVin, renderer) },
                    configuration = configuration,
                    onBack = onBack,
                    onViewLater = onBack,
                )
            } else {
                // Without all three, no screen is drawn and a toast is shown once per route
                // instance.
                LaunchedEffect(route) { IosToastCenter.show("AI 制作服务暂时不可用，请稍后重试") }
            }
        }
        AppRoute.ContactDeveloper -> ContactDeveloperSettingsScreen(state.settings, onBack)
        // The wrap submission repository comes from the view model's dependencies.
        AppRoute.VehicleWrapSubmission -> VehicleWrapSubmissionScreen(viewModel.dependencies.vehicleWrapSubmissionRepository, onBack)
        // Each confirmed map point is sent as a WGS84 coordinate with a fresh random request id,
        // so repeated confirmations are distinct requests.
        AppRoute.MapPicker -> MapPickerScreen(
            onConfirmWgs84 = { point ->
                HandleAddressSearchActionHandler(viewModel)(
                    AddressSearchAction.ResolveSavedPlaceCoordinate(MapCoordinate(point.latitude, point.longitude, CoordinateSystem.WGS84), UUID.randomUUID().toString()),
                )
            },
            onBack = onBack,
            renderer = baiduMapPickerRenderer(state.appConfig.string("baidu_map_android_ak")),
        )
        // Debug uses the same VIN-keyed upload controller as About, and it shows uploading while
        // the controller's state is Uploading.
        AppRoute.Debug -> {
            val upload = rememberAboutLogUploadController(state.account.selectedVin)
            AboutLogUploadEntry(upload) { onUploadLogs ->
                DebugSettingsScreen(
                    onBack = onBack,
                    onOpenNavigationSteps = { onNavigate(AppRoute.DebugNavigationSteps) },
                    onUploadLogs = onUploadLogs,
                    uploadingLogs = upload.uiState == AboutLogUploadUiState.Uploading,
                )
            }
        }
        // The driving data screen receives the selected brand, which is null when no selection
        // exists.
        AppRoute.OtherVehicleData -> OtherVehicleDrivingScreen(selection?.brand, state.settings.speedUnit, onBack)
        // License plate and paint share one route screen, and the route is passed so it can tell
        // them apart.
        AppRoute.OtherVehicleLicensePlate, AppRoute.OtherVehiclePaint -> OtherVehicleFeatureRoute(route, state.settings.pageBackground, onBack, onNavigate)
        // Brand selection needs only a back callback.
        AppRoute.VehicleBrandSelection -> VehicleBrandSelectionScreen(onBack)
        // The air id is the phone account's user id, or empty when there is none. The language
        // falls back to the device locale tag when no language is set.
        AppRoute.ShareMembership -> ShareMembershipScreen(
            isDebugBuild = BuildConfig.DEBUG,
            airId = PhoneAccountRuntime.current(activity).repository.state.collectAsStateWithLifecycle().value.userId.orEmpty(),
            accessToken = null,
            onBack = onBack,
            appVersion = BuildConfig.VERSION_NAME,
            lang = state.settings.languageTag ?: Locale.getDefault().toLanguageTag(),
        )
        // The settings state is derived from the app state and the other-vehicle flag.
        AppRoute.GeneralSettings -> {
            val settingsState = rememberGeneralSettingsFeatureState(state, otherVehicle)
            // rememberUpdatedState lets the effect below call the latest handler without
            // restarting when the handler instance changes.
            val onAction = rememberUpdatedState<(GeneralSettingsFeatureAction) -> Unit>(HandleGeneralSettingsActionHandler(viewModel))
            // A refresh runs on first composition and again whenever the notification owner, the
            // selected VIN or vehicle authorization availability changes.
            LaunchedEffect(settingsState.notificationOwner, settingsState.selectedVin, settingsState.vehicleAuthorizationAvailable) {
                refreshGeneralSettings(settingsState, onAction)
            }
            // The screen receives the current handler value, the same one the refresh uses.
            GeneralSettingsFeatureScreen(settingsState, state.settings.pageBackground, onAction.value)
        }
        // The OBD repository is created once per activity for the current server environment name.
        AppRoute.ObdConnection -> ObdConnectionScreen(
            repository = remember(activity) { AndroidObdRuntime.repository(activity, ApiServerSelection.environmentName(activity)) },
            onBack = onBack,
            pageBackground = state.settings.pageBackground,
        )
        is AppRoute.TeslaOAuthCallback -> LaunchedEffect(route) {
            // The callback is handled inside a LaunchedEffect keyed on the route, so it runs once
            // per callback route instance.
            viewModel.handleTeslaOAuthCallback(route.callbackUri)
            // The route pops only if this exact callback route is still on top, so a route pushed
            // while handling is not removed.
            if (viewModel.routeStack.value.lastOrNull() === route) onBack()
        }
        // VehicleControls reached through this function uses the same screen and handler as inside
        // the modal sheet.
        AppRoute.VehicleControls -> VehicleControlsFeatureScreen(state, onBack, HandleVehicleControlsActionHandler(viewModel))
        is AppRoute.VehicleAuthorization -> VehicleAuthorizationScreen(route, state, onBack, StartTeslaOAuthHandler(viewModel), CancelTeslaOAuthHandler(viewModel))
        // Both the plain search route and the keyword request show the same search screen.
        AppRoute.AddressSearch, is AppRoute.AddressSearchRequest -> {
            // Keyed on the route, so a new keyword request runs again while recomposition does
            // not.
            LaunchedEffect(route) {
                if (route is AppRoute.AddressSearchRequest) {
                    // The query is set before the submit, so the search uses the request's
                    // keyword. A plain AddressSearch route skips both steps.
                    HandleAddressSearchActionHandler(viewModel)(AddressSearchAction.QueryChanged(route.keyword))
                    HandleAddressSearchActionHandler(viewModel)(AddressSearchAction.SubmitSearch)
                }
            }
            // The map key is read from the app config's baidu_map_android_ak string.
            AddressSearchFeatureScreen(
                state = state.addressSearch,
                onBack = onBack,
                onAction = HandleAddressSearchActionHandler(viewModel),
                mapKey = state.appConfig.string("baidu_map_android_ak"),
            )
        }
        is AppRoute.AddressSavedPlaceEditor -> AddressSavedPlaceEditorScreen(
            kind = route.kind,
            state = state.addressSearch,
            mapKey = state.appConfig.string("baidu_map_android_ak"),
            phonePage = AddressSearchPage(route, state.routeStack, state.selectedDestination, selection?.brand),
            onBack = onBack,
            onAction = HandleAddressSearchActionHandler(viewModel),
            onLocationPermissionResult = OnLocationPermissionResultHandler(viewModel),
            initialDraft = route.draft,
        )
        // Favorites are collected straight from the view model's favorite store, not from
        // AppUiState.
        AppRoute.AddressFavorites -> {
            val favorites by viewModel.addressFavoriteStore.favorites.collectAsStateWithLifecycle()
            // An empty list becomes the EMPTY phase, and any favorites make it CONTENT.
            AddressFavoritesFeatureScreen(
                state = AddressFavoritesUiState(if (favorites.isEmpty()) AddressContentPhase.EMPTY else AddressContentPhase.CONTENT, favorites),
                onBack = onBack,
                onAction = viewModel::handleAddressFavoritesAction,
            )
        }
        // Account management receives refresh, disconnect, account deletion and cloud key recovery
        // from the view model.
        AppRoute.VehicleManagement -> VehicleManagementScreen(
            state, onBack, onNavigate, RefreshTeslaAccount(viewModel), viewModel::disconnectTeslaAccount,
            CreateTeslaAccountDeletionReference(viewModel), CreateCloudKeyRecoveryReference(viewModel),
        )
        AppRoute.Membership -> {
            // The membership runtime is looked up once per activity.
            val membership = remember(activity) { WeChatMembershipRuntime.get(activity) }
            val page by membership.state.collectAsStateWithLifecycle()
            // The same refresh callback is passed to every membership refresh and purchase call
            // below.
            val refreshAccount = RefreshTeslaAccount(viewModel)
            // Each change of the account snapshot binds the WeChat account first and then
            // refreshes membership, in that order.
            LaunchedEffect(membership, state.account) {
                bindWeChatAccount(false, activity, state)
                membership.refresh(refreshAccount)
            }
            // Plan selection only updates the membership page. A purchase first prepares the
            // account through the view model, and the membership runtime receives each start,
            // ready, cancel and failure callback.
            MembershipPurchaseRouteScreen(
                state = page.page,
                onBack = onBack,
                onSelectPlan = { plan -> membership.page { it.copy(selectedPlan = plan) } },
                onPurchase = { product ->
                    PrepareMembershipPurchase(viewModel)(
                        MembershipPurchasePreparationRequest(
                            product = product,
                            onStarted = membership::beginAccountPreparation,
                            onReady = { id, prepared, account, canPurchase -> membership.purchasePrepared(id, prepared, account, canPurchase, refreshAccount, onBack) },
                            onCancelled = membership::cancelAccountPreparation,
                            onFailure = membership::failAccountPreparation,
                        ),
                    )
                },
                onRestore = { membership.refresh(refreshAccount) },
                onRetryProducts = { membership.refresh(refreshAccount) },
                onOpenLegal = { document ->
                    val (title, key) = when (document) {
                        // Each legal document maps to a title and a key, and the key is resolved
                        // into a URL against the app config before opening a WebDocument route.
                        MembershipPurchaseLegalDocument.TERMS -> "服务条款" to "terms"
                        MembershipPurchaseLegalDocument.PRIVACY -> "隐私政策" to "privacy"
                        MembershipPurchaseLegalDocument.MEMBERSHIP_AND_RENEWAL -> "会员及续费协议" to "membership"
                    }
                    onNavigate(AppRoute.WebDocument(title, AndroidLegalPages.resolve(state.appConfig, key)))
                },
                previewSpeedUnit = state.settings.speedUnit,
                onMessageDismissed = membership::dismissMessage,
                onWeChatPurchaseToastFinished = membership::finishPurchaseToast,
            )
        }
        is AppRoute.AddressDetail -> AddressDetailScreen(route, state, onBack, HandleAddressDetailActionHandler(viewModel))
        is DashboardPreviewFavoriteAdd -> DashboardPreviewScreen(route.preview, otherVehicle, onBack, onNavigate)
        is AppRoute.PhoneLogin -> Unit
    }
    // Detail routes start their load after the screen is chosen. The load is skipped when the data
    // center already shows an equal route.
    if (route is AppRoute.TripDetail) {
        // The effect is keyed on the route and reads the state once at launch, so it does not
        // repeat on recomposition.
        LaunchedEffect(route) {
            if (state.dataCenter.activeDetailRoute != route) HandleDataCenterActionHandler(activity.viewModel)(DataCenterAction.LoadTripDetail(route))
        }
    } else if (route is AppRoute.ChargingSessionDetail) {
        // A charging detail route loads its session by session id through the charging handler,
        // not the data center handler.
        LaunchedEffect(route) {
            if (state.dataCenter.activeDetailRoute != route) HandleChargingFeatureActionHandler(activity.viewModel)(ChargingFeatureAction.ShowSession(route.sessionId))
        }
    }
}
