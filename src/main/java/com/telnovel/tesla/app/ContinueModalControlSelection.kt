package com.telnovel.tesla.app

import com.telnovel.tesla.data.TeslaRepositoryException
import com.telnovel.tesla.data.VehicleCommandRepository
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.VehicleControlCatalog
import com.telnovel.tesla.ui.parity.IosToastCenter
import java.time.Instant
import java.util.concurrent.CancellationException

private suspend fun MainViewModel.continueModalControlSelection(
    repository: VehicleCommandRepository,
    session: SessionKey,
    selection: VehicleControlModalSelection.Refreshing,
    owner: HomeControlOwner,
    control: RenderedVehicleControl,
    presentation: VehicleRealtimePresentation,
    presentationRevision: Long,
    account: AccountSnapshot,
) {
    try {
        val refreshed: VehicleControlCatalog = repository.catalog(session, forceRefresh = true)
        val current = vehicleControlsState.value
        // Drop the refresh if the modal, owner, presentation or vehicle changed meanwhile.
        if (current.modalSelection !== selection ||
            !canSendModalCommand(owner, owner.generation, control.requiredScopes) ||
            presentation !== vehicleStatePresentation ||
            !refreshed.vin.equals(session.vin, ignoreCase = true) ||
            current.execution is VehicleControlExecutionState.Executing
        ) {
            return
        }
        // Refreshed catalog is merged with this session's current one and stamped with the
        // captured presentation revision.
        val refreshedCatalog = presentation.applyCatalog(
            incoming = refreshed,
            current = current.catalogFor(session),
            requestRevision = presentationRevision,
        )
        vehicleControlsState.value = current.copy(
            catalog = refreshedCatalog,
            catalogSession = session,
        )
        // Control may be gone from the refreshed catalog. Then nothing is sent.
        val refreshedControl = renderVehicleControl(control.identifier, refreshedCatalog)
            ?: return
        // Scopes are checked again because the refreshed control may require different ones.
        if (!canSendModalCommand(owner, owner.generation, refreshedControl.requiredScopes)) return
        // Decision uses the refreshed catalog and the current UTC instant.
        val decision = refreshedControl.modalTapDecision(
            catalog = refreshedCatalog,
            now = Instant.now(),
        )
        finishModalControlSelection(
            selectionId = selection.id,
            control = refreshedControl.identifier,
            account = account,
            decision = decision,
            session = session,
            homeOwner = owner,
            requiredScopes = refreshedControl.requiredScopes,
        )
    } catch (cancellation: CancellationException) {
        // Rethrown so that cancellation is never shown as a failure toast.
        throw cancellation
    } catch (exception: Exception) {
        // Errors surface only while this owner may still send. Non-repository errors count as a
        // network failure.
        if (canSendModalCommand(owner, owner.generation, control.requiredScopes)) {
            val reasonCode = (exception as? TeslaRepositoryException)?.reasonCode
                ?: "vehicle_controls_network_failure"
            if (isMembershipRequired(reasonCode)) {
                navigate(AppRoute.Membership)
            } else {
                IosToastCenter.show(vehicleControlReason(reasonCode))
            }
        }
    } finally {
        // Runs on every exit, including early returns and cancellation, so this selection never
        // stays refreshing.
        clearModalControlRefreshing(selection.id)
    }
}
