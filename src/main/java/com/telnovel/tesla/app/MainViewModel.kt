package com.telnovel.tesla.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.telnovel.tesla.data.EmptyChargingRepository
import com.telnovel.tesla.data.EmptyTripRepository
import com.telnovel.tesla.data.LocalSettingsRepository
import com.telnovel.tesla.data.PhoneAccountSnapshot
import com.telnovel.tesla.data.NetworkVehicleConfigurationRepository
import com.telnovel.tesla.data.OAuthCloudKeyHandoff
import com.telnovel.tesla.data.SelectedVehicleConfigurationLoader
import com.telnovel.tesla.data.TripHistoryCacheOwner
import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.vehicleble.VehicleBleDriveDataSource
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import com.telnovel.tesla.data.SharedPreferencesLocalSettingsRepository
import com.telnovel.tesla.data.emptyLiveSnapshot
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.vehicleble.BluetoothAvailability
import com.telnovel.tesla.vehicleble.VehicleBleManager
import com.telnovel.tesla.vehicleble.VehiclePairingState
import com.telnovel.tesla.vehiclemanagement.TeslaOAuthCompletionResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.time.Instant

internal class MainViewModel(
    application: Application,
    internal val dependencies: MainAppDependencies,
) : AndroidViewModel(application) {
    internal val accountRepository = dependencies.accountRepository
    internal val navigationRepository = dependencies.navigationRepository
    internal val addressRepository = dependencies.addressSearchRepository
    internal val locationRepository = dependencies.locationRepository
    internal val membershipRepository = dependencies.membershipRepository
    internal val tripHistoryRepository = dependencies.tripHistoryRepository
    internal val vehicleCommandRepository = dependencies.commandRepository
    internal val vehicleSettingsRepository = dependencies.vehicleSettingsRepository
    internal val pushNotificationPreferencesRepository = dependencies.notificationPreferencesRepository
    internal val appConfigRepository = dependencies.appConfigRepository
    internal val profileVinMembershipCache = dependencies.confirmedVinMembershipCache
    internal val environmentName = dependencies.environmentName
    internal val settingsRepository: LocalSettingsRepository = SharedPreferencesLocalSettingsRepository(application)
    internal val vehicleBleManager: VehicleBleManager by lazy { MainAppGraph.acquireVehicleBleManager(application) }

    internal val selectedDestination = MutableStateFlow(AppDestination.HOME)
    internal val routeStack = MutableStateFlow<List<AppRoute>>(emptyList())
    internal val oauthState = MutableStateFlow(TeslaOAuthUiState.IDLE)
    internal val oauthErrorMessage = MutableStateFlow<String?>(null)
    internal val dataCenterState = MutableStateFlow(DataCenterUiState())
    internal val homeCardsState = MutableStateFlow(HomeCardsUiState())
    internal val addressSearchState = MutableStateFlow(AddressSearchUiState())
    internal val addressDetailMapState = MutableStateFlow(AddressDetailMapUiState())
    internal val previewSpeedKilometersPerHour = MutableStateFlow(0.0)
    internal val applicationForeground = MutableStateFlow(false)
    internal var homeCardsResumed = false
        private set
    internal val vehicleControlsState = MutableStateFlow(VehicleControlsUiSnapshot())
    internal val vehicleSettingsReadOnlyAccount = MutableStateFlow<AccountRepositoryState?>(null)
    internal val vehicleSettingsRefreshRevision = AtomicLong()
    internal val detailParkingRevision = AtomicLong()
    internal val manualWakePostsInFlight = mutableSetOf<String>()
    internal val finderPhoneTrackingOwners = mutableSetOf<FinderPhoneTrackingOwner>()
    internal val membershipPurchasePreparation = MembershipPurchasePreparation()
    internal val oauthCloudKeyHandoff = OAuthCloudKeyHandoff()
    internal val vehicleConfigurationLoader = SelectedVehicleConfigurationLoader(
        viewModelScope,
        dependencies.realtimeClient?.let(::NetworkVehicleConfigurationRepository),
    )
    internal val bluetoothDriveDataSource by lazy { VehicleBleDriveDataSource(vehicleBleManager) }
    internal var vehicleStatePresentation = VehicleRealtimePresentation()
    internal var activeVehicleSessionKey: SessionKey? = null
    internal var dataCenterVehicleSettingsSessionKey: SessionKey? = null
    internal var vehicleSettingsCheckedOwner: TripHistoryCacheOwner? = null
    internal var pendingHomeControlAuthorization: PendingHomeControlAuthorization? = null
    internal var newUserBenefitAuthorization: NewUserBenefitAuthorization? = null
    internal var previewFavoriteRecovery: DashboardPreviewFavoriteRecovery? = null
    internal var pendingTripDeletionRefresh: TripDeletionRefresh? = null
    internal var tripDetailReturnRefresh: TripDetailReturnRefresh? = null
    internal var oauthAnalytics: AnalyticsAttempt? = null
    internal var pairingAnalytics: AnalyticsAttempt? = null
    internal var phoneBindingBrowserPauseAllowance: String? = null
    internal var finderVehicleLocationReadAt: Long? = null
    internal var tripDetailRequest: Job? = null
    internal var membershipRefreshJob: Job? = null
    internal var membershipPurchasePreparationJob: Job? = null
    internal var finderPhoneLocationJob: Job? = null
    internal var finderPhoneTrackingJob: Job? = null
    internal var finderVehicleLocationJob: Job? = null
    internal var vehicleCatalogRequestJob: Job? = null
    internal var homeControlAuthorizationJob: Job? = null
    internal var vehicleCatalogRequestInFlight = false
    internal var vehicleCatalogRefreshPending = false
    internal var vehicleCatalogForcePending = false
    internal var tripTotalsCatalogRefreshPending = false
    internal var nearbySearch: NearbySearch? = null
    internal var homeChargingReferenceTarget: HomeChargingReferenceTarget? = null
    internal var chargingReferencePricingJob: Job? = null

    /** One nearby-place search; a newer search replaces it, and the older one then stops. */
    internal class NearbySearch

    /** The Tesla session whose vehicle the watch follows; emits on every change of it. */
    internal val wearVehicleChanges: Flow<WearPhoneCompanion.VehicleChange> = accountRepository.state
        .map { state ->
            val account = state.accountSnapshotOrNull()?.account
            val session = account?.toSessionKey(environmentName)
            val issuer = account?.teslaIssuer
            if (session == null || issuer.isNullOrBlank()) null
            else WearPhoneCompanion.VehicleChange(session, issuer, account.authorizationGeneration.orEmpty())
        }
        .filterNotNull()
        .distinctUntilChanged()

    private val mutableUiState = MutableStateFlow(
        AppUiState(
            selectedDestination = selectedDestination.value,
            routeStack = routeStack.value,
            account = AccountSnapshot(AccountStatus.DISCONNECTED, null, null, emptySet(), emptySet()),
            accountVehicles = emptyList(),
            accountErrorMessage = null,
            accountRefreshAvailable = false,
            accountLoading = false,
            accountSwitchingVin = null,
            accountDisconnecting = false,
            membership = MembershipSnapshot(),
            vehicle = null,
            themeData = emptyLiveSnapshot(Instant.now()),
            trips = EmptyTripRepository().aggregate.value,
            charging = EmptyChargingRepository().summary.value,
            settings = settingsRepository.settings.value,
            previewSpeedKilometersPerHour = previewSpeedKilometersPerHour.value,
            oauthState = oauthState.value,
            oauthErrorMessage = oauthErrorMessage.value,
            addressSearch = addressSearchState.value,
            addressDetailMap = addressDetailMapState.value,
            addressTeslaSendState = AddressTeslaSendState.Idle,
            bluetoothAvailability = BluetoothAvailability.NOT_DETERMINED,
            vehiclePairingState = VehiclePairingState.Idle,
            storedVehicleKey = null,
            vehicleControlCatalog = null,
            vehicleControlCatalogLoading = false,
            vehicleControlCatalogError = null,
            vehicleControlExecutionState = VehicleControlExecutionState.Idle,
            homeCards = homeCardsState.value,
            dataCenter = dataCenterState.value,
            appConfig = appConfigRepository.config.value,
        ),
    )
    val uiState: StateFlow<AppUiState> = mutableUiState.asStateFlow()

    init {
        mirror(selectedDestination) { copy(selectedDestination = it) }
        mirror(routeStack) { copy(routeStack = it) }
        mirror(oauthState) { copy(oauthState = it) }
        mirror(oauthErrorMessage) { copy(oauthErrorMessage = it) }
        mirror(dataCenterState) { copy(dataCenter = it) }
        mirror(homeCardsState) { copy(homeCards = it) }
        mirror(addressSearchState) { copy(addressSearch = it) }
        mirror(addressDetailMapState) { copy(addressDetailMap = it) }
        mirror(previewSpeedKilometersPerHour) { copy(previewSpeedKilometersPerHour = it) }
        mirror(vehicleControlsState) {
            copy(
                vehicleControlCatalog = it.catalog,
                vehicleControlCatalogLoading = it.loading,
                vehicleControlCatalogError = it.error,
                vehicleControlExecutionState = it.execution,
                homeChargingActionPending = it.homeActionPending,
                vehicleControlModalSelection = it.modalSelection,
            )
        }
        mirror(settingsRepository.settings) { copy(settings = it) }
        mirror(appConfigRepository.config) { copy(appConfig = it) }
        mirror(vehicleConfigurationLoader.configuration) { copy(vehicleConfiguration = it) }
        mirror(accountRepository.state) { state ->
            val content = state.toAccountContent()
            copy(
                account = content.session.account,
                vehicle = content.session.vehicle,
                accountVehicles = content.vehicles,
                accountErrorMessage = content.errorMessage,
                accountRefreshAvailable = content.refreshAvailable,
                accountLoading = content.loading,
                accountRestored = content.restored,
                accountPreviouslyConnected = accountPreviouslyConnected || content.session.account.status == AccountStatus.CONNECTED,
                accountSwitchingVin = content.switchingVin,
                accountDisconnecting = content.disconnecting,
            )
        }
        membershipRepository?.let { repository -> mirror(repository.membership) { copy(membership = it) } }
        pushNotificationPreferencesRepository?.let { repository ->
            mirror(repository.state) { copy(pushNotificationPreferences = it) }
        }
        runCatching { vehicleBleManager }.onSuccess { ble ->
            mirror(ble.availability) { copy(bluetoothAvailability = it) }
            mirror(ble.state) { copy(vehiclePairingState = it) }
        }
        viewModelScope.launch { runCatching { accountRepository.refresh() } }
    }

    private fun <T> mirror(source: StateFlow<T>, apply: AppUiState.(T) -> AppUiState) {
        mutableUiState.update { it.apply(source.value) }
        viewModelScope.launch { source.collect { value -> mutableUiState.update { it.apply(value) } } }
    }

    fun navigate(route: AppRoute) {
        val stack = routeStack.value
        if (stack.lastOrNull() == route) return
        setRoutes(stack + route)
    }

    /** Pops the top route; false when the stack was already empty. */
    fun navigateBack(): Boolean {
        val stack = routeStack.value
        if (stack.isEmpty()) return false
        setRoutes(stack.dropLast(1))
        return true
    }

    fun back() {
        navigateBack()
    }

    fun selectDestination(destination: AppDestination) {
        setDestination(destination, emptyList())
    }

    fun navigateToDataRoute(route: AppRoute) {
        setDestination(AppDestination.DATA, listOf(route))
    }

    fun navigateToHomeRoute(route: AppRoute) {
        setDestination(AppDestination.HOME, listOf(route))
    }

    /** The widget's trip list: the data tab's own trip section, with no route on top. */
    fun navigateFromTodayTripWidget() {
        dataCenterState.value = dataCenterState.value.copy(selectedSection = DataCenterSection.TRIPS)
        setDestination(AppDestination.DATA, emptyList())
    }

    private fun setDestination(destination: AppDestination, stack: List<AppRoute>) {
        selectedDestination.value = destination
        mutableUiState.update { it.copy(selectedDestination = destination) }
        setRoutes(stack)
    }

    private fun setRoutes(stack: List<AppRoute>) {
        routeStack.value = stack
        mutableUiState.update { it.copy(routeStack = stack) }
    }

    fun setPreviewSpeed(kilometersPerHour: Double) {
        previewSpeedKilometersPerHour.value = kilometersPerHour
    }

    fun updateSettings(settings: LocalSettingsSnapshot) {
        settingsRepository.update(settings)
    }

    fun refreshTeslaAccount() {
        viewModelScope.launch { runCatching { accountRepository.refresh() } }
    }

    fun selectTeslaVehicle(vin: String) {
        viewModelScope.launch { runCatching { accountRepository.selectVehicle(vin) } }
    }

    fun disconnectTeslaAccount() {
        viewModelScope.launch { runCatching { accountRepository.disconnect() } }
    }

    fun refreshAppConfig(force: Boolean) {
        viewModelScope.launch { runCatching { appConfigRepository.refreshIfNeeded(force) } }
    }

    fun refreshVehicleBleAvailability() {
        runCatching { vehicleBleManager.refreshAvailability() }
    }

    fun resumeHomeCards() {
        homeCardsResumed = true
        applicationForeground.value = true
    }

    fun pauseHomeCards() {
        homeCardsResumed = false
        applicationForeground.value = false
    }

    fun handleTeslaOAuthCallback(rawUrl: String) {
        val coordinator = dependencies.oauthCoordinator ?: return
        viewModelScope.launch { applyOAuthCompletion(coordinator.handleCallback(rawUrl), manualRefresh = false) }
    }

    fun cancelTeslaOAuth() {
        val coordinator = dependencies.oauthCoordinator ?: return
        viewModelScope.launch { applyOAuthCompletion(coordinator.cancel(), manualRefresh = false) }
    }

    internal fun applyOAuthCompletion(result: TeslaOAuthCompletionResult, manualRefresh: Boolean) {
        oauthState.value = TeslaOAuthUiState.IDLE
        when (result) {
            is TeslaOAuthCompletionResult.Authorized -> {
                oauthErrorMessage.value = null
                if (routeStack.value.lastOrNull() is AppRoute.VehicleAuthorization) navigateBack()
                refreshTeslaAccount()
            }
            is TeslaOAuthCompletionResult.Failed -> oauthErrorMessage.value = oauthErrorText(result.reasonCode)
            is TeslaOAuthCompletionResult.Cancelled,
            TeslaOAuthCompletionResult.NoPendingRequest -> if (manualRefresh) refreshTeslaAccount()
        }
    }

    /** The login route on top of the stack, while it is one this view model opened. */
    fun visibleDashboardPreviewFavoriteLogin(): AppRoute.PhoneLogin? =
        routeStack.value.lastOrNull() as? AppRoute.PhoneLogin

    fun ownsRequest(search: NearbySearch): Boolean = nearbySearch === search

    fun ownsPhoneLogin(route: AppRoute.PhoneLogin): Boolean =
        routeStack.value.any { it === route }

    fun finishPhoneLogin(route: AppRoute.PhoneLogin, success: Boolean) {
        setRoutes(routeStack.value.filterNot { it === route })
        if (success) {
            route.teslaAuthorizationDestination?.let(::navigate)
            route.dashboardFavoritesDestination?.let(::navigate)
            if (route.openOwnerVehicleManagement) navigate(AppRoute.VehicleManagement)
            refreshTeslaAccount()
        }
    }

    fun verifiedDashboardPreviewFavoriteHandoff(route: AppRoute.PhoneLogin): DashboardPreviewFavoriteHandoff? {
        val session = route.dashboardPreviewFavoriteRecovery?.verifiedSession() ?: return null
        return DashboardPreviewFavoriteHandoff(route, session)
    }

    /** A favorite login still open when the phone session changes moves to the reloaded profile. */
    fun dashboardPreviewFavoriteHandoffOnProfileChange(snapshot: PhoneAccountSnapshot): DashboardPreviewFavoriteHandoff? {
        val login = routeStack.value.lastOrNull() as? AppRoute.PhoneLogin ?: return null
        val recovery = login.dashboardPreviewFavoriteRecovery ?: return null
        if (snapshot.userId == null) return null
        return DashboardPreviewFavoriteHandoff(login, recovery.verifiedSession())
    }

    fun restoreDashboardPreviewFavorite(handoff: DashboardPreviewFavoriteHandoff) {
        val recovery = handoff.recovery
        setDestination(AppDestination.DASHBOARD_THEMES, listOf(recovery.preview))
        val session = handoff.verifiedSession ?: return
        val attempt = handoff.login.dashboardFavoriteAttempt ?: return
        viewModelScope.launch { runCatching { restorePreviewFavorite(recovery, attempt, session) } }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val application = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application
                MainViewModel(application, MainAppGraph.get(application))
            }
        }
    }
}
