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
import com.telnovel.tesla.data.SharedPreferencesLocalSettingsRepository
import com.telnovel.tesla.data.emptyLiveSnapshot
import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.vehicleble.BluetoothAvailability
import com.telnovel.tesla.vehicleble.VehiclePairingState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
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
    internal val profileVinMembershipCache = dependencies.profileVinMembershipCache
    internal val environmentName = dependencies.environmentName
    internal val settingsRepository: LocalSettingsRepository = SharedPreferencesLocalSettingsRepository(application)

    internal val dataCenterState = MutableStateFlow(DataCenterUiState())
    internal val homeCardsState = MutableStateFlow(HomeCardsUiState())
    internal val addressSearchState = MutableStateFlow(AddressSearchUiState())
    internal val addressDetailMapState = MutableStateFlow(AddressDetailMapUiState())
    internal val applicationForeground = MutableStateFlow(false)
    internal var homeCardsResumed = false
        private set

    private val mutableUiState = MutableStateFlow(
        AppUiState(
            selectedDestination = AppDestination.HOME,
            routeStack = emptyList(),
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
            previewSpeedKilometersPerHour = 0.0,
            oauthState = TeslaOAuthUiState.IDLE,
            oauthErrorMessage = null,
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
            appConfig = appConfigRepository.config.value,
        ),
    )
    val uiState: StateFlow<AppUiState> = mutableUiState.asStateFlow()

    init {
        viewModelScope.launch {
            combine(dataCenterState, homeCardsState, addressSearchState, addressDetailMapState) { data, cards, search, detail ->
                mutableUiState.update {
                    it.copy(dataCenter = data, homeCards = cards, addressSearch = search, addressDetailMap = detail)
                }
            }.collect()
        }
        viewModelScope.launch {
            accountRepository.state.collect { state ->
                val snapshot = state.accountSnapshotOrNull()
                mutableUiState.update {
                    it.copy(
                        account = snapshot?.account ?: it.account,
                        accountVehicles = snapshot?.vehicles ?: emptyList(),
                        accountErrorMessage = (state as? AccountRepositoryState.Error)?.reasonCode,
                        accountRefreshAvailable = state is AccountRepositoryState.Error,
                        accountLoading = state is AccountRepositoryState.Loading || state == AccountRepositoryState.NotLoaded,
                        accountSwitchingVin = (state as? AccountRepositoryState.Ready)?.switchingVin,
                        accountDisconnecting = (state as? AccountRepositoryState.Ready)?.disconnecting == true,
                    )
                }
            }
        }
        viewModelScope.launch { settingsRepository.settings.collect { s -> mutableUiState.update { it.copy(settings = s) } } }
        viewModelScope.launch { appConfigRepository.config.collect { c -> mutableUiState.update { it.copy(appConfig = c) } } }
        viewModelScope.launch { runCatching { accountRepository.refresh() } }
    }

    fun navigate(route: AppRoute) {
        mutableUiState.update { state ->
            if (state.routeStack.lastOrNull() == route) state else state.copy(routeStack = state.routeStack + route)
        }
    }

    /** Pops the top route; false when the stack was already empty. */
    fun navigateBack(): Boolean {
        var popped = false
        mutableUiState.update { state ->
            popped = state.routeStack.isNotEmpty()
            if (popped) state.copy(routeStack = state.routeStack.dropLast(1)) else state
        }
        return popped
    }

    fun back() {
        navigateBack()
    }

    fun selectDestination(destination: AppDestination) {
        mutableUiState.update { it.copy(selectedDestination = destination, routeStack = emptyList()) }
    }

    fun navigateToDataRoute(route: AppRoute) {
        mutableUiState.update { it.copy(selectedDestination = AppDestination.DATA, routeStack = listOf(route)) }
    }

    fun navigateToHomeRoute(route: AppRoute) {
        mutableUiState.update { it.copy(selectedDestination = AppDestination.HOME, routeStack = listOf(route)) }
    }

    fun navigateFromTodayTripWidget() {
        navigateToDataRoute(AppRoute.Trips)
    }

    fun backToDashboard() {
        mutableUiState.update { state ->
            val index = state.routeStack.indexOfLast { it is AppRoute.DashboardRun || it is AppRoute.DashboardPreview }
            if (index < 0) state else state.copy(routeStack = state.routeStack.take(index + 1))
        }
    }

    fun setPreviewSpeed(kilometersPerHour: Double) {
        mutableUiState.update { it.copy(previewSpeedKilometersPerHour = kilometersPerHour) }
    }

    fun updateSettings(settings: LocalSettingsSnapshot) {
        settingsRepository.update(settings)
    }

    fun refreshTeslaAccount() {
        viewModelScope.launch { runCatching { accountRepository.refresh() } }
    }

    fun refreshAppConfig(force: Boolean) {
        viewModelScope.launch { runCatching { appConfigRepository.refreshIfNeeded(force) } }
    }

    fun resumeHomeCards() {
        homeCardsResumed = true
        applicationForeground.value = true
    }

    fun pauseHomeCards() {
        homeCardsResumed = false
        applicationForeground.value = false
    }

    /** The login route on top of the stack, while it is one this view model opened. */
    fun visibleDashboardPreviewFavoriteLogin(): AppRoute.PhoneLogin? =
        uiState.value.routeStack.lastOrNull() as? AppRoute.PhoneLogin

    fun ownsPhoneLogin(route: AppRoute.PhoneLogin): Boolean =
        uiState.value.routeStack.any { it === route }

    fun finishPhoneLogin(route: AppRoute.PhoneLogin, success: Boolean) {
        mutableUiState.update { state -> state.copy(routeStack = state.routeStack.filterNot { it === route }) }
        if (success) {
            route.teslaAuthorizationDestination?.let(::navigate)
            route.dashboardFavoritesDestination?.let(::navigate)
            if (route.openOwnerVehicleManagement) navigate(AppRoute.VehicleManagement)
            refreshTeslaAccount()
        }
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
