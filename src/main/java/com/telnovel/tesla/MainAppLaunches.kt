/*
 * Starts the main app jobs in the given scope: showing the phone session, syncing saved places and
 * restoring Tesla profiles on recovery requests, each in its own child coroutine. It then calls
 * observeTeslaProfileChanges directly, so this suspend function stays busy as long as that call
 * does while the children run alongside.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainAppDependencies
import com.telnovel.tesla.app.MainViewModel
import com.telnovel.tesla.app.PhoneAccountRuntime
import com.telnovel.tesla.app.TeslaAuthorizationProfileDirectory
import com.telnovel.tesla.app.VehicleBrandSelection
import com.telnovel.tesla.app.observeTeslaProfileChanges
import com.telnovel.tesla.app.teslaProfileRecoveryRequests
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.launchMainAppJobs(
    activity: MainActivity,
    model: MainViewModel,
    graph: MainAppDependencies,
    phone: PhoneAccountRuntime,
    directory: TeslaAuthorizationProfileDirectory,
    brandSelection: StateFlow<VehicleBrandSelection?>
) {
    launch { showPhoneSession(phone) }
    launch { SavedPlaceSyncBlock(phone, brandSelection, activity, model)() }
    launch {
        teslaProfileRecoveryRequests(
            brands = brandSelection,
            phone = phone.repository.state,
            routes = model.uiState.map { it.routeStack }
        ).collectLatest { TeslaRestoreGate(activity, graph)(it) }
    }

    observeTeslaProfileChanges(
        brandSelection = brandSelection,
        phoneState = phone.repository.state,
        authorizationRevision = directory.revision,
        slotProfile = graph.teslaProfileSlot,
        activeSlot = { directory.activeSlot(phone.sessionUserId()) },
        refreshLocal = phone.repository::refreshLocal,
        reloadForPhoneSession = { activity.reloadForPhoneSessionChange(graph) }
    )
}
