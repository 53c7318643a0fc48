/*
 * Reconciles MainViewModel with each account repository state collected from the flow, sharing all
 * state through the view model. Each emission first retires work the new account no longer owns:
 * pairing, finder, home-control and phone-binding authorizations, and vehicle control operations.
 * It then derives a session key from the account snapshot. When that key differs from the active
 * one, session-bound jobs are cancelled and vehicle and home-card state is reset, keeping finder,
 * notification and data-center selections, before refreshing for the new key. A fixed tail of
 * reconcile calls runs on every emission after the key is stored.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountRepositoryState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * The scope serves only as the receiver of runCatching around the membership refresh, so an
 * exception from that refresh is caught and dropped.
 */
internal class MainViewModelAccountCollector(
    private val viewModel: MainViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<AccountRepositoryState> {
    override suspend fun emit(value: AccountRepositoryState) {
        viewModel.retireUnownedManualVehicleWake()
        viewModel.reconcileVehiclePickerAccount(value)
        // A Ready state that is disconnecting or switching to another VIN ends phone navigation on
        // the live theme repository, if one exists.
        if (value is AccountRepositoryState.Ready && (value.disconnecting || value.switchingVin != null)) {
            viewModel.liveThemeDataRepository?.endTeslaPhoneNavigation()
        }
        // The pairing attempt is retired when the state yields no account for its identity or that
        // account cannot issue vehicle commands.
        viewModel.vehiclePairingAttempt?.let { attempt ->
            val pairingAccount = value.accountForPairingOperation(attempt.identity)
            if (pairingAccount == null || !pairingAccount.canIssueVehicleCommands) {
                viewModel.retireVehiclePairing(attempt.identity, "account_or_vehicle_changed", false)
            }
        }
        // Receives null when the state carries no account snapshot.
        viewModel.membershipPurchasePreparation.observeAccount(value.accountSnapshotOrNull()?.account)
        viewModel.refreshStoredVehicleKey()
        // This snapshot feeds every later ownership check and the session key.
        val accountSnapshot = value.accountSnapshotOrNull()?.account
        if (value is AccountRepositoryState.Ready) {
            // Outside Ready states a pending finder authorization is left untouched. Inside Ready,
            // a disconnect or disallowed Tesla data routes always cancels it.
            if (!value.disconnecting && viewModel.allowsTeslaDataRoutes()) {
                viewModel.pendingFinderAuthorization?.let { authorization ->
                    val switchingCloudKey = value.switchingVin != null
                    // Cloud-key navigation authorizations cancel on any VIN switch or when the
                    // view model no longer owns that navigation for this snapshot. Others cancel
                    // only in the FORM, BROWSER or AWAY phase, and then only on a switch or when
                    // the proof rejects the snapshot as the initial account.
                    val cancel = if (authorization.cloudKeyNavigation != null) {
                        switchingCloudKey ||
                            !viewModel.ownsCloudKeyNavigation(authorization, accountSnapshot)
                    } else {
                        authorization.phase in setOf(
                            MainViewModel.FinderOAuthPhase.FORM,
                            MainViewModel.FinderOAuthPhase.BROWSER,
                            MainViewModel.FinderOAuthPhase.AWAY,
                        ) &&
                            (switchingCloudKey || !authorization.proof.acceptsInitialAccount(accountSnapshot))
                    }
                    if (cancel) viewModel.cancelFinderAuthorization()
                }
            } else {
                viewModel.cancelFinderAuthorization()
            }
        }
        // The finder navigation offer is cleared once its recorded owner differs from the current
        // navigation owner.
        viewModel.finderNavigationOfferOwner?.let { owner ->
            if (viewModel.finderNavigationOwner() != owner) viewModel.clearFinderNavigationOffer()
        }
        // Only Ready states are checked; disconnecting or switching always cancels. Otherwise,
        // outside CALLBACK it cancels when the owner no longer matches the snapshot and
        // environment, or the snapshot generation differs from verifiedGeneration, falling back to
        // the owner's generation. Example: verifiedGeneration null, owner generation 3 and
        // snapshot generation 4 cancels.
        viewModel.pendingHomeControlAuthorization?.let { authorization ->
            if (value is AccountRepositoryState.Ready) {
                if (value.disconnecting || value.switchingVin != null) {
                    viewModel.cancelHomeControlAuthorization()
                } else if (
                    authorization.phase != PendingHomeControlAuthorization.Phase.CALLBACK &&
                    (
                        !authorization.owner.matches(accountSnapshot, viewModel.environmentName) ||
                            accountSnapshot?.authorizationGeneration !=
                            (authorization.verifiedGeneration ?: authorization.owner.generation)
                        )
                ) {
                    viewModel.cancelHomeControlAuthorization()
                }
            }
        }
        // Cancels only when an initial Tesla identity was recorded and a Ready state now maps to a
        // different identity; pending PhoneAccountRuntime logins are cancelled with it.
        viewModel.pendingPhoneBindingAuthorization?.let { authorization ->
            if (
                authorization.initialTeslaIdentity != null &&
                value is AccountRepositoryState.Ready &&
                viewModel.phoneBindingTeslaIdentity(accountSnapshot) != authorization.initialTeslaIdentity
            ) {
                viewModel.cancelPhoneBindingAuthorization()
                PhoneAccountRuntime.cancelPendingLogins()
            }
        }
        // Null when there is no account snapshot; comparing it with activeVehicleSessionKey below
        // decides whether the session reset runs.
        val key = accountSnapshot?.toSessionKey(viewModel.environmentName)
        // An in-flight control operation is finished when the command owner now resolved for its
        // session is no longer the operation's owner.
        viewModel.vehicleControlOperation?.let { operation ->
            if (
                viewModel.vehicleCommandOwner(operation.owner.session) !=
                operation.owner
            ) {
                viewModel.finishVehicleControlOperation(operation)
            }
        }
        val tripOwner = viewModel.tripPeriodOwner(value, allowDashboardPreview = true)
        // selectOwner reports whether the trip owner changed; mounted trip history is cleared only
        // then.
        val tripOwnerChanged = viewModel.tripPeriodSnapshots.selectOwner(tripOwner)
        if (tripOwnerChanged) viewModel.clearMountedTripHistory()
        viewModel.updateDashboardVehicleSession(value)
        // The configuration loader gets the key only while home cards are resumed, Tesla data
        // routes are allowed, the account has home battery authorization and the state is not
        // disconnecting; otherwise it gets null.
        viewModel.vehicleConfigurationLoader.updateSession(
            key?.takeIf {
                viewModel.homeCardsResumed &&
                    viewModel.allowsTeslaDataRoutes() &&
                    accountSnapshot?.hasHomeBatteryAuthorization() == true &&
                    !value.toAccountContent().disconnecting
            },
        )
        viewModel.pushNotificationPreferencesRepository?.selectOwner(
            viewModel.pushNotificationPreferencesOwner(value),
        )
        // Runs on any key change, including to or from null.
        if (key != viewModel.activeVehicleSessionKey) {
            viewModel.cancelHomeChargingReferencePricing()
            viewModel.cancelModalControlRefresh()
            viewModel.pendingHomeVehicleControl = null
            viewModel.cancelFinderVehicleLocation(true)
            viewModel.membershipRefreshJob?.cancel()
            // Phone location and tracking jobs survive the reset while the map page is among the
            // tracking owners.
            if (FinderPhoneTrackingOwner.MAP_PAGE !in viewModel.finderPhoneTrackingOwners) {
                viewModel.finderPhoneLocationJob?.cancel()
                viewModel.finderPhoneLocationJob = null
                viewModel.finderPhoneTrackingJob?.cancel()
                viewModel.finderPhoneTrackingJob = null
            }
            scope.runCatching { viewModel.membershipRepository?.refresh(null) }
            viewModel.cancelTeslaDataCenterReads()
            viewModel.vehicleSettingsRefreshRevision.incrementAndGet()
            viewModel.dataCenterVehicleSettingsSessionKey = null
            viewModel.pendingVehicleSettingsTripRead = null
            // Stored before the resets and refreshes below, so a later emission with the same key
            // skips this block.
            viewModel.activeVehicleSessionKey = key
            viewModel.vehicleStatePresentation = VehicleRealtimePresentation()
            viewModel.vehicleCatalogRequestJob?.cancel()
            viewModel.vehicleCatalogRequestJob = null
            viewModel.vehicleCatalogRequestInFlight = false
            viewModel.vehicleCatalogRefreshPending = false
            viewModel.vehicleCatalogForcePending = false
            viewModel.pendingVehicleControlSettlement = null
            viewModel.tripTotalsCatalogRefreshPending = false
            viewModel.vehicleControlsState.value = VehicleControlsUiSnapshot()
            viewModel.cancelBatteryRefresh()
            // Home cards reset to defaults except the vehicle finder, charging notification and
            // price editor id, which are carried over.
            viewModel.homeCardsState.value =
                HomeCardsUiState(
                    vehicleFinder = viewModel.homeCardsState.value.vehicleFinder,
                    chargingNotification = viewModel.homeCardsState.value.chargingNotification,
                    notificationPriceEditorId =
                        viewModel.homeCardsState.value.notificationPriceEditorId,
                )
            // Phone tracking is switched back on for the first remaining tracking owner, if there
            // is one.
            val finderControlOwner = viewModel.finderPhoneTrackingOwners.firstOrNull()
            if (finderControlOwner != null) {
                viewModel.setFinderPhoneTracking(true, finderControlOwner)
            }
            viewModel.dataCenterState.value =
                viewModel.dataCenterState.value.let { current ->
                    val destination = current.pendingDestination?.takeIf {
                        it.tripNotificationRoute() == null
                    }
                    DataCenterUiState(
                        selectedSection = destination?.section ?: current.selectedSection,
                        tripPeriod = current.tripPeriod,
                        tripOffset = current.tripOffset,
                        chargingPeriod = current.chargingPeriod,
                        chargingOffset = current.chargingOffset,
                        pendingAuthorization = current.pendingAuthorization,
                        authorizationPromptRevision = current.authorizationPromptRevision,
                        pendingDestination = current.pendingDestination,
                    )
                }
            // New-session refreshes need a key. The data-center section is refreshed here only
            // while DATA is selected and no vehicle settings repository exists.
            if (key != null) {
                viewModel.refreshMembership(key)
                viewModel.refreshVehicleControlCatalog(key, false)
                viewModel.refreshHomeCards(key)
                if (
                    viewModel.selectedDestination.value == AppDestination.DATA &&
                    viewModel.vehicleSettingsRepository == null
                ) {
                    viewModel.refreshSelectedDataCenterSection(false)
                }
            }
        } else if (
            tripOwnerChanged &&
            tripOwner != null &&
            viewModel.selectedDestination.value == AppDestination.DATA &&
            viewModel.dataCenterState.value.selectedSection == DataCenterSection.TRIPS
        ) {
            // Same vehicle session, but the trip owner changed while trips are on screen.
            viewModel.refreshSelectedDataCenterSection(false)
        }
        // The calls from here on run on every emission, whether or not the key changed.
        viewModel.reconcileHomeBatteryOwner(
            key,
            value.homeBatteryReadOwner(viewModel.environmentName),
        )
        viewModel.reconcileAccountMembershipWithoutVin(value)
        // Finder vehicle location is cancelled whenever there is no key or that key cannot read
        // it, even within the same session.
        if (key == null || !viewModel.canReadFinderVehicleLocation(key)) {
            viewModel.cancelFinderVehicleLocation(true)
        }
        viewModel.reconcileChargingHistoryRoute()
        viewModel.reconcileChargingDetailRoute()
        viewModel.reconcileHomeRealtime()
        viewModel.reconcileHomeChargingNotification()
        viewModel.refreshFinderNavigationAfterAuthorization()
        viewModel.resumeVerifiedFinderControl()
        viewModel.reconcileVehicleSettingsAuthorization(value)
        viewModel.reconcileVehicleSettingsOwner(value)
        viewModel.syncTodayTripWidget(value)
        // Pending data-center authorization and destination resume only when the state carries an
        // account snapshot.
        if (accountSnapshot != null) {
            viewModel.resumePendingDataCenterAuthorization(accountSnapshot)
            viewModel.processPendingDataCenterDestination(accountSnapshot)
        }
        viewModel.reconcileOfflineWidgetTrips()
        viewModel.reconcileTripPlaceNamesRefresh()
    }
}
