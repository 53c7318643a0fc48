/*
 * Reconciles trip-history storage with one account state. A settled Ready state points the
 * trip-history repository at its cache owner, or at the missing-owner path when none can be
 * derived. An Error whose reason denies vehicle-settings access clears trip, widget, monitor,
 * navigation and archive data on the IO dispatcher. It then fails mounted trip history with a
 * missing-credential placeholder. Every other state is ignored.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.deniesVehicleSettingsAccess
import com.telnovel.tesla.model.AccountRepositoryState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reconcileAccountState(viewModel: MainViewModel, state: AccountRepositoryState) {
    // Ready is acted on only when it is neither disconnecting nor switching VIN, so transient
    // states never move the cache owner.
    when (state) {
        is AccountRepositoryState.Ready -> if (!state.disconnecting && state.switchingVin == null) {
            val owner = tripHistoryCacheOwner(state, viewModel.environmentName)
            // A null owner means no cache owner can be derived from this state and environment
            // name.
            if (owner != null) {
                viewModel.tripHistoryRepository.reconcileOfflineOwner(owner)
            } else {
                withContext(Dispatchers.IO) { viewModel.tripHistoryRepository.reconcileMissingOwner() }
            }
        }
        is AccountRepositoryState.Error -> if (deniesVehicleSettingsAccess(state.reasonCode)) {
            withContext(Dispatchers.IO) {
                viewModel.tripHistoryRepository.stopDisplayedWriterPreservingStore()
                viewModel.widgetTripHistoryRepository.clearAll()
                viewModel.fleetMonitorSessionStore.clearAllMonitors()
                viewModel.navigationRepository?.retireForAccountChange()
                viewModel.tripPeriodSnapshots.retireAll()
                viewModel.tripArchive.clearOwner(null)
                viewModel.retireFixedPeriodMetadata(null)
                // Runs last, after every store is cleared, so the mounted history fails only once
                // nothing stale remains behind it.
                viewModel.failMountedTripHistoryForCredentialChange(
                    tripHistoryPlaceholderMessage(
                        TripHistorySyncAuthReason.MissingCredential,
                        environmentName = viewModel.environmentName,
                        vehicleSettings = null,
                    ),
                )
            }
        }
        else -> Unit
    }
}
