/*
 * Fetches the vehicle control catalog for one session and merges it into the view model's controls
 * state, or records a failure reason code. Each state write waits on an ownership check, so a run
 * that another session or presentation has replaced leaves the state untouched. The finally block
 * releases the in-flight bookkeeping only while this presentation is still current, replays any
 * refresh queued meanwhile, and then signals the settlement waiter.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.TeslaRepositoryException
import com.telnovel.tesla.data.VehicleCommandRepository
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.ui.parity.IosToastCenter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Loads the vehicle control catalog, applies it while still owned, and replays any refresh queued meanwhile. */
internal suspend fun refreshVehicleControlCatalogJob(
    repository: VehicleCommandRepository,
    sessionKey: SessionKey,
    forceRefresh: Boolean,
    model: MainViewModel,
    presentation: VehicleRealtimePresentation,
    requestRevision: Long,
    shortcut: HomeVehicleControlRequest?,
    settlement: MainViewModel.VehicleControlOperation?,
    owner: MainViewModel.VehicleCommandOwner,
) {
    try {
        try {
            val catalog = repository.catalog(sessionKey, forceRefresh)
            // Checks for cancellation again after the fetch returns, so a cancelled job never
            // writes a stale catalog.
            currentCoroutineContext().ensureActive()
            if (refreshVehicleControlCatalogOwnsCatalog(model, sessionKey, presentation, owner)) {
                model.vehicleControlsState.value = model.vehicleControlsState.value.copy(
                    catalog = presentation.applyCatalog(
                        incoming = catalog,
                        current = model.vehicleControlsState.value.catalog,
                        requestRevision = requestRevision,
                    ),
                    catalogSession = sessionKey,
                    loading = false,
                    error = null,
                )
                // The identity check replays only the exact shortcut captured at launch; a newer
                // shortcut queued meanwhile stays pending.
                if (shortcut != null && model.pendingHomeVehicleControl === shortcut) {
                    model.pendingHomeVehicleControl = null
                    model.dispatchHomeVehicleControl(shortcut, shortcutResolved = false)
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancellation skips the failure path and produces no error reason or
            // toast.
            throw error
        } catch (error: Throwable) {
            // Non-repository errors, or a null reasonCode, fall back to the generic network
            // failure code.
            val reason = (error as? TeslaRepositoryException)?.reasonCode
                ?: "vehicle_controls_network_failure"
            if (refreshVehicleControlCatalogOwnsCatalog(model, sessionKey, presentation, owner)) {
                model.vehicleControlsState.value =
                    model.vehicleControlsState.value.copy(loading = false, error = reason)
                if (shortcut != null && model.pendingHomeVehicleControl === shortcut) {
                    model.pendingHomeVehicleControl = null
                    // Only surface the failure when the shortcut still resolves to an account.
                    val current = model.homeVehicleControlAccount(shortcut, sessionKey)
                    if (current != null) {
                        // A membership-required reason opens the membership screen instead of a
                        // toast.
                        if (isMembershipRequired(reason)) model.navigate(AppRoute.Membership)
                        else IosToastCenter.show(vehicleControlReason(reason))
                    }
                }
            }
        }
    } finally {
        // A newer presentation owns the in-flight flags, so a job it has replaced must not clear
        // them.
        if (model.vehicleStatePresentation === presentation) {
            model.vehicleCatalogRequestInFlight = false
            model.vehicleCatalogRequestJob = null
            if (model.vehicleControlsState.value.loading) {
                model.vehicleControlsState.value =
                    model.vehicleControlsState.value.copy(loading = false)
            }
            // The pending flags are read and cleared before the replay call, so the new request
            // starts from an empty queue. For example, when only a trip totals refresh is queued,
            // ordinary becomes true.
            if (model.vehicleCatalogRefreshPending || model.tripTotalsCatalogRefreshPending) {
                val pendingForce = model.vehicleCatalogForcePending
                val pendingOrdinary = !model.vehicleCatalogRefreshPending
                // A queued settlement is carried forward only if the view model still owns that
                // operation.
                val pendingVirtual = model.pendingVehicleControlSettlement?.takeIf(model::ownsVehicleControlOperation)
                model.vehicleCatalogRefreshPending = false
                model.vehicleCatalogForcePending = false
                model.tripTotalsCatalogRefreshPending = false
                model.pendingVehicleControlSettlement = null
                model.refreshVehicleControlCatalog(
                    sessionKey = model.activeVehicleSessionKey,
                    forceRefresh = pendingForce,
                    ordinary = pendingOrdinary,
                    settlement = pendingVirtual,
                )
            }
        }
        // Runs even after cancellation or lost ownership, so anything awaiting catalogSettled is
        // released.
        settlement?.catalogSettled?.complete(Unit)
    }
}
