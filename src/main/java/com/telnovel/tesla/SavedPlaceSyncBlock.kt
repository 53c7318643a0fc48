/*
 * Keeps saved places refreshed only while the combined summary has a non-null account and a true
 * brand entry flag, restarting the refresh loop whenever that summary changes.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.AddressSavedPlaceStore
import com.telnovel.tesla.app.MainViewModel
import com.telnovel.tesla.app.PhoneAccountRuntime
import com.telnovel.tesla.app.VehicleBrandSelection
import com.telnovel.tesla.app.runDashboardStoreRequest
import com.telnovel.tesla.app.savedPlaceRefreshRequests

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class SavedPlaceSyncBlock(
    private val phone: PhoneAccountRuntime,
    private val brandSelection: StateFlow<VehicleBrandSelection?>,
    private val activity: MainActivity,
    private val model: MainViewModel,
) {
    suspend operator fun invoke() {
        // distinctUntilChanged drops repeated summaries, and collectLatest cancels the running
        // refresh loop when a new one arrives, so only one loop runs at a time.
        combine(
            phone.repository.state,
            brandSelection,
            ::snapshotSummary,
        ).distinctUntilChanged().collectLatest { (account, _, brandEntry) ->
            if (account == null || !brandEntry) return@collectLatest
            // Summaries without an account return before this, so no account store is opened for
            // them.
            val store = AddressSavedPlaceStore.accountStore(activity.application)
            savedPlaceRefreshRequests(
                model.uiState.map { it.selectedDestination to it.routeStack.lastOrNull() },
            ).collect {
                // Each refresh request reruns the saved-place refresh against the same account
                // store.
                runDashboardStoreRequest { refreshSavedPlaces(store) }
            }
        }
    }
}
