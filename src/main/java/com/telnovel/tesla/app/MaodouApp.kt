package com.telnovel.tesla.app

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telnovel.tesla.ExecuteHomeVehicleControlHandler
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
import com.telnovel.tesla.SwitchTeslaProfileReference
import com.telnovel.tesla.ConfirmTeslaVehicleSelection
import com.telnovel.tesla.ScopedVehiclePickerActionHandler
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.MembershipState
import java.util.UUID

/**
 * The app's root: the four tabs with the floating tab bar, the top route of the stack drawn over
 * them, and the app update overlay above everything.
 */
@Composable
internal fun MaodouApp(
    state: AppUiState,
    teslaProfileSlot: String,
    onNavigate: (AppRoute) -> Unit,
    onBack: () -> Unit,
    wideLayout: Boolean,
) {
    val activity = LocalContext.current as MainActivity
    val viewModel = activity.viewModel
    val selection by VehicleBrandRuntime.repository(activity).selection.collectAsStateWithLifecycle()
    val route = state.routeStack.lastOrNull()
    BackHandler(enabled = route != null) { NavigateBackReference(activity)() }
    Box(Modifier.fillMaxSize()) {
        if (route != null) {
            MainAppContent(route, state, onNavigate, onBack, SwitchTeslaProfileReference(activity), activity)
        } else {
            MainAppTabs(state, onNavigate, viewModel, selection)
        }
        AppUpdateOverlay(AppUpdateRuntime.get(activity))
    }
}

@Composable
private fun MainAppTabs(
    state: AppUiState,
    onNavigate: (AppRoute) -> Unit,
    viewModel: MainViewModel,
    selection: VehicleBrandSelection?,
) {
    val tabBarSpace = PaddingValues(bottom = floatingHomeTabBarSpace())
    Box(Modifier.fillMaxSize()) {
        when (state.selectedDestination) {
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
            )
            AppDestination.DATA -> DataCenterScreen(
                appState = state,
                contentPadding = tabBarSpace,
                onNavigate = onNavigate,
                onAction = HandleDataCenterActionHandler(viewModel),
                onChargingAction = HandleChargingFeatureActionHandler(viewModel),
            )
            AppDestination.DASHBOARD_THEMES -> Unit
            AppDestination.PROFILE -> {
                val brand = selection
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
                    ProfileScreen(
                        state = state,
                        contentPadding = tabBarSpace,
                        onNavigate = onNavigate,
                        onRefreshTeslaAccount = RefreshTeslaAccount(viewModel),
                    )
                }
            }
        }
        FloatingHomeTabBar(
            selectedDestination = state.selectedDestination,
            onDestinationSelected = SelectDestination(viewModel),
            modifier = Modifier.align(Alignment.BottomCenter),
            otherVehicle = selection?.isTesla == false,
        )
    }
}

/**
 * The screen of the top route. Routes whose screen is not in the source draw nothing yet.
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
    when (route) {
        is AppRoute.WebDocument -> WebDocumentRouteScreen(
            request = WebDocumentRequestSpec(route.title, route.url),
            onBack = onBack,
            onOpenExternal = { uri -> runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) }.isSuccess },
        )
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
        AppRoute.About -> AboutSettingsScreen(state.settings, onBack, onNavigate)
        AppRoute.LanguageSelection -> LanguageSelectionScreen(state.settings, activity.viewModel::updateSettings, onBack)
        AppRoute.UnitSelection -> UnitSelectionScreen(state.settings, activity.viewModel::updateSettings, onBack)
        AppRoute.OrientationSelection -> OrientationSelectionScreen(state.settings, activity.viewModel::updateSettings, onBack)
        AppRoute.ScreenInfoDisplay -> ScreenInfoDisplayScreen(state.settings, activity.viewModel::updateSettings, onBack)
        AppRoute.CarOwnerGroup -> CarOwnerGroupScreen(activity.viewModel.appConfigRepository, onBack)
        AppRoute.DebugNavigationSteps -> DebugNavigationStepsScreen(state.themeData, state.account, state.settings.speedUnit, onBack)
        AppRoute.NewUserBenefit -> NewUserBenefitScreen(
            onBack = onBack,
            onNavigate = onNavigate,
            accountAuthorized = state.account.status == AccountStatus.CONNECTED,
            onAuthorizationCompleted = RefreshTeslaAccount(activity.viewModel),
            remainingMinutes = state.appConfig.authorizationTrialMinutes(),
        )
        AppRoute.LiveCharging, is AppRoute.ChargingStatus -> CurrentChargingRouteScreen(
            route = route,
            uiState = state,
            onNavigate = onNavigate,
            onBack = onBack,
            onAction = HandleChargingFeatureActionHandler(activity.viewModel),
        )
        AppRoute.VehicleAppearanceClassic -> VehicleAppearanceClassicFeatureScreen(
            hasMembership = state.membership.state == MembershipState.ACTIVE || state.membership.state == MembershipState.TRIAL,
            onBack = onBack,
            onOpenMembership = { onNavigate(AppRoute.Membership) },
            onSaved = onBack,
        )
        is AppRoute.VehiclePicker -> {
            val request = route as? AppRoute.VehiclePicker.Request
            val scoped = ScopedVehiclePickerActionHandler(activity.viewModel)
            VehicleSelectionRouteScreen(
                appState = state,
                mode = when (request?.purpose) {
                    AppRoute.VehiclePicker.Purpose.RESTORE_CURRENT -> VehicleSelectionMode.RESTORE_CURRENT
                    AppRoute.VehiclePicker.Purpose.NAVIGATION_RECEIVER -> VehicleSelectionMode.NAVIGATION_RECEIVER
                    null -> if (state.account.selectedVin == null) VehicleSelectionMode.REQUIRED_BINDING else VehicleSelectionMode.SWITCH_CURRENT
                },
                onBack = onBack,
                onRefresh = RefreshTeslaAccount(activity.viewModel),
                onSelectVehicle = { vin -> if (request != null) scoped(request, ScopedVehiclePickerAction.Select(vin)) else activity.viewModel.selectTeslaVehicle(vin) },
                onSelectionConfirmed = { vin -> if (request != null) scoped(request, ScopedVehiclePickerAction.Confirm(vin)) else ConfirmTeslaVehicleSelection(activity.viewModel)(vin) },
                onOpenAuthorizationManagement = { onNavigate(AppRoute.VehicleManagement) },
            )
        }
        AppRoute.VehicleFinder -> VehicleFinderFeatureScreen(
            appState = state,
            finderState = state.homeCards.vehicleFinder,
            authorizationRequestId = remember(route) { UUID.randomUUID().toString() },
            onBack = onBack,
            onAction = HandleVehicleFinderActionHandler(activity.viewModel),
            onLocationPermissionResult = OnLocationPermissionResultHandler(activity.viewModel),
        )
        AppRoute.VehiclePairing -> VehiclePairingFeatureScreen(
            appState = state,
            bluetoothAvailability = state.bluetoothAvailability,
            pairingState = state.vehiclePairingState,
            storedKey = state.storedVehicleKey,
            onBack = onBack,
            onAction = HandleVehiclePairingActionHandler(activity.viewModel),
            onRefreshAvailability = activity.viewModel::refreshVehicleBleAvailability,
        )
        else -> Unit
    }
    if (route is AppRoute.TripDetail) {
        LaunchedEffect(route) {
            if (state.dataCenter.activeDetailRoute != route) HandleDataCenterActionHandler(activity.viewModel)(DataCenterAction.LoadTripDetail(route))
        }
    } else if (route is AppRoute.ChargingSessionDetail) {
        LaunchedEffect(route) {
            if (state.dataCenter.activeDetailRoute != route) HandleChargingFeatureActionHandler(activity.viewModel)(ChargingFeatureAction.ShowSession(route.sessionId))
        }
    }
}
