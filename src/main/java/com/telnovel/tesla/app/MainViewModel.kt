/*
 * Holds the app's whole screen state and turns user actions into repository calls, navigation
 * changes and background jobs. Many small per-feature MutableStateFlows each own one slice of
 * state, and init mirrors every one of them into a single AppUiState that the UI reads through
 * uiState. Navigation is a selected destination tab plus a route stack of AppRoute values, and
 * many flows check route objects by identity (===) to tell whether their screen is still current.
 * Most async work is launched on viewModelScope and writes its result only after it checks that it
 * still owns that state, through a captured route, request object, revision counter or owner key.
 * Account state, activeVehicleSessionKey and the routes decide which vehicle reads, controls,
 * realtime feeds and OAuth flows may run.
 */
package com.telnovel.tesla.app

import android.app.Application
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telnovel.tesla.auth.AuthorizationPresentation
import com.telnovel.tesla.auth.VehicleAuthorizationRequest
import com.telnovel.tesla.data.AccountMembershipKey
import com.telnovel.tesla.data.CloudKeyRecoveryController
import com.telnovel.tesla.data.DeviceLocationException
import com.telnovel.tesla.data.deniesVehicleSettingsAccess
import com.telnovel.tesla.data.ExternalNavigationLaunchResult
import com.telnovel.tesla.data.ExternalNavigationProvider
import com.telnovel.tesla.data.ExternalNavigationTarget
import com.telnovel.tesla.data.LiveThemeDataRepository
import com.telnovel.tesla.data.PushNotificationPreferencesOwner
import com.telnovel.tesla.data.SharedPreferencesAddressFavoriteStore
import com.telnovel.tesla.data.TripHistoryCacheOwner
import com.telnovel.tesla.data.TripHistoryRepository
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.model.FleetGearObservation
import com.telnovel.tesla.model.LocationAvailability
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.NearbyPlaceKind
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.model.TripDayPage
import com.telnovel.tesla.model.TripPeriod
import com.telnovel.tesla.model.TripRecordingStatus
import com.telnovel.tesla.model.VehicleCommandResult
import com.telnovel.tesla.model.VehicleSettingsSnapshot
import com.telnovel.tesla.ui.parity.IosToastCenter
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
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
import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.vehicleble.VehicleBleDriveDataSource
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import com.telnovel.tesla.data.SharedPreferencesLocalSettingsRepository
import com.telnovel.tesla.data.emptyLiveSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.vehicleble.BluetoothAvailability
import com.telnovel.tesla.vehicleble.VehicleBleManager
import com.telnovel.tesla.vehicleble.VehiclePairingState
import com.telnovel.tesla.vehiclemanagement.TeslaOAuthCompletionResult
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.time.Instant

/**
 * Built only by Factory below, which takes its dependencies from MainAppGraph.get. dependencies
 * stays a property because later members read optional repositories, launchers and configuration
 * values from it directly.
 */
internal class MainViewModel(
    application: Application,
    internal val dependencies: MainAppDependencies,
) : AndroidViewModel(application) {
    /**
     * Repositories are copied out of dependencies once at construction. The membership, trip
     * history, command, vehicle settings and notification preference repositories are used with
     * null checks, so a graph without one of them makes those actions return early instead of
     * failing.
     */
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
    /**
     * Local settings come from SharedPreferences and are not injected, so every instance of this
     * view model on the same Application reads the same stored settings.
     */
    internal val settingsRepository: LocalSettingsRepository = SharedPreferencesLocalSettingsRepository(application)
    /**
     * Acquired lazily. The init block reaches it inside runCatching, so if acquisition throws, the
     * BLE mirrors and the pairing-link collector are never registered and uiState keeps its
     * NOT_DETERMINED and Idle defaults.
     */
    internal val vehicleBleManager: VehicleBleManager by lazy { MainAppGraph.acquireVehicleBleManager(application) }

    /**
     * Each of these flows is mirrored into mutableUiState in init, so writing a new value is
     * enough to update uiState. Callers never need to copy it into AppUiState by hand.
     */
    internal val selectedDestination = MutableStateFlow(AppDestination.HOME)
    internal val routeStack = MutableStateFlow<List<AppRoute>>(emptyList())
    internal val oauthState = MutableStateFlow(TeslaOAuthUiState.IDLE)
    internal val oauthErrorMessage = MutableStateFlow<String?>(null)
    internal val dataCenterState = MutableStateFlow(DataCenterUiState())
    internal val homeCardsState = MutableStateFlow(HomeCardsUiState())
    internal val addressSearchState = MutableStateFlow(AddressSearchUiState())
    internal val addressDetailMapState = MutableStateFlow(AddressDetailMapUiState())
    internal val previewSpeedKilometersPerHour = MutableStateFlow(0.0)
    /**
     * Set true by resumeHomeCards and false by pauseHomeCards. An init collector runs the trip
     * collector each time it turns true, and the automatic dashboard, trip deletion and place-name
     * reconcilers read it as the foreground flag.
     */
    internal val applicationForeground = MutableStateFlow(false)
    /**
     * Only resumeHomeCards and pauseHomeCards change it. reconcileHomeRealtime stops the realtime
     * feed whenever it is false.
     */
    internal var homeCardsResumed = false
        private set
    /**
     * One snapshot for the controls screen, which init splits into six AppUiState fields.
     * Execution ownership is checked by comparing the execution value by identity, so each new
     * Executing claim must be a fresh object.
     */
    internal val vehicleControlsState = MutableStateFlow(VehicleControlsUiSnapshot())
    internal val vehicleSettingsReadOnlyAccount = MutableStateFlow<AccountRepositoryState?>(null)
    /**
     * Incremented for each user-requested settings refresh. The value captured at request time
     * travels with the work, so a later refresh makes earlier ones comparable as stale.
     */
    internal val vehicleSettingsRefreshRevision = AtomicLong()
    /**
     * Bumped by onDashboardParkingSettled whenever the active vehicle reports that it has parked.
     */
    internal val detailParkingRevision = AtomicLong()
    internal val manualWakePostsInFlight = mutableSetOf<String>()
    /**
     * The finder surfaces that currently want live phone location. The tracking job runs while
     * this set is non-empty, and its first element picks the map that finder controls attach to,
     * with HOME_CARD when it is empty.
     */
    internal val finderPhoneTrackingOwners = mutableSetOf<FinderPhoneTrackingOwner>()
    internal val membershipPurchasePreparation = MembershipPurchasePreparation()
    internal val oauthCloudKeyHandoff = OAuthCloudKeyHandoff()
    /**
     * When the dependency graph has no realtime client, the loader gets a null repository instead
     * of a network-backed one.
     */
    internal val vehicleConfigurationLoader = SelectedVehicleConfigurationLoader(
        viewModelScope,
        dependencies.realtimeClient?.let(::NetworkVehicleConfigurationRepository),
    )
    internal val bluetoothDriveDataSource by lazy { VehicleBleDriveDataSource(vehicleBleManager) }
    /**
     * beginRequest on this object hands out the revision that each catalog or modal refresh
     * carries. The presentation object itself is captured too, so replacing this field makes older
     * jobs compare against the object they started with.
     */
    internal var vehicleStatePresentation = VehicleRealtimePresentation()
    /**
     * The vehicle session the home, finder, controls and data screens act for. Almost every
     * request checks it before starting and again before writing results.
     */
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
    /**
     * Set by the cloud key recovery controller when it opens the OAuth browser, and cleared by
     * cancelPhoneBindingAuthorization.
     */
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
    /**
     * Coalescing flags for the vehicle control catalog. While a request is in flight, a further
     * ordinary request sets tripTotalsCatalogRefreshPending and any other sets
     * vehicleCatalogRefreshPending, and a force request is remembered by OR-ing it into
     * vehicleCatalogForcePending.
     */
    internal var vehicleCatalogRequestInFlight = false
    internal var vehicleCatalogRefreshPending = false
    internal var vehicleCatalogForcePending = false
    internal var tripTotalsCatalogRefreshPending = false
    /**
     * Compared by identity in ownsRequest, so only the search object stored here counts as
     * current.
     */
    internal var nearbySearch: NearbySearch? = null
    internal var homeChargingReferenceTarget: HomeChargingReferenceTarget? = null
    internal var chargingReferencePricingJob: Job? = null

    /** One nearby-place search; a newer search replaces it, and the older one then stops. */
    internal class NearbySearch

    /** The Tesla session whose vehicle the watch follows; emits on every change of it. */
    internal val wearVehicleChanges: Flow<WearPhoneCompanion.VehicleChange> = accountRepository.state
        .map { state ->
            val account = state.accountSnapshotOrNull()?.account
            // A change is produced only when the account yields a session key and a non-blank
            // issuer. A missing authorizationGeneration becomes an empty string, and
            // distinctUntilChanged drops repeats that compare equal, so the watch hears only real
            // switches.
            val session = account?.toSessionKey(environmentName)
            val issuer = account?.teslaIssuer
            if (session == null || issuer.isNullOrBlank()) null
            else WearPhoneCompanion.VehicleChange(session, issuer, account.authorizationGeneration.orEmpty())
        }
        .filterNotNull()
        .distinctUntilChanged()

    /**
     * Seed state built from the current values of each source and a disconnected placeholder
     * account. The mirrors in init overwrite every mirrored field right away, so these values are
     * seen only before init finishes.
     */
    internal val mutableUiState = MutableStateFlow(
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
    /**
     * The only public read path for the UI. Writes go through the per-feature flows or
     * mutableUiState.update.
     */
    val uiState: StateFlow<AppUiState> = mutableUiState.asStateFlow()

    /**
     * Kotlin runs property initializers and init blocks in their textual order. This block
     * therefore runs before the fields declared further down in the class, such as
     * liveThemeDataRepository or pendingFinderAuthorization, receive their initial values.
     */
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
        // The controls snapshot fans out into separate AppUiState fields, so the UI never has to
        // read vehicleControlsState itself.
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
        // Account state is turned into account content once, and every account-related field is
        // copied from that single result so they stay consistent.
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
        // Optional repositories are mirrored only when the graph provides them. Otherwise their
        // AppUiState fields keep the defaults from the seed state.
        membershipRepository?.let { repository -> mirror(repository.membership) { copy(membership = it) } }
        pushNotificationPreferencesRepository?.let { repository ->
            mirror(repository.state) { copy(pushNotificationPreferences = it) }
        }
        vehicleSettingsRepository?.let { repository -> mirror(repository.state) { copy(vehicleSettings = it) } }
        // runCatching guards the first access to the lazy BLE manager. On success, availability
        // and pairing state are mirrored and a pairing-link collector is started.
        runCatching { vehicleBleManager }.onSuccess { ble ->
            mirror(ble.availability) { copy(bluetoothAvailability = it) }
            mirror(ble.state) { copy(vehiclePairingState = it) }
            // Every pair of pairing state and link state is combined through a new
            // VehicleLinkPairing's pair function and handed to PairingLinkCollector.
            viewModelScope.launch { combine(ble.state, ble.linkState, VehicleLinkPairing()::pair).collect(PairingLinkCollector(this@MainViewModel)) }
        }
    }

    /**
     * The current value is applied synchronously so uiState is correct as soon as init returns.
     * StateFlow.collect then delivers that same value again, which only repeats the same copy, so
     * apply must stay a pure function of its input.
     */
    private fun <T> mirror(source: StateFlow<T>, apply: AppUiState.(T) -> AppUiState) {
        mutableUiState.update { it.apply(source.value) }
        viewModelScope.launch { source.collect { value -> mutableUiState.update { it.apply(value) } } }
    }

    /**
     * Duplicate guard uses equality, not identity. Pushing a route equal to the current top is
     * ignored, so [Home, X] plus an equal X stays [Home, X].
     */
    fun navigate(route: AppRoute) {
        val stack = routeStack.value
        if (stack.lastOrNull() == route) return
        setRoutes(stack + route)
    }

    /** Pops the top route; false when the stack was already empty. */
    fun navigateBack(): Boolean {
        // Apart from the detail bookkeeping below, this only drops the top route. The destination
        // tab never changes here.
        val stack = routeStack.value
        if (stack.isEmpty()) return false
        // Leaving a detail as its own 返回 (CloseDetail) does, so the same link opened again loads it anew.
        if (stack.last() == dataCenterState.value.activeDetailRoute) dataCenterState.value = dataCenterState.value.copy(activeDetailRoute = null)
        setRoutes(stack.dropLast(1))
        return true
    }

    /**
     * Same as navigateBack, for callers that do not need the Boolean result.
     */
    fun back() {
        navigateBack()
    }

    /**
     * Switching tabs always starts the new tab with an empty route stack.
     */
    fun selectDestination(destination: AppDestination) {
        setDestination(destination, emptyList())
    }

    /**
     * Replaces the whole stack with exactly this one route under the DATA tab. Routes that were
     * open before are dropped, not kept below it.
     */
    fun navigateToDataRoute(route: AppRoute) {
        setDestination(AppDestination.DATA, listOf(route))
    }

    fun navigateToHomeRoute(route: AppRoute) {
        setDestination(AppDestination.HOME, listOf(route))
    }

    /** The widget's trip list: the data tab's own trip section, with no route on top. */
    fun navigateFromTodayTripWidget() {
        // The section is set before the destination change, so the data tab opens already showing
        // trips.
        dataCenterState.value = dataCenterState.value.copy(selectedSection = DataCenterSection.TRIPS)
        setDestination(AppDestination.DATA, emptyList())
        // Before any account snapshot (offline cold start), the widget's trips kept on disk are browsed.
        if (accountRepository.state.value.canWaitForColdTripAccess()) browseOfflineWidgetTrips(TripPeriod.DAY, 0)
    }

    /**
     * selectedDestination and uiState are written together. The mirror would update uiState only
     * when its collector runs later, so the direct update keeps both in step at once.
     */
    internal fun setDestination(destination: AppDestination, stack: List<AppRoute>) {
        selectedDestination.value = destination
        mutableUiState.update { it.copy(selectedDestination = destination) }
        setRoutes(stack)
    }

    /**
     * Every stack change goes through here. routeStack and uiState.routeStack are always replaced
     * as a whole list, never changed in place, which is what identity checks against
     * routeStack.value rely on.
     */
    internal fun setRoutes(stack: List<AppRoute>) {
        routeStack.value = stack
        mutableUiState.update { it.copy(routeStack = stack) }
    }

    fun setPreviewSpeed(kilometersPerHour: Double) {
        previewSpeedKilometersPerHour.value = kilometersPerHour
    }

    fun updateSettings(settings: LocalSettingsSnapshot) {
        settingsRepository.update(settings)
    }

    /**
     * The refresh result reaches the UI only through the account state mirror. Failures are
     * swallowed here.
     */
    fun refreshTeslaAccount() {
        viewModelScope.launch { runCatching { accountRepository.refresh() } }
    }

    /**
     * Selection runs as a VehicleSelectionTask on viewModelScope. The caller gets no result back.
     */
    fun selectTeslaVehicle(vin: String) {
        viewModelScope.launch { VehicleSelectionTask(null, this@MainViewModel, vin).run() }
    }

    fun disconnectTeslaAccount() {
        viewModelScope.launch { runCatching { accountRepository.disconnect() } }
    }

    fun refreshAppConfig(force: Boolean = false) {
        viewModelScope.launch { runCatching { appConfigRepository.refreshIfNeeded(force) } }
    }

    /**
     * Safe to call before or after a failed BLE manager acquisition, since runCatching absorbs the
     * lazy initializer's throw.
     */
    fun refreshVehicleBleAvailability() {
        runCatching { vehicleBleManager.refreshAvailability() }
    }

    /**
     * Marks the home cards as visible and the app as foreground. The realtime feed itself is
     * started only by reconcileHomeRealtime.
     */
    fun resumeHomeCards() {
        homeCardsResumed = true
        applicationForeground.value = true
    }

    fun pauseHomeCards() {
        homeCardsResumed = false
        applicationForeground.value = false
    }

    /**
     * Without an OAuth coordinator the callback URL is ignored.
     */
    fun handleTeslaOAuthCallback(rawUrl: String) {
        val coordinator = dependencies.oauthCoordinator ?: return
        // The returning browser moves a launched home-control or finder flow to CALLBACK, so the account refresh
        // that completes it does not cancel it.
        pendingHomeControlAuthorization?.acceptCallback()
        // Only BROWSER and AWAY advance to CALLBACK. A finder flow still in FORM or already
        // VERIFIED keeps its phase.
        pendingFinderAuthorization?.takeIf { it.phase == FinderOAuthPhase.BROWSER || it.phase == FinderOAuthPhase.AWAY }
            ?.phase = FinderOAuthPhase.CALLBACK
        // The completion runs with manualRefresh false, so a cancelled or unmatched callback does
        // not trigger an account refresh.
        viewModelScope.launch { applyOAuthCompletion(coordinator.handleCallback(rawUrl), manualRefresh = false) }
    }

    fun cancelTeslaOAuth() {
        val coordinator = dependencies.oauthCoordinator ?: return
        viewModelScope.launch { applyOAuthCompletion(coordinator.cancel(), manualRefresh = false) }
    }

    /**
     * oauthState returns to IDLE for every kind of result before any branch runs. Each pending
     * flow is matched to the result by its requestId, so one callback can complete at most the
     * flows that were opened with that id.
     */
    internal fun applyOAuthCompletion(result: TeslaOAuthCompletionResult, manualRefresh: Boolean) {
        oauthState.value = TeslaOAuthUiState.IDLE
        when (result) {
            is TeslaOAuthCompletionResult.Authorized -> {
                oauthErrorMessage.value = null
                val verified = result.verifiedAccount
                // The flow this callback completes is verified against the refreshed account and handed on.
                pendingFinderAuthorization?.takeIf { it.route.requestId == result.requestId && it.phase == FinderOAuthPhase.CALLBACK }
                    ?.takeIf { verified != null && it.proof.acceptOAuth(verified, requiresSelection = false) }?.let { finder ->
                        finder.phase = FinderOAuthPhase.VERIFIED
                        // A resumable control is stored only when the verified account gives an
                        // owner and the proof allows resuming. resumeVerifiedFinderControl
                        // consumes this pair later.
                        finder.proof.verifiedOwner(verified!!.account)?.takeIf(finder.proof::canResumeControl)
                            ?.let { verifiedFinderControl = finder.proof to finder.proof.operation }
                    }
                // Home control flows match on requestId alone and must accept the verified account
                // for this environment. The completion job is stored so
                // cancelHomeControlAuthorization can stop it.
                pendingHomeControlAuthorization?.takeIf { it.route.requestId == result.requestId }
                    ?.takeIf { verified != null && it.acceptVerified(verified.account, environmentName) }?.let { pending ->
                        homeControlAuthorizationJob = viewModelScope.launch {
                            runCompleteHomeControlAuthorization(pending, verified!!, pending.operation as? HomeAuthorizedOperation.Modal,
                                result.requestId, pending.operation)
                        }
                    }
                // The phone binding callback is cleared before it is invoked, so it fires at most
                // once. It reports true only when a verified account came back.
                pendingPhoneBindingAuthorization?.takeIf { it.id == result.requestId }?.let { binding ->
                    pendingPhoneBindingAuthorization = null
                    binding.onResult(verified != null)
                }
                // An authorization screen still on top is popped before the account refresh
                // starts.
                if (routeStack.value.lastOrNull() is AppRoute.VehicleAuthorization) navigateBack()
                refreshTeslaAccount()
            }
            is TeslaOAuthCompletionResult.Failed -> oauthErrorMessage.value = oauthErrorText(result.reasonCode)
            is TeslaOAuthCompletionResult.Cancelled,
            TeslaOAuthCompletionResult.NoPendingRequest -> if (manualRefresh) refreshTeslaAccount()
        }
        // Any result other than Authorized ends a pending phone binding, whose callback then
        // receives false.
        if (result !is TeslaOAuthCompletionResult.Authorized) cancelPhoneBindingAuthorization()
    }

    /** The login route on top of the stack, while it is one this view model opened. */
    fun visibleDashboardPreviewFavoriteLogin(): AppRoute.PhoneLogin? =
        routeStack.value.lastOrNull() as? AppRoute.PhoneLogin

    /**
     * Identity comparison, so only the exact search object stored in nearbySearch counts as
     * current, even if another compares equal.
     */
    fun ownsRequest(search: NearbySearch): Boolean = nearbySearch === search

    /**
     * The login route may be anywhere in the stack, not only on top, and must be this exact
     * object.
     */
    fun ownsPhoneLogin(route: AppRoute.PhoneLogin): Boolean =
        routeStack.value.any { it === route }

    /**
     * The login route is removed wherever it sits. On success the follow-on routes are pushed in a
     * fixed order: authorization destination, then favorites destination, then vehicle management.
     */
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
        // No handoff unless the route carries a recovery whose verifiedSession is non-null.
        val session = route.dashboardPreviewFavoriteRecovery?.verifiedSession() ?: return null
        return DashboardPreviewFavoriteHandoff(route, session)
    }

    /** A favorite login still open when the phone session changes moves to the reloaded profile. */
    fun dashboardPreviewFavoriteHandoffOnProfileChange(snapshot: PhoneAccountSnapshot): DashboardPreviewFavoriteHandoff? {
        val login = routeStack.value.lastOrNull() as? AppRoute.PhoneLogin ?: return null
        val recovery = login.dashboardPreviewFavoriteRecovery ?: return null
        // A profile with no userId gives no handoff. The verified session may still be null, and
        // restoreDashboardPreviewFavorite then only reopens the preview.
        if (snapshot.userId == null) return null
        return DashboardPreviewFavoriteHandoff(login, recovery.verifiedSession())
    }

    /**
     * Always moves to the dashboard themes tab with the preview route, even when the favorite
     * itself cannot be restored.
     */
    fun restoreDashboardPreviewFavorite(handoff: DashboardPreviewFavoriteHandoff) {
        val recovery = handoff.recovery
        setDestination(AppDestination.DASHBOARD_THEMES, listOf(recovery.preview))
        // The favorite is restored only with both a verified session and a recorded attempt.
        // Errors in the launched restore are swallowed.
        val session = handoff.verifiedSession ?: return
        val attempt = handoff.login.dashboardFavoriteAttempt ?: return
        viewModelScope.launch { runCatching { restorePreviewFavorite(recovery, attempt, session) } }
    }

    /**
     * FORM is the starting phase. handleTeslaOAuthCallback moves BROWSER or AWAY to CALLBACK, and
     * applyOAuthCompletion moves a matching CALLBACK to VERIFIED.
     */
    enum class FinderOAuthPhase { FORM, BROWSER, AWAY, CALLBACK, VERIFIED }

    /** A finder OAuth flow: its route, the account proof it started from and the stack it was opened on. */
    internal class PendingFinderAuthorization(
        val route: AppRoute.VehicleAuthorization,
        val proof: FinderAuthorization,
        val authorizationRoutes: List<AppRoute>,
        val cloudKeyNavigation: AppRoute? = null,
    ) {
        /**
         * Mutable, because the callback and completion handlers advance it while the pending
         * object stays the same.
         */
        var phase = FinderOAuthPhase.FORM
    }

    /**
     * Although a data class, a request is tracked by identity through
     * isFinderVehicleRequestActive, so two equal requests are still separate reads. A non-null
     * wakeOwner allows waking, and navigationOwner marks a read started for navigation.
     */
    internal data class FinderVehicleLocationRequest(
        val forceRefresh: Boolean,
        val wakeOwner: HomeControlOwner? = null,
        val navigationOwner: HomeControlOwner? = null,
    )

    /**
     * Binds a wake to the session it began on. The job is assigned after launch so
     * retireUnownedManualVehicleWake can cancel it.
     */
    internal class ManualVehicleWake(val session: SessionKey) {
        var job: Job? = null
    }

    /**
     * Data class equality compares session, issuer and authorization generation. A new
     * authorization on the same vehicle therefore yields an owner that no longer matches
     * operations begun under the old one.
     */
    internal data class VehicleCommandOwner(
        val session: SessionKey,
        val issuer: String?,
        val authorizationGeneration: String?,
    )

    /**
     * catalogSettled lets the command coroutine wait until the follow-up catalog refresh finishes.
     * finishVehicleControlOperation and every early exit of refreshVehicleControlCatalog complete
     * it.
     */
    internal class VehicleControlOperation(val owner: VehicleCommandOwner) {
        val catalogSettled = CompletableDeferred<Unit>()
    }

    /**
     * A var that starts from the dependency graph. Every use goes through ?., so a null value
     * turns off dashboard theme updates.
     */
    internal var liveThemeDataRepository: LiveThemeDataRepository? = dependencies.liveThemeDataRepository
    /**
     * The pairing run that owns the BLE flow, compared by identity together with account
     * permission in ownsVehiclePairingOperation.
     */
    internal var vehiclePairingAttempt: VehiclePairingAttempt? = null
    internal var vehiclePairingJob: Job? = null
    /**
     * At most one finder OAuth flow at a time. startFinderAuthorization replaces it, and
     * cancelFinderAuthorization or a picker selection the proof rejects clears it.
     */
    internal var pendingFinderAuthorization: PendingFinderAuthorization? = null
    internal var finderNavigationOfferOwner: HomeControlOwner? = null
    internal var finderNavigationReadOwner: HomeControlOwner? = null
    internal var finderVehicleLocationOwner: HomeControlOwner? = null
    /**
     * The active request is the one whose result may be applied. The pending one holds the latest
     * request that arrived while a read was running, and each newer one overwrites it.
     */
    internal var finderVehicleLocationActive: FinderVehicleLocationRequest? = null
    internal var finderVehicleLocationPending: FinderVehicleLocationRequest? = null
    /**
     * Set by applyOAuthCompletion once a finder OAuth flow has been verified. It holds the proof
     * and operation for resumeVerifiedFinderControl to run.
     */
    internal var verifiedFinderControl: Pair<FinderAuthorization, FinderOperation>? = null
    internal var finderControlJob: Job? = null
    internal var pendingPhoneBindingAuthorization: PendingPhoneBindingAuthorization? = null
    /**
     * vehicleControlOperation is the command that currently owns results.
     * pendingVehicleControlSettlement is a command waiting for a catalog refresh that was deferred
     * because another request was in flight.
     */
    internal var vehicleControlOperation: VehicleControlOperation? = null
    internal var pendingVehicleControlSettlement: VehicleControlOperation? = null
    internal var pendingHomeVehicleControl: HomeVehicleControlRequest? = null
    /**
     * A deferred trip read, run and cleared once by resumePendingVehicleSettingsTripRead.
     */
    internal var pendingVehicleSettingsTripRead: (() -> Unit)? = null
    internal var manualVehicleWake: ManualVehicleWake? = null
    /**
     * Present only while a dashboard was opened automatically from a gear observation. It records
     * which dashboard route and owner that entry belongs to.
     */
    internal var automaticDashboardEntry: HomeDashboardAutomaticEntry? = null
    internal var offlineWidgetOwner: TripHistoryCacheOwner? = null
    internal var offlineWidgetJob: Job? = null
    internal var tripHistoryJob: Job? = null
    /**
     * Bumped by retireTripHistoryRequest. Results carry the value from their start and are dropped
     * once it has moved on.
     */
    internal var tripHistoryRevision = 0L
    /**
     * Owner, window and offset of the trip read currently in flight, compared as a whole in
     * isCurrentTripHistoryRequest.
     */
    internal var tripHistoryRequest: Triple<TripPeriodOwner, TripPeriodWindow, Int>? = null
    internal var modalControlRefreshJob: Job? = null
    internal var batteryRefreshJob: Job? = null
    internal var homeCardsJob: Job? = null
    internal var dataCenterReadJob: Job? = null
    internal var locationRefreshJob: Job? = null
    internal var addressDetailJob: Job? = null
    /**
     * Bumped for each new route request on an address detail, so route results that arrive late no
     * longer match.
     */
    internal var addressDetailRevision = 0L
    internal var savedPlaceNavigationJob: Job? = null
    /**
     * Owner the battery card was last loaded for. reconcileHomeBatteryOwner clears and reloads the
     * card when it changes.
     */
    internal var homeBatteryOwner: HomeControlOwner? = null
    internal var currentLocation: DeviceLocationFix? = null
    /**
     * Compose state rather than a flow. updateDashboardVehicleSession sets it to the uppercased
     * selected VIN, or null without an account.
     */
    internal var vehicleDefaultExteriorKey by mutableStateOf<String?>(null)
    internal val tripPeriodSnapshots = TripPeriodSnapshots()
    internal val suspendedAddressDetails = mutableMapOf<AppRoute, AddressDetailMapUiState>()
    /**
     * A search page owns the phone bias only while it still matches the current routes, tab and
     * selected brand.
     */
    internal val addressSearchPhoneBias = AddressSearchPhoneBias(
        ownsPage = { page -> page.matches(routeStack.value, selectedDestination.value, selectedBrand()) },
        now = Instant::now,
        elapsedRealtimeMilliseconds = SystemClock::elapsedRealtime,
    )
    /**
     * Phone location for an address detail. A coordinate is published only while the same route
     * object is still on top, because the fix can arrive after the user has left.
     */
    internal val addressDetailPhoneLocation = AddressDetailPhoneLocation(
        scope = viewModelScope,
        repository = locationRepository,
        ownsRoute = { route -> routeStack.value.lastOrNull() === route },
        publish = { route, coordinate ->
            if (routeStack.value.lastOrNull() === route) {
                addressDetailMapState.value = addressDetailMapState.value.copy(phoneLocationCoordinate = coordinate)
            }
        },
    )
    /**
     * Null when there is no trip history repository. Widget syncing then does nothing.
     */
    private val todayTripWidgetUpdates by lazy {
        tripHistoryRepository?.let { TodayTripWidgetUpdates(application, viewModelScope, it) }
    }

    /**
     * Null when no brand is selected.
     */
    private fun selectedBrand(): String? = VehicleBrandRuntime.repository(getApplication()).selection.value?.brand

    /**
     * Null until the account repository holds a snapshot with an account.
     */
    private fun currentAccount(): AccountSnapshot? = accountRepository.state.value.accountSnapshotOrNull()?.account

    /** Tesla data routes are open unless another vehicle brand is selected. */
    fun allowsTeslaDataRoutes(): Boolean =
        VehicleBrandRuntime.repository(getApplication()).selection.value?.isTesla != false

    /**
     * Returns the account only while the given owner still matches it in this environment.
     */
    fun currentHomeAccount(owner: HomeControlOwner): AccountSnapshot? =
        currentAccount()?.takeIf { owner.matches(it, environmentName) }

    /**
     * Null without an account, for a null session, or when the account's own session key differs.
     * The owner captures issuer and generation for the later equality check.
     */
    fun vehicleCommandOwner(session: SessionKey?): VehicleCommandOwner? {
        val account = currentAccount() ?: return null
        if (session == null || account.toSessionKey(environmentName) != session) return null
        return VehicleCommandOwner(session, account.teslaIssuer, account.authorizationGeneration)
    }

    /**
     * The operation must be the registered one and its owner must still equal the one rebuilt from
     * the current account. An account switch or re-authorization therefore ends ownership.
     */
    fun ownsVehicleControlOperation(operation: VehicleControlOperation): Boolean =
        vehicleControlOperation === operation && vehicleCommandOwner(operation.owner.session) == operation.owner

    /**
     * The deferred is completed on every call, even when the operation was already replaced, so no
     * coroutine waiting on catalogSettled is left waiting. A second complete has no effect.
     */
    fun finishVehicleControlOperation(operation: VehicleControlOperation) {
        if (vehicleControlOperation === operation) vehicleControlOperation = null
        if (pendingVehicleControlSettlement === operation) pendingVehicleControlSettlement = null
        operation.catalogSettled.complete(Unit)
    }

    fun pushNotificationPreferencesOwner(state: AccountRepositoryState): PushNotificationPreferencesOwner? =
        state.accountSnapshotOrNull()?.account?.pushNotificationPreferencesOwner(environmentName)

    /**
     * Ownership depends on both the routes and the current phone session.
     */
    fun ownsNewUserBenefit(
        authorization: NewUserBenefitAuthorization,
        routes: List<AppRoute> = routeStack.value,
    ): Boolean = authorization.owns(routes, newUserBenefitPhoneSession())

    /**
     * A logged-out phone account gives an empty user id rather than null.
     */
    private fun newUserBenefitPhoneSession(): NewUserBenefitPhoneSession =
        PhoneAccountRuntime.current(getApplication()).repository.state.value
            .let { NewUserBenefitPhoneSession(it.userId.orEmpty(), it.sessionGeneration) }

    fun showNewUserBenefitAuthorizationResult(benefit: NewUserBenefitAuthorization) {
        if (newUserBenefitAuthorization === benefit) newUserBenefitAuthorization = null
        if (routeStack.value.lastOrNull() === benefit.route) navigateBack()
        refreshTeslaAccount()
    }

    /**
     * Acts only while the route is still on top. The login remembers the route as its follow-on
     * destination only if it is a VehicleAuthorization.
     */
    fun requirePhoneLoginForTesla(route: AppRoute, action: TeslaAuthorizationAction.StartOAuth) {
        if (routeStack.value.lastOrNull() != route) return
        navigate(AppRoute.PhoneLogin(teslaAuthorizationDestination = route as? AppRoute.VehicleAuthorization))
    }

    // Finder authorization, location and controls.

    fun cancelFinderAuthorization() {
        // Only drops the pending flow. The authorization route stays on the stack.
        pendingFinderAuthorization = null
    }

    /**
     * Either the authorization route itself or its cloud key navigation route, found by identity
     * anywhere in the routes, counts as owned.
     */
    fun ownsRoutes(authorization: PendingFinderAuthorization, routes: List<AppRoute>): Boolean =
        routes.any { it === authorization.route } || routes.any { it === authorization.cloudKeyNavigation }

    /**
     * Also requires the account's selected VIN, normalized, to equal the VIN the proof began with,
     * so switching vehicles ends ownership.
     */
    fun ownsCloudKeyNavigation(authorization: PendingFinderAuthorization, account: AccountSnapshot?): Boolean =
        routeStack.value.any { it === authorization.cloudKeyNavigation } &&
            account?.selectedVin.normalizedVinOrNull() == authorization.proof.initialVin

    /** The account the finder card and map act for, while Tesla data routes are open. */
    fun finderMapAccount(): AccountSnapshot? =
        currentAccount()?.takeIf { allowsTeslaDataRoutes() }

    fun finderNavigationOwner(): HomeControlOwner? =
        currentAccount()?.let { HomeControlOwner.from(it, environmentName) }

    /**
     * The card state is written only if an offer is actually showing.
     */
    fun clearFinderNavigationOffer() {
        finderNavigationOfferOwner = null
        val finder = homeCardsState.value.vehicleFinder
        if (finder.navigationOffer != null) {
            homeCardsState.value = homeCardsState.value.copy(vehicleFinder = finder.copy(navigationOffer = null))
        }
    }

    /**
     * Both the owner and a known vehicle coordinate are required. The offer id comes from
     * elapsedRealtime, so each offer is distinct and a tap on an older one is rejected in
     * handleVehicleFinderAction.
     */
    fun offerFinderNavigation(owner: HomeControlOwner) {
        if (finderNavigationOwner() != owner) return
        val finder = homeCardsState.value.vehicleFinder
        finder.coordinate ?: return
        finderNavigationOfferOwner = owner
        homeCardsState.value = homeCardsState.value.copy(
            vehicleFinder = finder.copy(
                navigationOffer = VehicleFinderNavigationOffer(
                    id = SystemClock.elapsedRealtime(),
                    options = dependencies.navigationLauncher.availableProviders()
                        .map { ExternalNavigationOption(it.name, it.finderDisplayName(), true) },
                    stale = finder.loadState == VehicleFinderLoadState.STALE,
                ),
            ),
        )
    }

    /**
     * Repeats a navigation read after authorization, only for the owner recorded by
     * StartNavigation and only while location may be read.
     */
    fun refreshFinderNavigationAfterAuthorization() {
        val owner = finderNavigationReadOwner ?: return
        val key = activeVehicleSessionKey ?: return
        if (finderNavigationOwner() != owner || !canReadFinderVehicleLocation(key)) return
        // Forced refresh, so the coordinate handed to navigation is not an old one.
        refreshVehicleLocation(key, FinderVehicleLocationRequest(forceRefresh = true, navigationOwner = owner), false)
    }

    /**
     * Clears the stored control and stops any control job already running.
     */
    fun cancelVerifiedFinderControl() {
        verifiedFinderControl = null
        finderControlJob?.cancel()
        finderControlJob = null
    }

    /**
     * The stored control is consumed only when every lookup succeeds, and a missing command clears
     * it through cancelVerifiedFinderControl. Other early returns, such as no account yet, leave
     * it stored for a later call.
     */
    fun resumeVerifiedFinderControl() {
        val (proof, operation) = verifiedFinderControl ?: return
        val account = currentAccount() ?: return
        val owner = proof.verifiedOwner(account) ?: return
        val command = operation.command ?: return cancelVerifiedFinderControl()
        val repository = vehicleCommandRepository ?: return
        val session = account.toSessionKey(environmentName) ?: return
        val map = finderPhoneTrackingOwners.firstOrNull() ?: FinderPhoneTrackingOwner.HOME_CARD
        verifiedFinderControl = null
        // The routes list, map owner and framing revision are captured here so
        // runFinderControlOwnsControl can later tell whether the user moved on.
        val routes = routeStack.value
        val revision = homeCardsState.value.vehicleFinder.mapFramingRevision
        finderControlJob = viewModelScope.launch {
            runFinderControlInternal(repository, session, command, operation, owner, routes, map, revision)
        }
    }

    /**
     * Ownership requires the same routes list object, so any navigation breaks it. It also needs
     * the same session, a map that is HOME_CARD or still tracking, an unchanged map framing
     * revision, and an account whose owner matches with all the operation's scopes granted.
     */
    fun runFinderControlOwnsControl(
        routes: List<AppRoute>,
        session: SessionKey,
        map: FinderPhoneTrackingOwner,
        mapRevision: Long,
        operation: FinderOperation,
        owner: HomeControlOwner,
    ): Boolean = routeStack.value === routes &&
        activeVehicleSessionKey == session &&
        (map == FinderPhoneTrackingOwner.HOME_CARD || map in finderPhoneTrackingOwners) &&
        homeCardsState.value.vehicleFinder.mapFramingRevision == mapRevision &&
        currentAccount()?.let { HomeControlOwner.from(it, environmentName) == owner && it.grantedScopes.containsAll(operation.scopes) } == true

    /**
     * Location reads need the data routes open, the same active session, a vehicle location
     * repository and the vehicle_location scope on the current account.
     */
    fun canReadFinderVehicleLocation(sessionKey: SessionKey): Boolean =
        allowsTeslaDataRoutes() && activeVehicleSessionKey == sessionKey &&
            dependencies.vehicleLocationRepository != null &&
            currentAccount()?.let { "vehicle_location" in it.grantedScopes } == true

    fun isFinderVehicleRequestActive(request: FinderVehicleLocationRequest): Boolean =
        finderVehicleLocationActive === request

    /**
     * Only requests that carry a wake owner may wake the vehicle, and only for the current session
     * and finder owner.
     */
    fun canWakeFinderVehicle(sessionKey: SessionKey, request: FinderVehicleLocationRequest): Boolean =
        request.wakeOwner != null && activeVehicleSessionKey == sessionKey && finderNavigationOwner() == request.wakeOwner

    /** Wakes the vehicle before a forced location read when its catalog reports it asleep. */
    suspend fun ensureFinderVehicleAwake(sessionKey: SessionKey, request: FinderVehicleLocationRequest) {
        val repository = vehicleCommandRepository ?: return
        if (!canWakeFinderVehicle(sessionKey, request)) return
        // Cancellation is rethrown. Any other catalog failure ends the wake attempt silently, and
        // the location read then goes ahead without waking.
        val catalog = runCatching { repository.catalog(sessionKey, forceRefresh = true) }
            .onFailure { if (it is CancellationException) throw it }.getOrNull() ?: return
        // Either state, asleep or offline, compared without case, counts as needing a wake.
        val asleep = catalog.connectivityState.equals("asleep", ignoreCase = true) ||
            catalog.connectivityState.equals("offline", ignoreCase = true)
        if (!asleep) return
        // The wake command's result is not inspected. awaitManualVehicleWake then polls forced
        // catalog reads while the request stays active and wakeable.
        repository.execute(sessionKey, "wake_vehicle")
        awaitManualVehicleWake(
            vin = sessionKey.vin,
            ownsWake = { isFinderVehicleRequestActive(request) && canWakeFinderVehicle(sessionKey, request) },
            refreshFleetCatalog = { runCatching { repository.catalog(sessionKey, forceRefresh = true) }.getOrNull() },
        )
    }

    /**
     * Only one read runs at a time. If a job is active and this call is not queued, the request is
     * stored as pending and replaces any earlier pending one, so only the newest waits.
     */
    fun refreshVehicleLocation(sessionKey: SessionKey, request: FinderVehicleLocationRequest, queued: Boolean) {
        val repository = dependencies.vehicleLocationRepository ?: return
        val owner = finderNavigationOwner() ?: return
        if (!canReadFinderVehicleLocation(sessionKey)) return
        if (finderVehicleLocationJob?.isActive == true && !queued) {
            finderVehicleLocationPending = request
            return
        }
        // The active request is recorded before launch so isFinderVehicleRequestActive sees it as
        // soon as the job starts.
        finderVehicleLocationActive = request
        val previous = homeCardsState.value.vehicleFinder
        // LOADING is shown only when there is no coordinate yet. During a refresh the last known
        // position stays on screen.
        if (previous.coordinate == null) {
            homeCardsState.value = homeCardsState.value.copy(vehicleFinder = previous.copy(loadState = VehicleFinderLoadState.LOADING))
        }
        finderVehicleLocationJob = viewModelScope.launch {
            refreshFinderVehicleLocation(this, request, sessionKey, repository, owner, previous)
        }
    }

    /**
     * clearPending also discards a queued request. Without it a pending request survives the
     * cancellation.
     */
    fun cancelFinderVehicleLocation(clearPending: Boolean = false) {
        finderVehicleLocationJob?.cancel()
        finderVehicleLocationJob = null
        finderVehicleLocationActive = null
        if (clearPending) finderVehicleLocationPending = null
    }

    /**
     * The card is updated only when availability changed, so repeated checks cause no state
     * writes.
     */
    fun refreshFinderPhoneLocationAvailability(): LocationAvailability {
        val availability = locationRepository.availability()
        val finder = homeCardsState.value.vehicleFinder
        if (finder.phoneLocationAvailability != availability) {
            homeCardsState.value = homeCardsState.value.copy(vehicleFinder = finder.copy(phoneLocationAvailability = availability))
        }
        return availability
    }

    fun refreshFinderPhoneLocation() {
        // A one-shot fix is taken only when location is available and no fix is already being
        // fetched. Failures other than cancellation are ignored.
        if (refreshFinderPhoneLocationAvailability() != LocationAvailability.AVAILABLE) return
        if (finderPhoneLocationJob?.isActive == true) return
        finderPhoneLocationJob = viewModelScope.launch {
            val fix = runCatching { locationRepository.currentLocation() }
                .onFailure { if (it is CancellationException) throw it }.getOrNull() ?: return@launch
            applyFinderPhoneFix(fix)
        }
    }

    /**
     * Distance and bearing are recomputed only when the vehicle coordinate is known. Otherwise the
     * previous values are kept with the new phone fix.
     */
    private fun applyFinderPhoneFix(fix: DeviceLocationFix) {
        val finder = homeCardsState.value.vehicleFinder
        val direction = finder.coordinate?.let { finderPhoneDirection(fix, it) }
        homeCardsState.value = homeCardsState.value.copy(
            vehicleFinder = finder.copy(
                phoneLocation = fix,
                distanceMeters = direction?.first ?: finder.distanceMeters,
                bearingDegrees = direction?.second ?: finder.bearingDegrees,
            ),
        )
    }

    /**
     * Tracking runs while at least one owner is enrolled. With owners {HOME_CARD, map}, disabling
     * map leaves HOME_CARD and the tracking job keeps running.
     */
    fun setFinderPhoneTracking(enabled: Boolean, owner: FinderPhoneTrackingOwner) {
        if (enabled) finderPhoneTrackingOwners += owner else finderPhoneTrackingOwners -= owner
        if (finderPhoneTrackingOwners.isEmpty()) {
            finderPhoneTrackingJob?.cancel()
            finderPhoneTrackingJob = null
            return
        }
        // An already running job is reused, so adding a second owner starts nothing new.
        if (finderPhoneTrackingJob?.isActive == true) return
        if (refreshFinderPhoneLocationAvailability() != LocationAvailability.AVAILABLE) return
        finderPhoneTrackingJob = viewModelScope.launch {
            // Updates stream until the job is cancelled. A failing stream ends tracking without an
            // error shown, and the job stays assigned until the next change.
            runCatching { locationRepository.locationUpdates().collect { applyFinderPhoneFix(it) } }
                .onFailure { if (it is CancellationException) throw it }
        }
    }

    // Vehicle controls, home control authorization and manual wake.

    fun refreshVehicleControlCatalog() {
        // A forced refresh for the active session.
        refreshVehicleControlCatalog(activeVehicleSessionKey, forceRefresh = true)
    }

    /**
     * The settlement operation, when given, is completed on every early exit below. The command
     * coroutine that awaits it can never be left hanging.
     */
    fun refreshVehicleControlCatalog(
        sessionKey: SessionKey?,
        forceRefresh: Boolean,
        ordinary: Boolean = false,
        settlement: VehicleControlOperation? = null,
        shortcut: HomeVehicleControlRequest? = null,
    ) {
        val repository = vehicleCommandRepository ?: run {
            settlement?.catalogSettled?.complete(Unit)
            return
        }
        // The session must be the active one with data routes open, and the account must yield a
        // command owner for it.
        val key = sessionKey?.takeIf { it == activeVehicleSessionKey && allowsTeslaDataRoutes() }
        val owner = vehicleCommandOwner(key)
        if (key == null || owner == null) {
            settlement?.catalogSettled?.complete(Unit)
            return
        }
        // While a request is in flight, nothing new starts. The flags remember that another
        // refresh is wanted and whether it must be forced, and the latest settlement replaces any
        // earlier one.
        if (vehicleCatalogRequestInFlight) {
            if (ordinary) tripTotalsCatalogRefreshPending = true else vehicleCatalogRefreshPending = true
            vehicleCatalogForcePending = vehicleCatalogForcePending || forceRefresh
            if (settlement != null) pendingVehicleControlSettlement = settlement
            return
        }
        vehicleCatalogRequestInFlight = true
        // Ordinary refreshes, such as realtime snapshot requests, do not show the loading state.
        if (!ordinary) vehicleControlsState.value = vehicleControlsState.value.copy(loading = true)
        val presentation = vehicleStatePresentation
        // The presentation object and its new revision are captured so the job can tell whether a
        // newer request has started since.
        val revision = presentation.beginRequest()
        vehicleCatalogRequestJob = viewModelScope.launch {
            refreshVehicleControlCatalogJob(repository, key, forceRefresh, this@MainViewModel, presentation, revision, shortcut, settlement, owner)
        }
    }

    /**
     * Also clears a modal selection left behind by the cancelled refresh.
     */
    fun cancelModalControlRefresh() {
        modalControlRefreshJob?.cancel()
        modalControlRefreshJob = null
        if (vehicleControlsState.value.modalSelection != null) {
            vehicleControlsState.value = vehicleControlsState.value.copy(modalSelection = null)
        }
    }

    /**
     * The current account must map to the given session and have the same home control owner as
     * the one the request was built for.
     */
    fun homeVehicleControlAccount(request: HomeVehicleControlRequest, sessionKey: SessionKey): AccountSnapshot? =
        currentAccount()?.takeIf {
            it.toSessionKey(environmentName) == sessionKey &&
                HomeControlOwner.from(it, environmentName) == HomeControlOwner.from(request.account, environmentName)
        }

    /**
     * Without a catalog for this session, the running catalog request is cancelled and the
     * in-flight flag cleared by hand, so the new request starts at once and carries this control
     * as its shortcut.
     */
    fun executeHomeVehicleControl(request: HomeVehicleControlRequest) {
        val session = activeVehicleSessionKey ?: return
        if (homeVehicleControlAccount(request, session) == null) return
        if (vehicleControlsState.value.catalogFor(session) == null) {
            pendingHomeVehicleControl = request
            vehicleCatalogRequestJob?.cancel()
            vehicleCatalogRequestInFlight = false
            refreshVehicleControlCatalog(session, forceRefresh = false, shortcut = request)
        } else {
            dispatchHomeVehicleControl(request, shortcutResolved = true)
        }
    }

    /**
     * shortcutResolved true means the catalog was already there when the tap arrived. A missing
     * control then stays quiet instead of showing the unavailable toast.
     */
    fun dispatchHomeVehicleControl(request: HomeVehicleControlRequest, shortcutResolved: Boolean) {
        val session = activeVehicleSessionKey ?: return
        val account = homeVehicleControlAccount(request, session) ?: return
        val catalog = vehicleControlsState.value.catalogFor(session)
        val control = renderVehicleControl(request.identifier, catalog)
        if (control == null) {
            if (!shortcutResolved) IosToastCenter.show(vehicleControlReason("vehicle_unavailable"))
            return
        }
        // The tap decision depends only on the rendered control's identifier, state, freshness,
        // recipe and actions.
        val decision = resolveHomeVehicleControlTap(control.identifier, control.state, control.stateFresh, control.recipeIdentifier, control.actions)
        if (decision is VehicleControlTapDecision.Execute || decision is VehicleControlTapDecision.ExecuteRecipe) {
            // Only decisions that would send a command check scopes. Missing scopes start an
            // authorization that remembers the decision as a Quick operation.
            if (!account.grantedScopes.containsAll(control.requiredScopes)) {
                val owner = HomeControlOwner.from(account, environmentName) ?: return
                startHomeControlAuthorization(owner, HomeAuthorizedOperation.Quick(control.identifier, decision, control.requiredScopes))
                return
            }
        }
        when (decision) {
            is VehicleControlTapDecision.Execute -> executeVehicleControl(
                decision.action,
                decision.parameters,
                canDispatch = MainViewModelExecuteVehicleControlCanDispatch({ true }, request, this, session),
            )
            is VehicleControlTapDecision.ExecuteRecipe ->
                handleVehicleControlsAction(VehicleControlsAction.ExecuteRecipe(decision.recipe, decision.enabled, account))
            is VehicleControlTapDecision.RefreshRequired -> {
                // Stale state forces a catalog refresh and keeps the request pending, with the
                // request passed again as the shortcut.
                pendingHomeVehicleControl = request
                refreshVehicleControlCatalog(session, forceRefresh = true, shortcut = request)
            }
            is VehicleControlTapDecision.Unavailable -> if (isMembershipRequired(decision.reason)) {
                navigate(AppRoute.Membership)
            } else {
                IosToastCenter.show(vehicleControlReason(decision.reason))
            }
            // Choices the home card cannot make by itself open the full controls screen.
            VehicleControlTapDecision.ChooseClimateAction,
            is VehicleControlTapDecision.ChooseParameters -> navigate(AppRoute.VehicleControls)
        }
    }

    /**
     * Each authorization gets a new requestId built from HomeControlOAuthPrefix and a random UUID,
     * and always forces reauthorization.
     */
    private fun startHomeControlAuthorization(owner: HomeControlOwner, operation: HomeAuthorizedOperation) {
        val route = AppRoute.VehicleAuthorization(
            requiredScopes = operation.requiredScopes,
            source = operation.source,
            forceReauthorization = true,
            requestId = HomeControlOAuthPrefix + UUID.randomUUID(),
        )
        // Any earlier home control authorization and its completion job are cancelled before the
        // new one is recorded.
        cancelHomeControlAuthorization()
        pendingHomeControlAuthorization = PendingHomeControlAuthorization(route, owner, operation)
        navigate(route)
    }

    fun cancelHomeControlAuthorization() {
        homeControlAuthorizationJob?.cancel()
        homeControlAuthorizationJob = null
        pendingHomeControlAuthorization = null
    }

    /**
     * beforeDispatch runs first. The session, account and data-route checks are evaluated only
     * when it passes.
     */
    fun executeVehicleControlCanDispatch(
        sessionKey: SessionKey,
        homeRequest: HomeVehicleControlRequest,
        beforeDispatch: () -> Boolean,
    ): Boolean = beforeDispatch() && activeVehicleSessionKey == sessionKey &&
        homeVehicleControlAccount(homeRequest, sessionKey) != null && allowsTeslaDataRoutes()

    /**
     * Only one command runs at a time. While the execution state is Executing, new requests are
     * ignored, not queued.
     */
    fun executeVehicleControl(
        action: String,
        parameters: Map<String, Any?>,
        homeAction: Boolean = false,
        canDispatch: () -> Boolean,
    ) {
        val repository = vehicleCommandRepository ?: return
        val session = activeVehicleSessionKey ?: return
        val owner = vehicleCommandOwner(session) ?: return
        if (vehicleControlsState.value.execution is VehicleControlExecutionState.Executing) return
        // This Executing object is the claim. Later writes check it by identity, so only this call
        // may replace or reset it.
        val executing = VehicleControlExecutionState.Executing(action)
        vehicleControlsState.value = vehicleControlsState.value.copy(
            execution = executing,
            homeActionPending = homeAction || vehicleControlsState.value.homeActionPending,
        )
        // Waking takes its own path and is tracked as a ManualVehicleWake instead of a
        // VehicleControlOperation.
        if (action == "wake_vehicle") {
            val wake = ManualVehicleWake(session)
            manualVehicleWake = wake
            val attempt = AnalyticsAttempt("feature_operation", mapOf("feature" to "vehicle_wake"))
            wake.job = viewModelScope.launch {
                runManualVehicleWakeJob(session, repository, action, parameters, wake, attempt, executing, canDispatch)
            }
            return
        }
        val operation = VehicleControlOperation(owner)
        // The operation is registered before launch, so ownership checks work from the moment the
        // coroutine starts.
        vehicleControlOperation = operation
        viewModelScope.launch {
            try {
                // A canDispatch that fails at launch time leaves the result Idle, and no command
                // is sent.
                val execution = if (!canDispatch()) {
                    VehicleControlExecutionState.Idle
                } else try {
                    when (val result = repository.execute(session, action, parameters)) {
                        is VehicleCommandResult.Success -> VehicleControlExecutionState.Succeeded(action, "指令已发送")
                        is VehicleCommandResult.Failure -> VehicleControlExecutionState.Failed(action, result.reasonCode, result.retryable)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Any other exception counts as a retryable failure with a reason taken from
                    // the error, or the network-failure code.
                    VehicleControlExecutionState.Failed(action, error.safeTeslaReason("vehicle_command_network_failure"), true)
                }
                // The result is written only while this operation still owns commands and the
                // claim is unchanged. A command that returns after an account switch changes
                // nothing.
                if (ownsVehicleControlOperation(operation) && vehicleControlsState.value.execution === executing) {
                    vehicleControlsState.value = vehicleControlsState.value.copy(execution = execution)
                    if (execution is VehicleControlExecutionState.Succeeded) {
                        // After success, a forced catalog refresh runs with this operation as its
                        // settlement, and the coroutine waits for it before finally releases the
                        // operation.
                        refreshVehicleControlCatalog(session, forceRefresh = true, settlement = operation)
                        operation.catalogSettled.await()
                    }
                }
            } finally {
                // The claim is reset to Idle only if nothing replaced it. The operation is always
                // finished, and a home action always clears homeActionPending.
                if (vehicleControlsState.value.execution === executing) {
                    vehicleControlsState.value = vehicleControlsState.value.copy(execution = VehicleControlExecutionState.Idle)
                }
                finishVehicleControlOperation(operation)
                if (homeAction) vehicleControlsState.value = vehicleControlsState.value.copy(homeActionPending = false)
            }
        }
    }

    /**
     * The wake must be the registered one, still on the active session, and that session must
     * still have a command owner.
     */
    fun ownsManualVehicleWake(wake: ManualVehicleWake): Boolean =
        manualVehicleWake === wake && activeVehicleSessionKey == wake.session && vehicleCommandOwner(wake.session) != null

    /**
     * The manual wake must be owned and the execution state must still be this exact claim.
     */
    fun stillOwnsWake(wake: ManualVehicleWake, claim: VehicleControlExecutionState.Executing): Boolean =
        ownsManualVehicleWake(wake) && vehicleControlsState.value.execution === claim

    /**
     * Cancels the stored wake only when it has lost ownership. An owned wake is left running.
     */
    fun retireUnownedManualVehicleWake() {
        val wake = manualVehicleWake ?: return
        if (ownsManualVehicleWake(wake)) return
        manualVehicleWake = null
        wake.job?.cancel()
    }

    fun handleVehicleControlsAction(action: VehicleControlsAction) {
        when (action) {
            is VehicleControlsAction.ContinueModalSelection -> continueModalControlSelection(action.identifier, action.account)
            VehicleControlsAction.OpenMembership -> navigate(AppRoute.Membership)
            VehicleControlsAction.RefreshCatalog -> refreshVehicleControlCatalog(activeVehicleSessionKey, forceRefresh = true)
            is VehicleControlsAction.ConsumeModalOffer -> (vehicleControlsState.value.modalSelection as? VehicleControlModalSelection.Offer)
                ?.takeIf { it.id == action.id }
                ?.let { vehicleControlsState.value = vehicleControlsState.value.copy(modalSelection = null) }
            is VehicleControlsAction.OpenAuthorization -> action.request.let {
                // The authorization route is built from the request's own fields, including its
                // requestId, so its result can be matched back.
                navigate(AppRoute.VehicleAuthorization(it.requiredScopes, it.source, it.requiresVehicle, it.forceReauthorization, it.requestId))
            }
            is VehicleControlsAction.ExecuteRecipe -> {
                val repository = vehicleCommandRepository ?: return
                // Recipes run only for an account whose session is the active one.
                val session = action.account.toSessionKey(environmentName)?.takeIf { it == activeVehicleSessionKey } ?: return
                viewModelScope.launch {
                    val executing = VehicleControlExecutionState.Executing(action.recipe.identifier)
                    vehicleControlsState.value = vehicleControlsState.value.copy(execution = executing)
                    val state = runCatching {
                        repository.executeRecipe(session, action.recipe, action.enabled ?: true, action.targetTemperatureCelsius)
                    }.fold(
                        { VehicleControlExecutionState.RecipeFinished(action.recipe, it) },
                        {
                            // fold rethrows cancellation. Any other failure becomes a retryable
                            // Failed state.
                            if (it is CancellationException) throw it
                            VehicleControlExecutionState.Failed(action.recipe.identifier, it.safeTeslaReason("vehicle_command_network_failure"), true)
                        },
                    )
                    // Only a recipe whose claim is still current writes its result and forces a
                    // catalog refresh.
                    if (vehicleControlsState.value.execution === executing) {
                        vehicleControlsState.value = vehicleControlsState.value.copy(execution = state)
                        refreshVehicleControlCatalog(session, forceRefresh = true)
                    }
                }
            }
            is VehicleControlsAction.Execute -> executeVehicleControl(action.action, action.parameters) {
                // Without a modal account this always dispatches. With one, the current account
                // must map to the same session as the modal's account.
                action.modalAccount == null || currentAccount()?.toSessionKey(environmentName) == action.modalAccount.toSessionKey(environmentName)
            }
        }
    }

    fun continueModalControlSelection(identifier: String, account: AccountSnapshot) {
        val repository = vehicleCommandRepository ?: return
        val session = account.toSessionKey(environmentName)?.takeIf { it == activeVehicleSessionKey } ?: return
        val owner = HomeControlOwner.from(account, environmentName) ?: return
        val control = renderVehicleControl(identifier, vehicleControlsState.value.catalogFor(session)) ?: return
        // Each selection gets a fresh UUID, so results from an older modal refresh no longer match
        // the state.
        val selection = VehicleControlModalSelection.Refreshing(UUID.randomUUID().toString())
        vehicleControlsState.value = vehicleControlsState.value.copy(modalSelection = selection)
        // Only one modal refresh runs. Starting another cancels the previous job.
        modalControlRefreshJob?.cancel()
        val presentation = vehicleStatePresentation
        val revision = presentation.beginRequest()
        modalControlRefreshJob = viewModelScope.launch {
            continueModalControlSelection(repository, session, selection, owner, control, presentation, revision, account)
        }
    }

    fun handleVehicleFinderAction(action: VehicleFinderAction) {
        val key = activeVehicleSessionKey
        when (action) {
            // When location cannot be read, the card is marked UNAVAILABLE instead of loading.
            VehicleFinderAction.LoadLocation -> if (key != null && canReadFinderVehicleLocation(key)) {
                refreshVehicleLocation(key, FinderVehicleLocationRequest(forceRefresh = false), false)
            } else {
                val finder = homeCardsState.value.vehicleFinder
                homeCardsState.value = homeCardsState.value.copy(vehicleFinder = finder.copy(loadState = VehicleFinderLoadState.UNAVAILABLE))
            }
            VehicleFinderAction.RequestPhoneLocation -> refreshFinderPhoneLocation()
            // No check here. refreshVehicleLocation itself returns when the session cannot be
            // read.
            VehicleFinderAction.RefreshLocation -> key?.let { refreshVehicleLocation(it, FinderVehicleLocationRequest(forceRefresh = true), false) }
            is VehicleFinderAction.SetPhoneTracking -> setFinderPhoneTracking(action.enabled, action.owner)
            VehicleFinderAction.HonkHorn, VehicleFinderAction.HonkOnMap -> runFinderControl(FinderOperation.HONK)
            VehicleFinderAction.FlashLights, VehicleFinderAction.FlashOnMap -> runFinderControl(FinderOperation.FLASH)
            VehicleFinderAction.WakeOnMap -> runFinderControl(FinderOperation.WAKE)
            VehicleFinderAction.RefreshAccountOnMap -> refreshTeslaAccount()
            VehicleFinderAction.OpenMembership -> navigate(AppRoute.Membership)
            is VehicleFinderAction.OpenExternalNavigation -> {
                val finder = homeCardsState.value.vehicleFinder
                // Only the offer currently shown may be used. A tap on an older offer id is
                // ignored.
                if (finder.navigationOffer?.id != action.offerId) return
                val coordinate = finder.coordinate ?: return
                // The option id is the provider's enum name, as built in offerFinderNavigation.
                val provider = ExternalNavigationProvider.entries.firstOrNull { it.name == action.optionId } ?: return
                val result = runCatching {
                    // A fixed fallback label is used as the destination name when the finder has
                    // no address.
                    dependencies.navigationLauncher.launch(provider, ExternalNavigationTarget(coordinate, finder.address ?: "我的车"))
                }.getOrNull()
                // A launch error or a result other than Launched shows a toast. Either way the
                // offer is then cleared.
                if (result != ExternalNavigationLaunchResult.Launched) IosToastCenter.show("无法打开${provider.finderDisplayName()}")
                clearFinderNavigationOffer()
            }
            is VehicleFinderAction.DismissNavigation ->
                if (homeCardsState.value.vehicleFinder.navigationOffer?.id == action.offerId) clearFinderNavigationOffer()
            VehicleFinderAction.StartNavigation -> {
                // No owner, or no way to read the location, starts an authorization for navigation
                // instead.
                val owner = finderNavigationOwner() ?: return startFinderAuthorization(FinderOperation.NAVIGATE)
                if (key == null || !canReadFinderVehicleLocation(key)) return startFinderAuthorization(FinderOperation.NAVIGATE)
                // The read owner is remembered so refreshFinderNavigationAfterAuthorization can
                // repeat the read for the same account.
                finderNavigationReadOwner = owner
                refreshVehicleLocation(key, FinderVehicleLocationRequest(forceRefresh = true, navigationOwner = owner), false)
            }
        }
    }

    private fun startFinderAuthorization(operation: FinderOperation) {
        // No authorization flow starts while another brand is selected.
        if (!allowsTeslaDataRoutes()) return
        val route = AppRoute.VehicleAuthorization(
            requiredScopes = operation.scopes,
            source = operation.source,
            requestId = "vehicle-finder-" + UUID.randomUUID(),
        )
        // The proof records the account, environment and operation as they stand now. OAuth
        // results and picker choices are later checked against it.
        val proof = FinderAuthorization(currentAccount(), environmentName, operation)
        // The stack recorded here already includes the new authorization route.
        pendingFinderAuthorization = PendingFinderAuthorization(route, proof, routeStack.value + route)
        navigate(route)
    }

    private fun runFinderControl(operation: FinderOperation) {
        // With no account, or no owner verified for the operation's scopes, an authorization flow
        // starts instead of the command.
        val account = currentAccount() ?: return startFinderAuthorization(operation)
        val owner = HomeControlOwner.from(account, environmentName)
        if (owner == null || !owner.verified(account, environmentName, operation.scopes)) return startFinderAuthorization(operation)
        val repository = vehicleCommandRepository ?: return
        val session = account.toSessionKey(environmentName) ?: return
        val command = operation.command ?: return
        val map = finderPhoneTrackingOwners.firstOrNull() ?: FinderPhoneTrackingOwner.HOME_CARD
        val routes = routeStack.value
        val revision = homeCardsState.value.vehicleFinder.mapFramingRevision
        // A new control cancels any finder control still running.
        finderControlJob?.cancel()
        finderControlJob = viewModelScope.launch {
            runFinderControlInternal(repository, session, command, operation, owner, routes, map, revision)
        }
    }

    // Vehicle pairing.

    fun canOperateVehiclePairing(identity: VehiclePairingIdentity): Boolean =
        accountRepository.state.value.accountForPairingOperation(identity)?.canIssueVehicleCommands == true

    fun ownsVehiclePairingOperation(attempt: VehiclePairingAttempt): Boolean =
        vehiclePairingAttempt === attempt && canOperateVehiclePairing(attempt.identity)

    /**
     * Only the attempt with the expected identity is retired. It is cleared and its analytics
     * finished at once, and the job is handed to a coroutine for cleanup.
     */
    fun retireVehiclePairing(expected: VehiclePairingIdentity, reason: String, awaitPairing: Boolean = true) {
        val attempt = vehiclePairingAttempt?.takeIf { it.identity == expected } ?: return
        vehiclePairingAttempt = null
        pairingAnalytics?.finish("cancelled", "pairing", mapOf("reason" to reason))
        pairingAnalytics = null
        val job = vehiclePairingJob
        vehiclePairingJob = null
        viewModelScope.launch {
            // With awaitPairing the job is waited on before cleanup. Without it, the job is
            // cancelled at once and cleanup runs with no job. The stored key is re-read in both
            // cases.
            if (awaitPairing) awaitAndCancelVehiclePairing(job, attempt.identity) else {
                job?.cancel()
                awaitAndCancelVehiclePairing(null, attempt.identity)
            }
            refreshStoredVehicleKey()
        }
    }

    fun refreshStoredVehicleKey() {
        // The VIN comes from the paired-connection resolver, which can use stored keys, and falls
        // back to the selected VIN trimmed and uppercased. A failing key lookup gives null.
        val vin = resolvePairedVehicleConnectionVin(accountRepository.state.value, null) { runCatching { vehicleBleManager.storedKey(it) }.getOrNull() }
            ?: currentAccount()?.selectedVin?.trim()?.uppercase()
        val key = vin?.let { runCatching { vehicleBleManager.storedKey(it) }.getOrNull() }
        mutableUiState.update { it.copy(storedVehicleKey = key) }
    }

    fun onBluetoothPermissionResult(granted: Boolean) {
        refreshVehicleBleAvailability()
        // A denied permission is only recorded as an analytics step. Availability is refreshed
        // either way.
        if (!granted) pairingAnalytics?.step("bluetooth_permission_denied")
    }

    fun handleVehiclePairingAction(action: VehiclePairingAction) {
        when (action) {
            VehiclePairingAction.RequestBluetoothPermission -> refreshVehicleBleAvailability()
            VehiclePairingAction.OpenBluetoothSettings -> runCatching {
                getApplication<Application>().startActivity(
                    Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            is VehiclePairingAction.Cancel -> retireVehiclePairing(action.identity, "user_cancel")
            is VehiclePairingAction.StartPairing -> {
                val vin = action.identity.vin ?: return
                if (!canOperateVehiclePairing(action.identity)) return
                // A previous pairing job is cancelled before the new attempt is recorded. Its
                // lambda then fails ownsVehiclePairingOperation.
                vehiclePairingJob?.cancel()
                val attempt = VehiclePairingAttempt(action.identity)
                vehiclePairingAttempt = attempt
                pairingAnalytics = AnalyticsAttempt("feature_operation", mapOf("feature" to "vehicle_pairing"))
                vehiclePairingJob = viewModelScope.launch {
                    // The BLE manager receives an ownership check it can use to stop once this
                    // attempt is no longer current.
                    runVehicleBleOperation { vehicleBleManager.startPairing(vin) { ownsVehiclePairingOperation(attempt) } }
                }
            }
            is VehiclePairingAction.ConfirmVehiclePairing -> viewModelScope.launch { handleConfirmVehiclePairing(action) }
            is VehiclePairingAction.AuthorizationCompleted -> refreshStoredVehicleKey()
            is VehiclePairingAction.StartConnection -> {
                val vin = action.identity.vin ?: return
                if (!canOperateVehiclePairing(action.identity)) return
                viewModelScope.launch { runVehicleBleOperation { vehicleBleManager.startConnection(vin) } }
            }
            is VehiclePairingAction.ConfirmRemoveLocalKey -> {
                val vin = action.identity.vin ?: return
                viewModelScope.launch {
                    // Key removal stays owned only while its host route is still anywhere in the
                    // stack.
                    runVehicleBleOperation { vehicleBleManager.removeLocalKey(vin) { routeStack.value.any { it === action.host } } }
                }
            }
            is VehiclePairingAction.OpenFromAuthorization -> if (routeStack.value.lastOrNull() === action.host) navigate(AppRoute.VehiclePairing)
        }
    }

    // Phone binding and Tesla OAuth.

    fun phoneBindingTeslaIdentity(account: AccountSnapshot?): String? =
        account?.takeIf { !it.teslaIssuer.isNullOrBlank() && !it.teslaSubject.isNullOrBlank() }
            ?.let { "${it.teslaIssuer}|${it.teslaSubject}" }

    fun requestPhoneBindingAuthorization(onResult: (Boolean) -> Unit) {
        // Any earlier binding request first reports false to its own callback.
        cancelPhoneBindingAuthorization()
        val id = "phone-binding-" + UUID.randomUUID()
        val route = AppRoute.VehicleAuthorization(
            requiredScopes = setOf("openid", "offline_access"),
            source = "phone_binding",
            requiresVehicle = false,
            requestId = id,
        )
        // The identity recorded here is the current account's at request time, or null when there
        // is none.
        pendingPhoneBindingAuthorization = PendingPhoneBindingAuthorization(id, route, phoneBindingTeslaIdentity(currentAccount()), onResult)
        navigate(route)
    }

    fun cancelPhoneBindingAuthorization() {
        val pending = pendingPhoneBindingAuthorization ?: return
        // The pending binding is cleared before the callback runs, so a callback that starts a new
        // binding is not cancelled again.
        pendingPhoneBindingAuthorization = null
        phoneBindingBrowserPauseAllowance = null
        pending.onResult(false)
    }

    fun startTeslaOAuth(action: TeslaAuthorizationAction.StartOAuth) {
        // Without a coordinator the OAuth flow cannot start. The configured initialization message
        // is shown, or the generic start-failure text.
        val coordinator = dependencies.oauthCoordinator ?: return run {
            oauthErrorMessage.value = dependencies.oauthInitializationFailureMessage ?: oauthErrorText("oauth_start_failed")
        }
        // There must be a route on screen to act as the flow's owner.
        val owner = routeStack.value.lastOrNull() ?: return
        val route = owner as? AppRoute.VehicleAuthorization
        val request = VehicleAuthorizationRequest(
            requestId = route?.requestId ?: UUID.randomUUID().toString(),
            source = action.source,
            requiredScopes = action.requiredScopes,
            requiresVehicle = action.requiresVehicle,
            forceReauthorization = action.forceReauthorization,
            presentation = if (route != null) AuthorizationPresentation.MODAL else AuthorizationPresentation.PROFILE_PUSH,
        )
        // Pending flows are matched to this start by route identity, so only flows opened on this
        // exact route are passed on.
        val homeControl = pendingHomeControlAuthorization?.takeIf { it.route === route }
        val finder = pendingFinderAuthorization?.takeIf { it.route === route }
        val benefit = newUserBenefitAuthorization?.takeIf { it.route === route }
        val phoneBinding = pendingPhoneBindingAuthorization?.takeIf { it.route === route } != null
        oauthErrorMessage.value = null
        oauthState.value = TeslaOAuthUiState.STARTING
        oauthAnalytics = AnalyticsAttempt("feature_operation", mapOf("feature" to "tesla_oauth", "source" to request.source))
        viewModelScope.launch {
            startTeslaOAuth(coordinator, request, currentAccount()?.selectedVin, this@MainViewModel, homeControl, finder, benefit, owner, action, phoneBinding)
        }
    }

    fun offerRestoredVehiclePicker() {
        val account = accountRepository.state.value.accountSnapshotOrNull() ?: return
        offerRestoredVehiclePicker(
            canOfferRestoredVehiclePicker = account.account.selectedVin == null && account.vehicles.size > 1 &&
                routeStack.value.none { it is AppRoute.VehiclePicker },
        ) { navigate(AppRoute.VehiclePicker.Request(AppRoute.VehiclePicker.Purpose.RESTORE_CURRENT)) }
    }

    fun confirmTeslaVehicleSelection(vin: String) {
        pendingFinderAuthorization?.let { authorization ->
            if (!authorization.proof.canSelect(vin)) return cancelFinderAuthorization()
        }
        if (routeStack.value.lastOrNull() is AppRoute.VehiclePicker) navigateBack()
    }

    fun scopedVehiclePickerAction(request: AppRoute.VehiclePicker.Request, action: ScopedVehiclePickerAction) {
        // Picker actions count only while this exact request is on top.
        if (routeStack.value.lastOrNull() !== request) return
        when (action) {
            is ScopedVehiclePickerAction.Select -> selectTeslaVehicle(action.vin)
            is ScopedVehiclePickerAction.Confirm -> confirmTeslaVehicleSelection(action.vin)
            ScopedVehiclePickerAction.Dismiss -> navigateBack()
        }
    }

    fun reconcileVehiclePickerAccount(state: AccountRepositoryState) {
        // While the account is disconnecting, every picker route is removed from the stack.
        if (state is AccountRepositoryState.Ready && state.disconnecting) {
            val stack = routeStack.value
            if (stack.any { it is AppRoute.VehiclePicker }) setRoutes(stack.filterNot { it is AppRoute.VehiclePicker })
        }
    }

    fun reconcileVehiclePickerRoute(routes: List<AppRoute>) {
        // A picker left on top after the repository is Ready with no account is popped.
        if (routes.lastOrNull() is AppRoute.VehiclePicker && currentAccount() == null && accountRepository.state.value is AccountRepositoryState.Ready) {
            setRoutes(routes.dropLast(1))
        }
    }

    // Home cards, battery, membership and live realtime.

    private var homeRealtime: TeslaHomeRealtime? = null
    private var homeRealtimeKey: SessionKey? = null
    /**
     * Set by the realtime client's ready callback and reset to false whenever
     * reconcileHomeRealtime stops the feed.
     */
    internal var homeRealtimeReady = false
        private set

    fun refreshHomeCards() {
        activeVehicleSessionKey?.let(::refreshHomeCards)
    }

    fun refreshHomeCards(key: SessionKey) {
        // Refreshes only the active session, and only while data routes are open.
        if (key != activeVehicleSessionKey || !allowsTeslaDataRoutes()) return
        refreshBatteryCard(key, userInitiated = false)
        reconcileHomeRealtime()
    }

    fun refreshBatteryCard(key: SessionKey, userInitiated: Boolean) {
        val repository = dependencies.batteryRepository ?: return
        val owner = accountRepository.state.value.homeBatteryReadOwner(environmentName) ?: return
        // Automatic refreshes skip while one is running. A user refresh cancels it and starts
        // again with forceRefresh.
        if (batteryRefreshJob?.isActive == true && !userInitiated) return
        batteryRefreshJob?.cancel()
        homeCardsState.value = homeCardsState.value.copy(batteryLoading = true)
        batteryRefreshJob = viewModelScope.launch {
            val result = runCatching { repository.status(key, forceRefresh = userInitiated) }
                .onFailure { if (it is CancellationException) throw it }
            // The result is dropped when the session or the battery read owner changed while the
            // read was running.
            if (activeVehicleSessionKey != key || accountRepository.state.value.homeBatteryReadOwner(environmentName) != owner) return@launch
            homeCardsState.value = result.fold(
                { homeCardsState.value.copy(batteryStatus = it, tirePressureStatus = repository.tirePressure(it), batteryLoading = false, batteryError = null) },
                { homeCardsState.value.copy(batteryLoading = false, batteryError = it.safeTeslaReason("battery_network_failure")) },
            )
        }
    }

    fun cancelBatteryRefresh() {
        batteryRefreshJob?.cancel()
        batteryRefreshJob = null
    }

    fun reconcileHomeBatteryOwner(key: SessionKey?, owner: HomeControlOwner?) {
        // Nothing happens for the same owner. A new owner cancels the read, empties the card and
        // reloads it when both key and owner exist.
        if (owner == homeBatteryOwner) return
        homeBatteryOwner = owner
        cancelBatteryRefresh()
        homeCardsState.value = homeCardsState.value.copy(batteryStatus = null, tirePressureStatus = null, batteryLoading = false, batteryError = null)
        if (key != null && owner != null) refreshBatteryCard(key, userInitiated = false)
    }

    fun updateBatteryReferenceCapacity(request: HomeBatteryCapacityRequest) {
        val repository = dependencies.batteryRepository ?: return
        val key = activeVehicleSessionKey ?: return
        viewModelScope.launch { updateBatteryReferenceCapacity(key, repository, request, this@MainViewModel) }
    }

    fun refreshMembership(key: SessionKey) {
        val repository = membershipRepository ?: return
        // Only the newest membership refresh runs. Failures other than cancellation are ignored.
        membershipRefreshJob?.cancel()
        membershipRefreshJob = viewModelScope.launch {
            runCatching { repository.refresh(key) }.onFailure { if (it is CancellationException) throw it }
        }
    }

    fun reconcileAccountMembershipWithoutVin(state: AccountRepositoryState) {
        val repository = membershipRepository ?: return
        val account = state.accountSnapshotOrNull()?.account ?: return
        // Applies only to a Ready account with no selected VIN.
        if (account.selectedVin != null || state !is AccountRepositoryState.Ready) return
        val issuer = account.teslaIssuer?.takeIf(String::isNotBlank)
        val subject = account.teslaSubject?.takeIf(String::isNotBlank)
        val generation = account.authorizationGeneration?.takeIf(String::isNotBlank)
        // The membership key is built only when issuer, subject and generation are all non-blank.
        // Otherwise null is passed on.
        val owner = if (issuer != null && subject != null && generation != null) AccountMembershipKey(environmentName, issuer, subject, generation) else null
        viewModelScope.launch { reconcileAccountMembershipWithoutVin(owner, repository) }
    }

    fun reconcileHomeRealtime() {
        val client = dependencies.realtimeClient
        val key = activeVehicleSessionKey
        val account = currentAccount()
        // Any missing piece, such as the client, the session, the account, resume state or open
        // data routes, stops and forgets the feed.
        if (client == null || key == null || account == null || !homeCardsResumed || !allowsTeslaDataRoutes()) {
            homeRealtime?.stop()
            homeRealtime = null
            homeRealtimeKey = null
            homeRealtimeReady = false
            return
        }
        // The same session keeps its running feed, so calling this again is cheap.
        if (homeRealtimeKey == key) return
        homeRealtime?.stop()
        homeRealtimeKey = key
        homeRealtime = TeslaHomeRealtime(client, viewModelScope, homeRealtimeEventHandler(), homeRealtimeReadySetter()).also {
            // The feed starts with the VIN, the session generation as text and the battery
            // capacity owner.
            it.start(key.vin, key.generation.toString(), account.homeBatteryCapacityOwner(environmentName))
        }
    }

    fun setHomeRealtimeReady(ready: Boolean) {
        homeRealtimeReady = ready
    }

    fun handleHomeRealtimeEvent(event: HomeRealtimeEvent, sessionGeneration: String, owner: HomeControlOwner?) {
        val key = activeVehicleSessionKey ?: return
        // Events from an older session generation are ignored, compared as strings.
        if (key.generation.toString() != sessionGeneration) return
        when (event) {
            HomeRealtimeEvent.AuthorizationInvalid -> refreshTeslaAccount()
            HomeRealtimeEvent.SnapshotRequired -> {
                refreshBatteryCard(key, userInitiated = false)
                // Snapshot refreshes use an ordinary catalog refresh, so no loading state is
                // shown.
                refreshVehicleControlCatalog(key, forceRefresh = false, ordinary = true)
                refreshLiveCharging(key)
            }
            HomeRealtimeEvent.ChargingChanged -> refreshLiveCharging(key)
            is HomeRealtimeEvent.VehicleChanged -> {
                val battery = event.batteryStatus
                // A battery inside the event is applied only when its owner matches the card's
                // owner. Otherwise an event that reports a battery change causes a fresh read.
                if (battery != null && owner == homeBatteryOwner) {
                    homeCardsState.value = homeCardsState.value.copy(batteryStatus = battery, batteryError = null)
                } else if (event.hasBattery) {
                    refreshBatteryCard(key, userInitiated = false)
                }
            }
            else -> Unit
        }
    }

    fun reconcileHomeChargingNotification() {
        val notification = homeCardsState.value.chargingNotification ?: return
        // Without a session or open data routes, the notification and its price editor are
        // removed.
        if (activeVehicleSessionKey == null || !allowsTeslaDataRoutes()) {
            homeCardsState.value = homeCardsState.value.copy(chargingNotification = null, notificationPriceEditorId = null)
        } else if (notification.priceSessionId == null && homeCardsState.value.notificationPriceEditorId == notification.id) {
            homeCardsState.value = homeCardsState.value.copy(notificationPriceEditorId = null)
        }
    }

    fun handleHomeChargingNotificationAction(action: HomeChargingNotificationAction): Boolean {
        // Actions for a notification that is no longer shown return false.
        val notification = homeCardsState.value.chargingNotification?.takeIf { it.id == action.id } ?: return false
        when (action) {
            is HomeChargingNotificationAction.OpenPrice -> homeCardsState.value = homeCardsState.value.copy(notificationPriceEditorId = action.id)
            is HomeChargingNotificationAction.DismissPrice -> homeCardsState.value = homeCardsState.value.copy(notificationPriceEditorId = null, chargingNotification = null)
            is HomeChargingNotificationAction.Focused -> homeCardsState.value = homeCardsState.value.copy(chargingNotification = notification.copy(needsFocus = false))
            is HomeChargingNotificationAction.SavePrice -> {
                // Saving needs a price session. Without one, nothing changes and false is
                // returned.
                val sessionId = notification.priceSessionId ?: return false
                handleChargingFeatureAction(ChargingFeatureAction.SavePricing(sessionId, action.unitPrice, null))
                homeCardsState.value = homeCardsState.value.copy(notificationPriceEditorId = null, chargingNotification = null)
            }
        }
        return true
    }

    /**
     * Returns true when the request was handled by opening membership, starting authorization or
     * sending a command. It returns false when rejected.
     */
    fun requestHomeChargingAction(request: HomeChargingRequest): Boolean {
        val session = activeVehicleSessionKey ?: return false
        val account = currentAccount()?.takeIf { it.toSessionKey(environmentName) == session } ?: return false
        if (request.account.toSessionKey(environmentName) != session) return false
        // A second home action is refused while one is pending.
        if (vehicleControlsState.value.homeActionPending) return false
        val control = request.action.requiredCatalogIdentifier?.let { renderVehicleControl(it, vehicleControlsState.value.catalogFor(session)) }
        if (isMembershipRequired(control?.unavailableReason)) {
            navigate(AppRoute.Membership)
            return true
        }
        if (!account.grantedScopes.containsAll(request.action.requiredScopes)) {
            val owner = HomeControlOwner.from(account, environmentName) ?: return false
            startHomeControlAuthorization(owner, HomeAuthorizedOperation.Charging(request.action))
            return true
        }
        val command = request.action.command
        // The command is sent only if the active session is still the same when it runs.
        executeVehicleControl(command.action, command.parameters, homeAction = true) { activeVehicleSessionKey == session }
        return true
    }

    fun onLocationPermissionResult(granted: Boolean) {
        // Signalled before the grant check, so navigation also hears about denials.
        navigationLocationPermissionChanges.tryEmit(Unit)
        if (!granted) return
        refreshFinderPhoneLocation()
        // Tracking is restarted with an owner that is already enrolled, which starts the job that
        // could not start without permission.
        if (finderPhoneTrackingOwners.isNotEmpty()) setFinderPhoneTracking(true, finderPhoneTrackingOwners.first())
        reconcileAddressDetailPhoneLocation()
    }

    fun openNewVehicleHome() {
        // Opens the Home tab with an empty stack and asks for a fresh account.
        setDestination(AppDestination.HOME, emptyList())
        refreshTeslaAccount()
    }

    // Data center: trips, charging and the offline widget trips.

    fun tripPeriodOwner(
        state: AccountRepositoryState = accountRepository.state.value,
        allowDashboardPreview: Boolean = false,
        includeRetired: Boolean = false,
    ): TripPeriodOwner? {
        // While disconnecting or switching vehicles there is no owner, unless retired states are
        // requested.
        if (!includeRetired && state is AccountRepositoryState.Ready && (state.disconnecting || state.switchingVin != null)) return null
        // A dashboard preview on top hides the owner unless the caller allows it.
        if (!allowDashboardPreview && routeStack.value.lastOrNull() is AppRoute.DashboardPreview) return null
        val account = state.accountSnapshotOrNull()?.account ?: return null
        val session = account.toSessionKey(environmentName) ?: return null
        val phone = PhoneAccountRuntime.current(getApplication()).repository.state.value
        return TripPeriodOwner(
            authorization = WeeklyTripOwner(session, account.teslaIssuer, account.authorizationGeneration),
            phoneOwner = phone.userId,
            phoneGeneration = phone.sessionGeneration.takeIf { phone.loggedIn },
            profileSlot = dependencies.teslaProfileSlot,
        )
    }

    fun vehicleSettingsSnapshotForSession(sessionKey: SessionKey?): VehicleSettingsSnapshot? =
        sessionKey?.let { vehicleSettingsRepository?.confirmedSettings(it) }

    fun clearMountedTripHistory(reason: String? = null, recordingStatus: TripRecordingStatus? = null) {
        // The in-flight read is retired before the cached periods and screen fields are cleared.
        retireTripHistoryRequest()
        tripPeriodSnapshots.clearSnapshots()
        dataCenterState.value = dataCenterState.value.copy(
            tripDayPage = null,
            tripPeriodResponse = null,
            tripWeeklyRows = null,
            blockedTripRecordingStatus = recordingStatus,
            tripLoading = false,
            tripErrorMessage = reason,
            tripDetail = null,
            tripDetailLoading = false,
        )
    }

    fun retireTripHistoryRequest() {
        tripHistoryJob?.cancel()
        tripHistoryJob = null
        tripHistoryRequest = null
        // Raising the revision makes results of any read already launched fail the currency check.
        tripHistoryRevision += 1
    }

    fun isCurrentTripHistoryRequest(owner: TripPeriodOwner, window: TripPeriodWindow, offset: Int, revision: Long): Boolean =
        tripHistoryRevision == revision && tripHistoryRequest == Triple(owner, window, offset) && tripPeriodOwner() == owner

    fun loadDataCenterTrips(period: TripPeriod, offset: Int, forceRead: Boolean, preserveSection: Boolean = false) {
        val repository = tripHistoryRepository ?: return
        val owner = tripPeriodOwner() ?: return
        val zone = ZoneId.systemDefault()
        val anchor = dataCenterAnchor(period, offset, zone)
        val window = TripPeriodWindow(period, anchor, zone)
        // Retiring first and then reading the revision gives this read a number no earlier read
        // can have.
        retireTripHistoryRequest()
        val revision = tripHistoryRevision
        tripHistoryRequest = Triple(owner, window, offset)
        // A forced read skips the cached period snapshot.
        val restored = if (forceRead) null else tripPeriodSnapshots.restore(window)
        dataCenterState.value = dataCenterState.value.copy(
            tripPeriod = period,
            tripOffset = offset,
            tripLoading = true,
            tripErrorMessage = null,
            tripDayPage = restored?.day ?: dataCenterState.value.tripDayPage.takeIf { period == dataCenterState.value.tripPeriod },
            tripPeriodResponse = restored?.aggregate,
        )
        val session = owner.authorization.sessionKey
        // Weekly rows are prepared only for WEEK with an anchor, and start from the rows already
        // on screen.
        val weeklyRows = anchor?.takeIf { period == TripPeriod.WEEK }
            ?.let { WeeklyTripRows.start(it, zone, owner.authorization, dataCenterState.value.tripWeeklyRows) }
        tripHistoryJob = viewModelScope.launch {
            loadTrips(null, this@MainViewModel, repository, owner, window, offset, revision, forceRead, preserveSection, period, session, anchor, zone)
            // The weekly rows load after the main read within the same job, so retiring the job
            // stops both.
            weeklyRows?.let { loadWeeklyTrips(repository, it, owner, window, offset, revision, forceRead, preserveSection) }
        }
    }

    suspend fun loadWeeklyTrips(
        repository: TripHistoryRepository,
        rows: WeeklyTripRows,
        owner: TripPeriodOwner,
        window: TripPeriodWindow,
        offset: Int,
        revision: Long,
        forceRead: Boolean,
        preserveSection: Boolean,
    ) {
        // Every pending day is read in order before one currency check. A read that becomes stale
        // halfway writes nothing.
        val pages = rows.pendingDays.map { day ->
            day to repository.dayWithPartialResults(owner.authorization.sessionKey, day, window.zone, forceRead)
        }
        if (!isCurrentTripHistoryRequest(owner, window, offset, revision)) return
        // Each day's result is folded into the rows in order.
        val updated = pages.fold(rows) { current, (day, read) -> current.receive(day, read) }
        tripPeriodSnapshots.confirmWeek(window, updated)
        dataCenterState.value = dataCenterState.value.copy(tripWeeklyRows = updated, tripLoading = updated.loading)
        // Unless asked to keep the section, a pending destination is processed once the week is
        // loaded.
        if (!preserveSection) currentAccount()?.let(::processPendingDataCenterDestination)
    }

    fun refreshSelectedDataCenterSection(fallbackFailure: Boolean) {
        val state = dataCenterState.value
        when (state.selectedSection) {
            // With trip recording off, the trips section falls back to a charging refresh.
            DataCenterSection.TRIPS -> if (state.tripRecordingEnabled) {
                loadDataCenterTrips(state.tripPeriod, state.tripOffset, forceRead = fallbackFailure, preserveSection = true)
            } else {
                refreshDataCenterCharging(userInitiated = false)
            }
            DataCenterSection.CHARGING -> refreshDataCenterCharging(userInitiated = fallbackFailure)
        }
    }

    fun applyVehicleSettingsToDataCenter(tripRecordingEnabled: Boolean) {
        val state = dataCenterState.value
        // Repeated values change nothing.
        if (state.tripRecordingEnabled == tripRecordingEnabled) return
        dataCenterState.value = state.copy(
            tripRecordingEnabled = tripRecordingEnabled,
            selectedSection = if (tripRecordingEnabled) state.selectedSection else DataCenterSection.CHARGING,
        )
        if (!tripRecordingEnabled) {
            clearMountedTripHistory()
            // With recording off the trips are cleared, and charging is reloaded only while the
            // data tab is selected.
            if (selectedDestination.value == AppDestination.DATA) refreshDataCenterCharging(userInitiated = false)
        }
    }

    fun resumePendingVehicleSettingsTripRead(): Boolean {
        val pending = pendingVehicleSettingsTripRead ?: return false
        // Cleared before it runs, so the callback can schedule another without losing it.
        pendingVehicleSettingsTripRead = null
        pending()
        return true
    }

    fun cancelTeslaDataCenterReads() {
        // Stops trip, charging, detail and offline widget reads together.
        retireTripHistoryRequest()
        dataCenterReadJob?.cancel()
        dataCenterReadJob = null
        tripDetailRequest?.cancel()
        tripDetailRequest = null
        offlineWidgetJob?.cancel()
        offlineWidgetJob = null
    }

    fun reconcileChargingHistoryRoute(membershipStateAfterEmit: MembershipSnapshot? = null) {
        val route = dataCenterState.value.chargingHistoryRoute ?: return
        // The route is cleared when it has left the stack, or when a membership update arrives
        // while data routes are closed.
        if (routeStack.value.none { it === route } || (membershipStateAfterEmit != null && !allowsTeslaDataRoutes())) {
            dataCenterState.value = dataCenterState.value.copy(chargingHistoryRoute = null, chargingHistoryAccount = null)
        }
    }

    fun reconcileChargingDetailRoute() {
        val route = dataCenterState.value.chargingDetailRoute ?: return
        // Once its route has left the stack, every charging detail field is reset.
        if (routeStack.value.none { it === route }) {
            dataCenterState.value = dataCenterState.value.copy(
                chargingDetailRoute = null,
                chargingDetail = null,
                chargingDetailSummary = null,
                chargingDetailId = null,
                chargingDetailAccount = null,
                chargingDetailPhase = ChargingContentPhase.IDLE,
                chargingDetailErrorMessage = null,
            )
        }
    }

    fun resumePendingDataCenterAuthorization(account: AccountSnapshot) {
        val pending = dataCenterState.value.pendingAuthorization ?: return
        // A pending authorization resumes only with an account it accepts. Its section is then
        // selected and its route popped if on top.
        if (!pending.canResumeWith(account)) return
        dataCenterState.value = dataCenterState.value.copy(pendingAuthorization = null, selectedSection = pending.section)
        if (routeStack.value.lastOrNull() === pending.route) navigateBack()
        refreshSelectedDataCenterSection(fallbackFailure = false)
    }

    fun processPendingDataCenterDestination(account: AccountSnapshot) {
        val destination = dataCenterState.value.pendingDestination ?: return
        // The destination waits until the account has the needed authorization, which depends on
        // whether it targets charging.
        if (!account.hasDataCenterAuthorization(destination.section == DataCenterSection.CHARGING)) return
        dataCenterState.value = dataCenterState.value.copy(pendingDestination = null, selectedSection = destination.section)
        // A trip notification route comes first, then a charging session, and otherwise the
        // section's default view.
        destination.tripNotificationRoute()?.let { route ->
            navigateToDataRoute(route)
            loadTripDetail(route)
            return
        }
        destination.chargingSessionId?.let {
            handleChargingFeatureAction(ChargingFeatureAction.ShowSession(it))
            return
        }
        when (destination.section) {
            DataCenterSection.TRIPS -> loadDataCenterTrips(destination.tripPeriod, destination.tripOffset, forceRead = false, preserveSection = true)
            DataCenterSection.CHARGING -> handleChargingFeatureAction(ChargingFeatureAction.ShowHistory(destination.chargingPeriod, destination.chargingOffset))
        }
    }

    /**
     * Deletion results count only while the session and trip owner are unchanged.
     */
    fun deleteTrip_ownsDelete(sessionKey: SessionKey, owner: TripPeriodOwner): Boolean =
        activeVehicleSessionKey == sessionKey && tripPeriodOwner() == owner

    fun reconcileTripDeletionRefresh() {
        val refresh = pendingTripDeletionRefresh ?: return
        val state = dataCenterState.value
        // Refresh waits until there is a visible range. The data tab's period and offset are
        // passed only while that tab is selected.
        val range = refresh.visibleRange(
            tripPeriodOwner(),
            applicationForeground.value,
            (state.tripPeriod to state.tripOffset).takeIf { selectedDestination.value == AppDestination.DATA },
        ) ?: return
        // The pending refresh is cleared just before a forced reload of that range.
        pendingTripDeletionRefresh = null
        loadDataCenterTrips(range.first, range.second, forceRead = true, preserveSection = true)
    }

    /**
     * A detail result counts only while session, owner and the exact detail route are unchanged.
     */
    fun loadTripDetailOwnsDetail(sessionKey: SessionKey?, owner: TripPeriodOwner?, route: AppRoute.TripDetail): Boolean =
        activeVehicleSessionKey == sessionKey && tripPeriodOwner() == owner && dataCenterState.value.tripDetailRoute === route

    fun loadTripDetail(route: AppRoute.TripDetail) {
        val repository = tripHistoryRepository ?: return
        val sessionKey = activeVehicleSessionKey ?: return
        val snapshot = accountRepository.state.value.accountSnapshotOrNull() ?: return
        // The detail needs a session the account snapshot grants for this route.
        val requestSession = snapshot.tripDetailSession(sessionKey, route) ?: return
        val owner = tripPeriodOwner()
        // A new detail read cancels the previous one.
        tripDetailRequest?.cancel()
        dataCenterState.value = dataCenterState.value.copy(activeDetailRoute = route, tripDetailRoute = route, tripDetailLoading = true, tripDetailErrorMessage = null)
        // The return refresh is planned only when there is a trip owner.
        val returnRefresh = owner?.let { TripDetailReturnRefresh.fromAuthorizedRequest(route, it, requestSession) }
        tripDetailRequest = viewModelScope.launch {
            loadTripDetail(route, repository, requestSession, this@MainViewModel, returnRefresh, sessionKey, owner)
        }
    }

    /**
     * A request counts if it is the one shown in the state or the one most recently started.
     */
    fun ownsOfflineWidgetRequest(request: OfflineWidgetTripAccess): Boolean =
        dataCenterState.value.offlineWidgetTrips?.access === request || offlineWidgetAccess === request

    private var offlineWidgetAccess: OfflineWidgetTripAccess? = null

    fun clearOfflineWidgetTrips() {
        offlineWidgetJob?.cancel()
        offlineWidgetJob = null
        offlineWidgetAccess = null
        offlineWidgetOwner = null
        if (dataCenterState.value.offlineWidgetTrips != null) {
            dataCenterState.value = dataCenterState.value.copy(offlineWidgetTrips = null)
        }
    }

    fun browseOfflineWidgetTrips(period: TripPeriod, offset: Int) {
        val repository = tripHistoryRepository ?: return
        val phone = PhoneAccountRuntime.current(getApplication()).repository.state.value
        // Access is keyed by phone user, phone session generation, profile slot and environment.
        val access = OfflineWidgetTripAccess(phone.userId, phone.sessionGeneration, dependencies.teslaProfileSlot, environmentName)
        offlineWidgetJob?.cancel()
        offlineWidgetAccess = access
        // Earlier period data stays while loading, and the new access object marks which read may
        // write.
        dataCenterState.value = dataCenterState.value.copy(
            offlineWidgetTrips = (dataCenterState.value.offlineWidgetTrips ?: OfflineWidgetTrips()).copy(period = period, offset = offset, loading = true, access = access),
        )
        offlineWidgetJob = viewModelScope.launch { readOfflineWidgetTrips(repository, access, period, offset) }
    }

    fun reconcileOfflineWidgetTrips() {
        val trips = dataCenterState.value.offlineWidgetTrips ?: return
        // Widget trips are cleared once the account no longer shows a cold trip network failure.
        // An interrupted load is restarted.
        if (!accountRepository.state.value.isColdTripNetworkFailure()) clearOfflineWidgetTrips()
        else if (offlineWidgetJob?.isActive != true && trips.loading) browseOfflineWidgetTrips(trips.period, trips.offset)
    }

    fun reconcileTripPlaceNamesRefresh() {
        if (!applicationForeground.value || selectedDestination.value != AppDestination.DATA) return
        val state = dataCenterState.value
        // A reload happens only in the foreground on the trips section, for periods with place
        // names, when not loading and some trip lacks a start or end name.
        if (state.selectedSection == DataCenterSection.TRIPS && state.tripPeriod.includesPlaceNames() && !state.tripLoading &&
            state.tripDayPage?.items?.any { it.start?.name == null || it.end?.name == null } == true
        ) {
            // Cached place names are dropped first, so the forced read fetches them again.
            tripPeriodSnapshots.invalidatePlaceNames()
            loadDataCenterTrips(state.tripPeriod, state.tripOffset, forceRead = true, preserveSection = true)
        }
    }

    fun syncTodayTripWidget(
        state: AccountRepositoryState = accountRepository.state.value,
        clear: Boolean = false,
        todayTrip: Pair<TodayTripWidgetDate, TripDayPage>? = null,
    ) {
        val updates = todayTripWidgetUpdates ?: return
        val account = state.accountSnapshotOrNull()?.account
        val session = account?.toSessionKey(environmentName)
        // No scope is selected without a session, while trip recording is off or while data routes
        // are closed.
        val scope = session?.takeIf { dataCenterState.value.tripRecordingEnabled && allowsTeslaDataRoutes() }
            ?.let { TodayTripWidgetScope(it, account.teslaIssuer + "|" + it.accountSubject, account.authorizationGeneration) }
        // The scope is always sent, including null, so the widget follows whichever account is
        // current.
        updates.select(scope)
        if (scope == null) return
        // clear invalidates the summary before refreshing.
        if (clear) updates.invalidateSummary()
        updates.refresh(todayTrip)
    }

    fun handleDataCenterAction(action: DataCenterAction) {
        when (action) {
            is DataCenterAction.SelectSection -> {
                dataCenterState.value = dataCenterState.value.copy(selectedSection = action.section)
                refreshSelectedDataCenterSection(fallbackFailure = false)
            }
            is DataCenterAction.RequestAuthorization -> {
                // Each request gets a new random id and bumps the prompt revision, so the prompt
                // shows again.
                val route = action.section.authorizationRoute(UUID.randomUUID().toString(), action.source, action.forceReauthorization)
                dataCenterState.value = dataCenterState.value.copy(
                    pendingAuthorization = PendingDataCenterAuthorization(action.section, route, currentAccount()?.authorizationGeneration),
                    authorizationPromptRevision = dataCenterState.value.authorizationPromptRevision + 1,
                )
                navigate(route)
            }
            is DataCenterAction.LoadTrips -> loadDataCenterTrips(action.period, action.offset, action.forceRefresh)
            // Retry forces a read of the period and offset already shown.
            DataCenterAction.RetryTrips -> dataCenterState.value.let { loadDataCenterTrips(it.tripPeriod, it.tripOffset, forceRead = true) }
            is DataCenterAction.LoadTripDetail -> loadTripDetail(action.route)
            is DataCenterAction.BrowseOfflineWidgetTrips -> browseOfflineWidgetTrips(action.period, action.offset)
            DataCenterAction.RetryOfflineWidgetTrips -> dataCenterState.value.offlineWidgetTrips?.let { browseOfflineWidgetTrips(it.period, it.offset) }
            is DataCenterAction.OpenOfflineWidgetTrip -> {
                val trips = dataCenterState.value.offlineWidgetTrips ?: return
                dataCenterState.value = dataCenterState.value.copy(offlineWidgetTrips = trips.copy(detailRoute = action.route, detail = null, detailLoading = true))
                val repository = tripHistoryRepository ?: return
                val access = trips.access ?: return
                offlineWidgetJob = viewModelScope.launch {
                    // The detail comes from the stored widget owner or the repository's offline
                    // owner, and is kept only if the access still owns the request.
                    val owner = offlineWidgetOwner ?: repository.offlineOwner()
                    val detail = owner?.let { repository.cachedDetail(it, action.route.tripId) }
                    if (!ownsOfflineWidgetRequest(access)) return@launch
                    dataCenterState.value.offlineWidgetTrips?.let {
                        dataCenterState.value = dataCenterState.value.copy(offlineWidgetTrips = it.copy(detail = detail, detailLoading = false))
                    }
                }
            }
            DataCenterAction.CloseOfflineWidgetTrip -> dataCenterState.value.offlineWidgetTrips?.let {
                dataCenterState.value = dataCenterState.value.copy(offlineWidgetTrips = it.copy(detailRoute = null, detail = null, detailLoading = false))
            }
            DataCenterAction.CloseOfflineWidgetTrips -> clearOfflineWidgetTrips()
            is DataCenterAction.LoadCharging -> {
                dataCenterState.value = dataCenterState.value.copy(chargingPeriod = action.period, chargingOffset = action.offset)
                refreshDataCenterCharging(userInitiated = action.forceRefresh)
            }
            DataCenterAction.RetryCharging -> refreshDataCenterCharging(userInitiated = true)
            is DataCenterAction.DeleteTrip -> {
                val repository = tripHistoryRepository ?: return
                val session = activeVehicleSessionKey ?: return
                val owner = tripPeriodOwner() ?: return
                // A trip already being deleted is not deleted twice.
                if (action.tripId in dataCenterState.value.deletingTripIds) return
                dataCenterState.value = dataCenterState.value.copy(
                    deletingTripIds = dataCenterState.value.deletingTripIds + action.tripId,
                    tripDeleteErrorMessage = null,
                )
                viewModelScope.launch { deleteTripFlow(repository, session, action.tripId, owner) }
            }
            DataCenterAction.DismissTripDeleteError -> dataCenterState.value = dataCenterState.value.copy(tripDeleteErrorMessage = null)
            DataCenterAction.CloseDetail -> {
                // Closing a detail cancels its read, clears the detail fields and pops its route
                // if it is on top.
                tripDetailRequest?.cancel()
                tripDetailRequest = null
                val detailRoute = dataCenterState.value.activeDetailRoute
                dataCenterState.value = dataCenterState.value.copy(activeDetailRoute = null, tripDetail = null, tripDetailRoute = null, tripDetailLoading = false, tripDetailErrorMessage = null)
                if (detailRoute != null && routeStack.value.lastOrNull() == detailRoute) navigateBack()
            }
            is DataCenterAction.LoadChargingDetail -> handleChargingFeatureAction(ChargingFeatureAction.ShowSession(action.sessionId))
        }
    }

    fun handleChargingFeatureAction(action: ChargingFeatureAction) {
        when (action) {
            is ChargingFeatureAction.ShowHistory -> {
                dataCenterState.value = dataCenterState.value.copy(chargingPeriod = action.period, chargingOffset = action.offset)
                // History updates the period and offset, then pushes its route and reloads.
                navigate(AppRoute.ChargingHistoryRequest(action.period, action.offset))
                refreshDataCenterCharging(userInitiated = false)
            }
            ChargingFeatureAction.ShowLiveCharging -> navigate(AppRoute.LiveCharging)
            is ChargingFeatureAction.ShowLocation -> navigate(AppRoute.AddressSearchRequest(action.locationName))
            ChargingFeatureAction.ShowMembership -> navigate(AppRoute.Membership)
            is ChargingFeatureAction.Refresh -> refreshCharging(action.target, action.sessionId, userInitiated = true, action.detailRoute)
            is ChargingFeatureAction.Retry -> refreshCharging(action.target, action.sessionId, userInitiated = true, action.detailRoute)
            is ChargingFeatureAction.LoadMoreSamples -> readChargingSessionPage(action.sessionId, action.afterSampleId)
            is ChargingFeatureAction.ShowSession -> {
                // A detail route already on top for this session (a link's, with its VIN) is kept, not pushed again.
                val route = (routeStack.value.lastOrNull() as? AppRoute.ChargingSessionDetail)?.takeIf { it.sessionId == action.sessionId }
                    ?: AppRoute.ChargingSessionDetail(action.sessionId)
                // The detail account comes from the home account, else the history's account, else
                // the current charging account.
                dataCenterState.value = dataCenterState.value.copy(activeDetailRoute = route, chargingDetailRoute = route, chargingDetailId = action.sessionId, chargingDetailAccount = action.homeAccount ?: action.history?.account ?: chargingAccount())
                navigate(route)
                readChargingSessionPage(action.sessionId, null)
            }
            is ChargingFeatureAction.SavePricing -> {
                val repository = dependencies.chargingHistoryRepository ?: return
                val session = activeVehicleSessionKey ?: return
                // The detail refresh is planned only when an account for the detail is known.
                val detail = action.detailRoute?.let { route ->
                    val account = action.detailAccount ?: dataCenterState.value.chargingDetailAccount ?: return@let null
                    ChargingDetailRefresh(route, routeStack.value, account, action.sessionId)
                }
                dataCenterState.value = dataCenterState.value.copy(pricingSaveState = ChargingPriceSaveState.SAVING, pricingSaveError = null)
                viewModelScope.launch { saveChargingPrice(action, repository, session, detail) }
            }
        }
    }

    private fun refreshCharging(target: ChargingRetryTarget, sessionId: String?, userInitiated: Boolean, detailRoute: AppRoute? = null) {
        when (target) {
            ChargingRetryTarget.HISTORY -> refreshDataCenterCharging(userInitiated = userInitiated)
            ChargingRetryTarget.LIVE_STATUS -> activeVehicleSessionKey?.let { refreshLiveCharging(it) }
            // A detail shown under another route (the charging status page) is loaded for that route.
            ChargingRetryTarget.DETAIL, ChargingRetryTarget.SAMPLES -> (sessionId ?: dataCenterState.value.chargingDetailId)?.let { id ->
                detailRoute?.let { loadChargingDetail(id, it, forceRemote = true) } ?: readChargingSessionPage(id, null)
            }
        }
    }

    private fun readChargingSessionPage(sessionId: String, afterSampleId: Long?) {
        val repository = dependencies.chargingHistoryRepository ?: return
        val session = activeVehicleSessionKey ?: return
        // Only a first page resets the phase to LOADING. Later pages load without hiding the
        // content.
        if (afterSampleId == null) {
            dataCenterState.value = dataCenterState.value.copy(chargingDetailId = sessionId, chargingDetailPhase = ChargingContentPhase.LOADING, chargingDetailErrorMessage = null)
        }
        // Each read cancels the previous one.
        dataCenterReadJob?.cancel()
        dataCenterReadJob = viewModelScope.launch {
            val result = runCatching {
                if (afterSampleId == null) repository.session(session, sessionId) else repository.sessionPage(session, sessionId, afterSampleId)
            }.onFailure { if (it is CancellationException) throw it }
            // Results are dropped when the session or the shown detail id changed.
            if (activeVehicleSessionKey != session || dataCenterState.value.chargingDetailId != sessionId) return@launch
            val current = dataCenterState.value
            dataCenterState.value = result.fold(
                { detail ->
                    val merged = if (afterSampleId != null && current.chargingDetail != null) {
                        detail.copy(samples = current.chargingDetail.samples + detail.samples, session = detail.session ?: current.chargingDetail.session)
                    } else detail
                    current.copy(chargingDetail = merged, chargingDetailSummary = merged.session ?: current.chargingDetailSummary, chargingDetailPhase = ChargingContentPhase.CONTENT)
                },
                { current.copy(chargingDetailPhase = ChargingContentPhase.ERROR, chargingDetailErrorMessage = it.safeTeslaReason("charging_detail_network_failure")) },
            )
        }
    }

    fun handleGeneralSettingsAction(action: GeneralSettingsFeatureAction) {
        when (action) {
            is GeneralSettingsFeatureAction.SetNotification -> {
                val repository = pushNotificationPreferencesRepository ?: return
                viewModelScope.launch {
                    val updated = runCatching { repository.update(action.owner, action.kind, action.enabled) }
                        .onFailure { if (it is CancellationException) throw it }
                    // onConfirmedEnabled runs only when the update returned true for enabling. Any
                    // failure shows a toast.
                    if (updated.getOrNull() == true && action.enabled) action.onConfirmedEnabled?.invoke()
                    if (updated.isFailure) IosToastCenter.show("通知设置保存失败，请重试")
                }
            }
            is GeneralSettingsFeatureAction.RefreshNotificationSettings -> {
                val repository = pushNotificationPreferencesRepository ?: return
                viewModelScope.launch { runCatching { repository.refresh(action.owner) }.onFailure { if (it is CancellationException) throw it } }
            }
            is GeneralSettingsFeatureAction.SetVehicleSetting -> {
                val repository = vehicleSettingsRepository ?: return
                val session = activeVehicleSessionKey ?: return
                viewModelScope.launch {
                    runCatching {
                        // The update changes one field of the stored settings, chosen by the
                        // action's field.
                        repository.update(session) {
                            when (action.field) {
                                ServerSettingField.HAS_ETC -> it.copy(hasEtc = action.enabled)
                                ServerSettingField.TRIP_RECORDING -> it.copy(tripRecordingEnabled = action.enabled)
                                ServerSettingField.TRIP_PLACE_NAMES -> it.copy(tripPlaceNamesEnabled = action.enabled)
                            }
                        }
                    }
                        .onFailure { if (it is CancellationException) throw it; IosToastCenter.show("车辆设置保存失败，请重试") }
                    // Runs after success or failure. Missing confirmed settings count as recording
                    // enabled.
                    applyVehicleSettingsToDataCenter(repository.confirmedSettings(session)?.tripRecordingEnabled != false)
                }
            }
            is GeneralSettingsFeatureAction.EditSavedPlace -> navigate(AppRoute.AddressSavedPlaceEditor(action.kind))
            GeneralSettingsFeatureAction.RequestNotificationPermission,
            GeneralSettingsFeatureAction.OpenNotificationSettings -> runCatching {
                getApplication<Application>().startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getApplication<Application>().packageName)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            GeneralSettingsFeatureAction.OpenAccount -> navigate(AppRoute.PhoneLogin())
            GeneralSettingsFeatureAction.SelectVehicle -> navigate(AppRoute.VehiclePicker.Request(AppRoute.VehiclePicker.Purpose.RESTORE_CURRENT))
            GeneralSettingsFeatureAction.RefreshVehicleSettings -> {
                val repository = vehicleSettingsRepository ?: return
                val session = activeVehicleSessionKey ?: return
                val owner = currentAccount()?.vehicleSettingsOwner(environmentName) ?: return
                // The revision is taken before launch so later reconciliation can compare it.
                val revision = vehicleSettingsRefreshRevision.incrementAndGet()
                viewModelScope.launch {
                    runCatching { refreshVehicleSettingsAfterSessionRefresh(repository, session, owner, revision, refreshDataCenterAfter = false) }
                        .onFailure { if (it is CancellationException) throw it }
                }
            }
            GeneralSettingsFeatureAction.OpenVehicleManagement -> navigate(AppRoute.VehicleManagement)
            GeneralSettingsFeatureAction.Logout -> {
                // Pending phone logins are cancelled first. Logout runs only with a user id, and
                // the Home tab always opens.
                PhoneAccountRuntime.cancelPendingLogins(closeForms = true)
                val phone = PhoneAccountRuntime.current(getApplication()).repository
                val session = phone.state.value
                session.userId?.let { userId ->
                    viewModelScope.launch { runCatching { phone.logout(userId, session.sessionGeneration) } }
                }
                setDestination(AppDestination.HOME, emptyList())
            }
            GeneralSettingsFeatureAction.Back -> navigateBack()
        }
    }

    // Address search and detail.

    private var addressSearchJob: Job? = null
    internal val addressFavoriteStore by lazy { SharedPreferencesAddressFavoriteStore(getApplication()) }

    fun reconcileNearbySearchPage() {
        val search = addressSearchState.value
        // Nearby results are cleared once no address search route is on the stack.
        if (search.nearbyKind != null && routeStack.value.none { it == AppRoute.AddressSearch || it is AppRoute.AddressSearchRequest }) {
            addressSearchJob?.cancel()
            addressSearchState.value = search.copy(nearbyKind = null, nearbyPlaces = emptyList())
        }
    }

    private fun searchAddresses(query: String) {
        val keyword = query.trim()
        // Blank queries do nothing. The stored query keeps its original spacing while the trimmed
        // keyword is sent.
        if (keyword.isEmpty()) return
        addressSearchJob?.cancel()
        addressSearchState.value = addressSearchState.value.copy(query = query, phase = AddressContentPhase.LOADING, errorMessage = null)
        addressSearchJob = viewModelScope.launch {
            val result = runCatching {
                addressRepository.search(keyword, addressSearchState.value.city, biasCoordinate = addressSearchState.value.locationCoordinate)
            }.onFailure { if (it is CancellationException) throw it }
            // An empty result becomes EMPTY, any other result CONTENT.
            addressSearchState.value = result.fold(
                { addressSearchState.value.copy(results = it, phase = if (it.isEmpty()) AddressContentPhase.EMPTY else AddressContentPhase.CONTENT) },
                { addressSearchState.value.copy(phase = AddressContentPhase.ERROR, errorMessage = it.addressErrorMessage()) },
            )
        }
    }

    private fun loadNearby(kind: NearbyPlaceKind) {
        addressSearchJob?.cancel()
        addressSearchState.value = addressSearchState.value.copy(nearbyKind = kind, phase = AddressContentPhase.LOADING, errorMessage = null)
        addressSearchJob = viewModelScope.launch {
            val result = runCatching {
                // The search location is used when known, otherwise a fresh phone fix.
                val origin = addressSearchState.value.locationCoordinate ?: locationRepository.currentLocation().coordinate
                addressRepository.nearby(origin, kind)
            }.onFailure { if (it is CancellationException) throw it }
            addressSearchState.value = result.fold(
                { addressSearchState.value.copy(nearbyPlaces = it, phase = if (it.isEmpty()) AddressContentPhase.EMPTY else AddressContentPhase.CONTENT) },
                { addressSearchState.value.copy(phase = AddressContentPhase.ERROR, errorMessage = it.addressErrorMessage()) },
            )
        }
    }

    private fun openPlace(place: AddressPlace) {
        // Opening records history, resets the map for the new place and clears any send result.
        dependencies.addressSearchHistoryStore.record(place)
        addressDetailMapState.value = AddressDetailMapUiState(placeIdentity = place.identityKey())
        mutableUiState.update { it.copy(addressTeslaSendState = AddressTeslaSendState.Idle) }
        navigate(AppRoute.AddressDetail(place.id, place.name, place))
    }

    private fun refreshAddressSearchLocation() {
        // Without location, the state shows an error and no fix is requested.
        if (locationRepository.availability() != LocationAvailability.AVAILABLE) {
            addressSearchState.value = addressSearchState.value.copy(locationState = AddressLocationState.ERROR)
            return
        }
        addressSearchState.value = addressSearchState.value.copy(locationState = AddressLocationState.LOCATING)
        viewModelScope.launch {
            val fix = runCatching { locationRepository.currentLocation() }.onFailure { if (it is CancellationException) throw it }
            addressSearchState.value = fix.fold(
                { addressSearchState.value.copy(locationState = AddressLocationState.AVAILABLE, locationCoordinate = it.coordinate, locationMessage = null) },
                { addressSearchState.value.copy(locationState = AddressLocationState.ERROR, locationMessage = it.addressErrorMessage()) },
            )
        }
    }

    fun handleAddressSearchAction(action: AddressSearchAction) {
        when (action) {
            is AddressSearchAction.QueryChanged -> {
                addressSearchState.value = addressSearchState.value.copy(query = action.query)
                addressSearchJob?.cancel()
                // Blank input clears tips and results and returns to IDLE.
                if (action.query.isBlank()) {
                    addressSearchState.value = addressSearchState.value.copy(inputTips = emptyList(), results = emptyList(), phase = AddressContentPhase.IDLE)
                } else {
                    addressSearchJob = viewModelScope.launch {
                        addressSearchState.value = addressSearchState.value.copy(inputTipsLoading = true)
                        val tips = runCatching { addressRepository.inputTips(action.query.trim(), addressSearchState.value.city) }
                            .onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
                        // Tips are applied only if the query text has not changed meanwhile.
                        if (addressSearchState.value.query == action.query) {
                            addressSearchState.value = addressSearchState.value.copy(inputTips = tips, inputTipsLoading = false)
                        }
                    }
                }
            }
            AddressSearchAction.SubmitSearch, AddressSearchAction.RetrySearch -> searchAddresses(addressSearchState.value.query)
            AddressSearchAction.ClearQuery -> {
                addressSearchJob?.cancel()
                addressSearchState.value = addressSearchState.value.copy(query = "", inputTips = emptyList(), results = emptyList(), phase = AddressContentPhase.IDLE)
            }
            is AddressSearchAction.SelectInputTip -> action.suggestion.place?.let(::openPlace) ?: searchAddresses(action.suggestion.title)
            AddressSearchAction.OpenFavorites -> navigate(AppRoute.AddressFavorites)
            is AddressSearchAction.LoadNearby -> loadNearby(action.kind)
            is AddressSearchAction.LoadNearbyAtPage -> if (action.page.matches(routeStack.value, selectedDestination.value, selectedBrand())) loadNearby(action.kind)
            is AddressSearchAction.OpenPlace -> openPlace(action.place)
            AddressSearchAction.RequestLocationPermission, AddressSearchAction.RetryLocation -> refreshAddressSearchLocation()
            is AddressSearchAction.NearbyPermissionResult -> if (action.granted) refreshAddressSearchLocation()
            is AddressSearchAction.PhoneLocationObserved -> if (addressSearchPhoneBias.update(action.lease, action.fix)) {
                addressSearchState.value = addressSearchState.value.copy(locationCoordinate = action.fix?.coordinate, locationState = AddressLocationState.AVAILABLE)
            }
            is AddressSearchAction.UseHistory -> openPlace(action.entry.place)
            is AddressSearchAction.RemoveHistory -> dependencies.addressSearchHistoryStore.remove(action.place)
            AddressSearchAction.ClearHistory -> dependencies.addressSearchHistoryStore.clear()
            is AddressSearchAction.OpenSavedPlace -> {
                // A saved place that resolves opens. Otherwise its editor opens.
                val resolved = action.resolve(AddressSavedPlaceStore.accountStore(getApplication()).read(action.kind))
                if (resolved is AddressSearchAction.OpenPlace) openPlace(resolved.place) else navigate(AppRoute.AddressSavedPlaceEditor(action.kind))
            }
            is AddressSearchAction.EditSavedPlace -> navigate(AppRoute.AddressSavedPlaceEditor(action.kind))
            is AddressSearchAction.ResolveSavedPlaceCoordinate -> {
                addressSearchState.value = addressSearchState.value.copy(savedPlaceRequestId = action.requestId, savedPlaceResolving = true, savedPlaceResolveError = null)
                viewModelScope.launch {
                    val place = runCatching { addressRepository.reverseGeocodeSavedPlace(action.coordinate) }
                        .onFailure { if (it is CancellationException) throw it }
                    // Results are dropped when a newer request id replaced this one.
                    if (addressSearchState.value.savedPlaceRequestId != action.requestId) return@launch
                    addressSearchState.value = place.fold(
                        { addressSearchState.value.copy(savedPlaceResolved = it, savedPlaceResolving = false) },
                        { addressSearchState.value.copy(savedPlaceResolving = false, savedPlaceResolveError = it.addressErrorMessage()) },
                    )
                }
            }
            AddressSearchAction.CancelSavedPlaceCoordinate -> addressSearchState.value =
                addressSearchState.value.copy(savedPlaceRequestId = null, savedPlaceResolving = false, savedPlaceResolved = null, savedPlaceResolveError = null)
            is AddressSearchAction.SaveSavedPlace -> {
                val store = AddressSavedPlaceStore.accountStore(getApplication())
                val session = action.session
                // Without a session the place is saved locally at once. With one, it is saved to
                // the account asynchronously, with a toast on failure.
                if (session == null) {
                    store.save(action.value.kind, action.value.place)
                    action.onSaved()
                    return
                }
                viewModelScope.launch {
                    runCatching { store.saveToAccount(action.value.kind, action.value.place, session) }
                        .onSuccess { action.onSaved() }
                        .onFailure { if (it is CancellationException) throw it; IosToastCenter.show(action.value.failureMessage) }
                }
            }
        }
    }

    /**
     * Owned only while this route is on top, the revision is unchanged and the place coordinate
     * still matches.
     */
    fun ownsAddressRequest(owner: AppRoute.AddressDetail, revision: Long, place: AddressPlace): Boolean =
        routeStack.value.lastOrNull() === owner && addressDetailRevision == revision &&
            (owner.place ?: place).coordinate == place.coordinate

    fun reconcileAddressDetailPhoneLocation() {
        val route = routeStack.value.lastOrNull() as? AppRoute.AddressDetail
        // Leaving the address detail cancels its job.
        if (route == null) addressDetailJob?.cancel()
    }

    /**
     * A route is returned only while on top and while location is unavailable.
     */
    fun prepareAddressDetailRouteLocationWait(owner: AppRoute.AddressDetail): AppRoute.AddressDetail? =
        owner.takeIf { routeStack.value.lastOrNull() === it && locationRepository.availability() != LocationAvailability.AVAILABLE }

    /** Resolves the route origin; the phone fix is used as is, its coordinate system kept. */
    suspend fun routeOriginWithCountry(fix: DeviceLocationFix, destination: MapCoordinate, ownsRoute: () -> Boolean): MapCoordinate {
        // A route that is no longer owned ends the caller with cancellation.
        if (!ownsRoute()) throw CancellationException()
        return fix.coordinate
    }

    fun requireRouteLocation() {
        // Unavailable location throws DeviceLocationException.
        if (locationRepository.availability() != LocationAvailability.AVAILABLE) throw DeviceLocationException("location_unavailable")
    }

    /**
     * Each fix also updates currentLocation.
     */
    suspend fun currentLocationOrigin(): DeviceLocationFix = locationRepository.currentLocation().also { currentLocation = it }

    /**
     * Owned while the same tab and brand are kept and no dashboard run is open.
     */
    fun ownsRoute(originTab: AppDestination, brand: String): Boolean =
        selectedDestination.value == originTab && selectedBrand() == brand && routeStack.value.none { it is AppRoute.DashboardRun }

    fun handleAddressDetailActionOwnsRoute(
        brand: String,
        selection: String,
        phoneOwner: String,
        teslaOwner: List<String>,
        origin: List<AppRoute>,
        revision: Long,
        owner: AppRoute.AddressDetail,
        targetIdentity: String,
        selected: DrivingRouteCandidate,
    ): Boolean = selectedBrand() == brand &&
        routeStack.value === origin && routeStack.value.lastOrNull() === owner &&
        addressDetailRevision == revision &&
        addressDetailMapState.value.selectedRouteId == selected.id &&
        addressDetailMapState.value.placeIdentity == targetIdentity &&
        PhoneAccountRuntime.current(getApplication()).sessionUserId().orEmpty() == phoneOwner &&
        listOfNotNull(currentAccount()?.teslaIssuer, currentAccount()?.teslaSubject) == teslaOwner &&
        selection.isNotEmpty()

    fun handleAddressDetailAction(place: AddressPlace?, action: AddressDetailAction) {
        // Address actions apply only while an address detail is on top.
        val owner = routeStack.value.lastOrNull() as? AppRoute.AddressDetail ?: return
        val target = place ?: owner.place
        when (action) {
            AddressDetailAction.RequestRoutes, AddressDetailAction.RetryRoutes -> {
                target ?: return
                // The revision rises before the launch, so only this request's result can match.
                addressDetailRevision += 1
                val revision = addressDetailRevision
                addressDetailMapState.value = addressDetailMapState.value.copy(routePhase = AddressContentPhase.LOADING, routeErrorMessage = null)
                addressDetailJob?.cancel()
                addressDetailJob = viewModelScope.launch {
                    // The navigation coordinate is preferred over the place coordinate.
                    loadDrivingRoutes(owner, false, null, target.navigationCoordinate ?: target.coordinate, target, revision)
                }
            }
            AddressDetailAction.RetryPlace -> navigate(AppRoute.AddressSearchRequest(owner.name))
            AddressDetailAction.RetryLocation, AddressDetailAction.RequestLocationPermission -> {
                addressDetailMapState.value = addressDetailMapState.value.copy(locationState = AddressLocationState.LOCATING, locationMessage = null)
                viewModelScope.launch {
                    val fix = runCatching { currentLocationOrigin() }.onFailure { if (it is CancellationException) throw it }
                    if (routeStack.value.lastOrNull() !== owner) return@launch
                    addressDetailMapState.value = fix.fold(
                        { addressDetailMapState.value.copy(locationState = AddressLocationState.AVAILABLE, phoneLocationCoordinate = it.coordinate) },
                        { addressDetailMapState.value.copy(locationState = AddressLocationState.ERROR, locationMessage = it.addressErrorMessage()) },
                    )
                }
            }
            AddressDetailAction.AddFavorite -> target?.let { runCatching { addressFavoriteStore.add(it) } }
            AddressDetailAction.StartPhoneNavigation -> {
                // Phone navigation needs the selected route and a target.
                val selected = addressDetailMapState.value.routes.firstOrNull { it.id == addressDetailMapState.value.selectedRouteId } ?: return
                target ?: return
                viewModelScope.launch {
                    val dashboard = teslaPhoneNavigationDashboard(loadAddressDetailDashboard(null), null, false)
                    // Navigation starts only while the detail is still on top, and the dashboard
                    // opens only if a session began.
                    if (routeStack.value.lastOrNull() !== owner) return@launch
                    val session = liveThemeDataRepository?.beginOtherVehicleNavigation(selected, target.name, target.navigationCoordinate ?: target.coordinate)
                    if (session != null) navigate(newDashboardPresentation(dashboard))
                }
            }
            AddressDetailAction.RequestSendToTesla, AddressDetailAction.RetrySendToTesla -> {
                target ?: return
                val snapshot = accountRepository.state.value.accountSnapshotOrNull() ?: return
                val vin = snapshot.account.selectedVin ?: return
                // The vehicle name falls back to the VIN.
                val vehicleName = snapshot.vehicles.firstOrNull { it.vin.equals(vin, ignoreCase = true) }?.displayName ?: vin
                mutableUiState.update { it.copy(addressTeslaSendState = AddressTeslaSendState.Sending(vin, vehicleName)) }
                viewModelScope.launch {
                    val sent = runCatching { navigationRepository.sendDestination(vin, target, UUID.randomUUID().toString()) }
                        .onFailure { if (it is CancellationException) throw it }
                    mutableUiState.update {
                        it.copy(
                            addressTeslaSendState = sent.fold(
                                { result -> AddressTeslaSendState.Sent(result.vin, result.vehicleName) },
                                { error ->
                                    val reason = error.safeTeslaReason("tesla_navigation_command_failed")
                                    // Authorization failures ask for authorization with a new id.
                                    // Other failures use the navigation failure state.
                                    if (!reason.isTeslaNavigationAuthorizationFailure()) navigationSendFailure(reason, vin)
                                    else AddressTeslaSendState.AuthorizationRequired(reason, UUID.randomUUID().toString(), snapshot.account.authorizationGeneration)
                                },
                            ),
                        )
                    }
                }
            }
            AddressDetailAction.DismissTeslaSendResult -> mutableUiState.update { it.copy(addressTeslaSendState = AddressTeslaSendState.Idle) }
            AddressDetailAction.LoadNearbyParking -> {
                target ?: return
                addressDetailMapState.value = addressDetailMapState.value.copy(parkingPhase = AddressContentPhase.LOADING, parkingErrorMessage = null)
                viewModelScope.launch {
                    val parking = runCatching { addressRepository.nearby(target.coordinate, NearbyPlaceKind.PARKING) }
                        .onFailure { if (it is CancellationException) throw it }
                    // Parking results are dropped after the detail leaves the top.
                    if (routeStack.value.lastOrNull() !== owner) return@launch
                    addressDetailMapState.value = parking.fold(
                        { addressDetailMapState.value.copy(parkingResults = it, parkingPhase = if (it.isEmpty()) AddressContentPhase.EMPTY else AddressContentPhase.CONTENT) },
                        { addressDetailMapState.value.copy(parkingPhase = AddressContentPhase.ERROR, parkingErrorMessage = it.addressErrorMessage()) },
                    )
                }
            }
            is AddressDetailAction.RemoveFavorite -> addressFavoriteStore.remove(action.localId)
            is AddressDetailAction.OpenAuthorization -> navigate(
                AppRoute.VehicleAuthorization(setOf("vehicle_cmds"), "address_send_to_tesla", requestId = action.resumeRequestId),
            )
            is AddressDetailAction.SelectParking -> addressDetailMapState.value = addressDetailMapState.value.copy(selectedParking = action.place)
            is AddressDetailAction.SelectRoute -> addressDetailMapState.value = addressDetailMapState.value.copy(selectedRouteId = action.routeId)
            is AddressDetailAction.StartSavedPlaceNavigation -> {
                target ?: return
                // Saved place navigation needs a selected brand. A new one cancels the previous
                // job.
                val brand = selectedBrand() ?: return
                savedPlaceNavigationJob?.cancel()
                savedPlaceNavigationJob = viewModelScope.launch {
                    startSavedPlaceNavigation(action.attempt, target.navigationCoordinate ?: target.coordinate, target, selectedDestination.value, brand)
                }
            }
        }
    }

    // Dashboards, theme data and the other root-screen references.

    private val dashboardPresentationIds = AtomicLong()

    fun newDashboardPresentation(dashboard: AppRoute.DashboardRun): AppRoute.DashboardRun =
        dashboard.copy(presentationId = dashboardPresentationIds.incrementAndGet())

    suspend fun navigationDashboardRoute(
        selectedRoute: DrivingRouteCandidate,
        attempt: AnalyticsAttempt,
        ownsRoute: () -> Boolean,
    ): AppRoute.DashboardRun? {
        attempt.step("dashboard")
        val dashboard = loadAddressDetailDashboard(null)
        // The dashboard is returned only if the route is still owned and the selected route has an
        // id.
        return dashboard.takeIf { ownsRoute() && selectedRoute.id.isNotEmpty() }
    }

    fun exitDashboard(route: AppRoute.DashboardRun): Boolean {
        val stack = routeStack.value
        // The dashboard and everything above it are removed, so [A, Dash, B] becomes [A].
        val index = stack.indexOfFirst { it === route }
        if (index < 0) return false
        if (automaticDashboardEntry?.dashboard === route) automaticDashboardEntry = null
        setRoutes(stack.take(index))
        return true
    }

    fun automaticDashboardEntryReverse(route: AppRoute.DashboardRun): Boolean? =
        automaticDashboardEntry?.takeIf { it.dashboard === route }?.reverse

    fun checkAutomaticDashboardEntry(route: AppRoute.DashboardRun, checkpoint: HomeDashboardEntryCheckpoint): Boolean {
        // An entry for another dashboard, or no entry, does not block.
        val entry = automaticDashboardEntry ?: return true
        if (entry.dashboard !== route) return true
        // Owned only as the sole route, in the foreground, with a matching owner.
        val owned = routeStack.value.singleOrNull() === route && applicationForeground.value &&
            currentAccount()?.let { entry.owner.matches(it, environmentName) } == true
        // Failing before the reveal clears the entry.
        if (!owned && checkpoint == HomeDashboardEntryCheckpoint.BEFORE_REVEAL) automaticDashboardEntry = null
        return owned
    }

    fun openDashboardForFleetGear(route: AppRoute.DashboardRun, account: AccountSnapshot, observation: FleetGearObservation): Boolean {
        // Automatic entry needs an empty stack on the Home tab in the foreground.
        if (routeStack.value.isNotEmpty() || selectedDestination.value != AppDestination.HOME || !applicationForeground.value) return false
        val owner = HomeControlOwner.from(account, environmentName) ?: return false
        val session = account.toSessionKey(environmentName)?.takeIf { it == activeVehicleSessionKey } ?: return false
        val dashboard = newDashboardPresentation(route)
        automaticDashboardEntry = HomeDashboardAutomaticEntry(dashboard, owner, session.toString(), observation)
        setRoutes(listOf(dashboard))
        return true
    }

    fun exitDashboardUnderAddressForParking(route: AppRoute.DashboardRun, account: AccountSnapshot, observation: FleetGearObservation): Boolean {
        val stack = routeStack.value
        // The dashboard must be on top with an address detail directly beneath.
        if (stack.lastOrNull() !== route || stack.getOrNull(stack.lastIndex - 1) !is AppRoute.AddressDetail) return false
        // Only gear P with a valid owner exits.
        if (observation.gear != "P" || HomeControlOwner.from(account, environmentName) == null) return false
        setRoutes(stack.dropLast(1))
        handleAddressDetailAction(null, AddressDetailAction.LoadNearbyParking)
        return true
    }

    fun onDashboardNavigationArrival(route: AppRoute.DashboardRun, destinationName: String) {
        liveThemeDataRepository?.endTeslaPhoneNavigation()
        // Fallback dashboards close on arrival.
        if (route.phoneNavigationFallback) exitDashboard(route)
        IosToastCenter.show("已到达 $destinationName")
    }

    fun onDashboardParkingSettled(vin: String) {
        // Matched without case against the active VIN, which forces a location refresh.
        if (activeVehicleSessionKey?.vin.equals(vin, ignoreCase = true)) {
            detailParkingRevision.incrementAndGet()
            activeVehicleSessionKey?.let { refreshVehicleLocation(it, FinderVehicleLocationRequest(forceRefresh = true), false) }
        }
    }

    /**
     * Brand, logo and sport selection for another vehicle.
     */
    internal val otherVehicleContext = MutableStateFlow<Triple<String?, String?, String?>>(Triple(null, null, null))
    internal val otherVehicleObd = MutableStateFlow<OtherVehicleObdReading?>(null)

    internal data class OtherVehicleObdReading(
        val source: String,
        val speedKilometersPerHour: Double?,
        val speedAt: Instant?,
        val rpm: Double?,
        val rpmAt: Instant?,
        val connected: Boolean,
    )

    fun updateOtherVehicleContext(brand: String?, logo: String?, sport: String?) {
        val brandChanged = otherVehicleContext.value.first != brand
        otherVehicleContext.value = Triple(brand, logo, sport)
        liveThemeDataRepository?.updateOtherVehicleContext(brand, logo, sport)
        // Only a brand change refreshes the dashboard session.
        if (brandChanged) updateDashboardVehicleSession(accountRepository.state.value)
    }

    fun updateOtherVehicleObd(
        source: String,
        speedKilometersPerHour: Double?,
        speedAt: Instant?,
        rpm: Double?,
        rpmAt: Instant?,
        connected: Boolean,
    ) {
        otherVehicleObd.value = OtherVehicleObdReading(source, speedKilometersPerHour, speedAt, rpm, rpmAt, connected)
        liveThemeDataRepository?.updateOtherVehicleObd(speedKilometersPerHour, speedAt, rpm, rpmAt, connected)
    }

    fun updateDashboardVehicleSession(state: AccountRepositoryState) {
        val account = state.accountSnapshotOrNull()?.account
        vehicleDefaultExteriorKey = account?.selectedVin?.uppercase()
        val session = account?.toSessionKey(environmentName)
        // While another brand is chosen the feed runs under "other-vehicle:<brand>", the session its dashboard keeps.
        val brand = otherVehicleContext.value.first
        // The VIN is passed only without another brand. The session name becomes the brand-based
        // name when one is set.
        liveThemeDataRepository?.updateVehicleSession(session?.vin?.takeIf { brand == null }, brand?.let { "other-vehicle:$it" } ?: session?.toString())
        // Without an account, or while disconnecting, phone navigation ends.
        if (account == null || (state is AccountRepositoryState.Ready && state.disconnecting)) {
            liveThemeDataRepository?.endTeslaPhoneNavigation()
        }
    }

    fun retryDashboard() {
        val stack = routeStack.value
        val dashboard = stack.lastOrNull() as? AppRoute.DashboardRun ?: return
        // The top dashboard is replaced with a copy that has a new id.
        setRoutes(stack.dropLast(1) + newDashboardPresentation(dashboard))
    }

    fun retirePreviewFavoriteRecovery(recovery: DashboardPreviewFavoriteRecovery) {
        if (previewFavoriteRecovery === recovery) previewFavoriteRecovery = null
        // The initial result is completed with null either way.
        recovery.initialResult.complete(null)
    }

    suspend fun addDashboardFavoriteAfterLogin(favoriteId: String, attempt: AnalyticsAttempt?) {
        val phone = PhoneAccountRuntime.current(getApplication()).repository
        // The store is opened with a flag set when data routes are closed.
        DashboardStores.get(getApplication(), !allowsTeslaDataRoutes(), phone).setFavorite(favoriteId, true, attempt)
    }

    fun createCloudKeyRecovery(): CloudKeyRecoveryController {
        // The page is captured at creation, so callbacks check it by identity.
        val page = routeStack.value.lastOrNull()
        return CloudKeyRecoveryController(
            repository = accountRepository,
            environment = environmentName,
            oauthHandoff = oauthCloudKeyHandoff,
            onStatusChecked = ::refreshTeslaAccount,
            onOAuthTeslaOpened = { phoneBindingBrowserPauseAllowance = it },
            pageIsCurrent = { routeStack.value.lastOrNull() === page },
        )
    }

    fun createTeslaAccountDeletion(): TeslaAccountDeletionPage {
        // The page and phone user are captured at creation.
        val page = routeStack.value.lastOrNull()
        val phoneUserId = PhoneAccountRuntime.current(getApplication()).sessionUserId()
        return TeslaAccountDeletionPage(
            scope = viewModelScope,
            repository = accountRepository,
            store = PersistentTeslaAccountDeletion(getApplication(), environmentName, dependencies.teslaProfileSlot, phoneUserId),
            inFlight = MutableStateFlow(false),
            ownsPage = { routeStack.value.lastOrNull() === page },
            onDeleted = {
                refreshTeslaAccount()
                if (routeStack.value.lastOrNull() === page) navigateBack()
            },
            showFeedback = IosToastCenter::show,
        )
    }

    fun reconcileVehicleSettingsAuthorization(state: AccountRepositoryState) {
        val repository = vehicleSettingsRepository ?: return
        // Only errors that deny settings access start reconciliation.
        val reason = (state as? AccountRepositoryState.Error)?.reasonCode?.takeIf { it.deniesVehicleSettingsAccess() } ?: return
        val previousOwner = vehicleSettingsCheckedOwner
        val revision = vehicleSettingsRefreshRevision.get()
        viewModelScope.launch { reconcileVehicleSettingsAuthorization(repository, reason, previousOwner, revision, state) }
    }

    fun refreshLocationIfPermitted(): Job? {
        // Returns the running location job, or null when the read is not permitted.
        val key = activeVehicleSessionKey?.takeIf(::canReadFinderVehicleLocation) ?: return null
        refreshVehicleLocation(key, FinderVehicleLocationRequest(forceRefresh = false), false)
        return finderVehicleLocationJob
    }

    fun themeCollectionState(
        sourceSnapshot: ThemeDataSnapshot,
        destinationSnapshot: Pair<AppDestination, AppRoute?>,
        fallbackExteriorKey: String?,
    ): ThemeDataSnapshot =
        if (destinationSnapshot.second is AppRoute.DashboardRun || destinationSnapshot.first == AppDestination.HOME || fallbackExteriorKey == null) {
            sourceSnapshot
        } else {
            uiState.value.themeData
        }

    fun applyThemeDataSnapshot(
        initialState: ThemeDataSnapshot,
        sourceSnapshot: ThemeDataSnapshot,
        allowRefresh: Boolean,
        fallbackExteriorKey: String?,
    ) {
        // Without permission to refresh, the initial snapshot is kept.
        val next = if (allowRefresh) sourceSnapshot else initialState
        mutableUiState.update { it.copy(themeData = next) }
    }

    internal var vehicleSettingsOwner: TripHistoryCacheOwner? = null

    init {
        // Settings collectors start after all fields above exist.
        viewModelScope.launch { collectVehicleSettings() }
        viewModelScope.launch { collectVehicleSettingsReset() }
        viewModelScope.launch { collectHomeReconcile() }
    }

    init {
        viewModelScope.launch { accountRepository.state.collect(MainViewModelAccountCollector(this@MainViewModel, this)) }
        viewModelScope.launch { routeStack.collect(RouteStackCollector(this@MainViewModel)) }
        viewModelScope.launch { applicationForeground.collect { if (it) MainViewModelTripCollector(this@MainViewModel).emit(Unit) } }
        viewModelScope.launch { collectPhoneAccount(application) }
        // The initial account refresh is launched last.
        viewModelScope.launch { runCatching { accountRepository.refresh() } }
    }

    /**
     * Holds one pending signal, so a permission change is buffered for a subscriber that is not
     * ready.
     */
    internal val navigationLocationPermissionChanges = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** An automatic dashboard entry ends once its vehicle settles in park. */
    fun observeAutomaticDashboardEntry(snapshot: ThemeDataSnapshot) {
        val entry = automaticDashboardEntry ?: return
        // ACTIVE and TRIAL both count as membership.
        val membershipActive = uiState.value.membership.state in setOf(MembershipState.ACTIVE, MembershipState.TRIAL)
        if (entry.shouldCancel(snapshot, membershipActive, Instant.now())) exitDashboard(entry.dashboard)
    }

    init {
        // Theme collectors start only with a live theme repository.
        liveThemeDataRepository?.let { repository ->
            viewModelScope.launch { collectThemeData(repository) }
            viewModelScope.launch { observeThemeEntry(repository) }
            viewModelScope.launch { observeDashboardBackgroundNavigation(repository) }
            viewModelScope.launch { NavigationContextWatcher(repository, this@MainViewModel).watch() }
        }
        viewModelScope.launch { dashboardVehicleFallbackIds().collect(DashboardVehicleFallbackCollector(this@MainViewModel)) }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The application comes from the creation extras, and the graph from MainAppGraph.
                val application = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application
                MainViewModel(application, MainAppGraph.get(application))
            }
        }
    }
}
