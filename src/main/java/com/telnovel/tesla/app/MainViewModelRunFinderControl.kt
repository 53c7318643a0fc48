/*
 * Runs a finder control command by forcing a fresh control catalog, rechecking control ownership
 * and dispatching. The dispatch callback rechecks ownership again at send time. Failures become a
 * toast or a membership navigation, and these are shown only while the caller still owns control.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.TeslaRepositoryException
import com.telnovel.tesla.data.VehicleCommandRepository
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.VehicleControlCatalog
import com.telnovel.tesla.ui.parity.IosToastCenter
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun MainViewModel.runFinderControlInternal(
    repository: VehicleCommandRepository,
    session: SessionKey,
    command: String,
    operation: FinderOperation,
    owner: HomeControlOwner,
    routes: List<AppRoute>,
    map: FinderPhoneTrackingOwner,
    mapRevision: Long
) = runCatching {
    val catalog = repository.catalog(session, forceRefresh = true)
    // Stops here if the coroutine was cancelled during the catalog fetch.
    coroutineContext.ensureActive()
    // 目录刷新后重新确认所有权，不再拥有控制时在这里停止。
    if (runFinderControlCanDispatch(operation, catalog, owner, routes, session, map, mapRevision)) {
        executeVehicleControl(command, emptyMap(), canDispatch = {
            runFinderControlCanDispatch(operation, catalog, owner, routes, session, map, mapRevision)
        })
    } else if (runFinderControlOwnsControl(routes, session, map, mapRevision, operation, owner)) {
        IosToastCenter.show("车辆控制暂不可用，请重试")
    }
}.onFailure { error ->
    if (error is CancellationException || error !is Exception) throw error
    if (runFinderControlOwnsControl(routes, session, map, mapRevision, operation, owner)) {
        // Errors without a repository reason code fall back to the network-failure reason.
        val reason = (error as? TeslaRepositoryException)?.reasonCode
            ?: "vehicle_controls_network_failure"
        if (isMembershipRequired(reason)) {
            navigate(AppRoute.Membership)
        } else {
            IosToastCenter.show(vehicleControlReason(reason))
        }
    }
}

/**
 * Dispatch requires a finder map account, continued ownership, and a catalog that accepts the
 * operation for this owner and account.
 */
private fun MainViewModel.runFinderControlCanDispatch(
    operation: FinderOperation,
    catalog: VehicleControlCatalog,
    owner: HomeControlOwner,
    routes: List<AppRoute>,
    session: SessionKey,
    map: FinderPhoneTrackingOwner,
    mapRevision: Long
): Boolean {
    // 账户取自寻车地图。
    val account = finderMapAccount() ?: return false
    return runFinderControlOwnsControl(routes, session, map, mapRevision, operation, owner) &&
        operation.acceptsQuickControlCatalog(catalog, owner, account)
}
