/*
 * Finishes a tap on a modal vehicle control that needs a fresh catalog. The catalog is fetched
 * again and merged into the shared vehicleControlsState, and the control is rendered again. Its
 * tap decision then either offers the control in the modal or closes the modal with a toast. The
 * network call suspends, so each later step checks again that the same Refreshing selection is
 * open and that the account still matches the owner's generation and scopes. The finally block
 * then closes the modal only if it is still refreshing for that selection, so an Offer set
 * meanwhile stays open.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.TeslaRepositoryException
import com.telnovel.tesla.data.VehicleCommandRepository
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.VehicleControlCatalog
import com.telnovel.tesla.ui.parity.IosToastCenter
import java.time.Instant
import java.util.concurrent.CancellationException

internal suspend fun MainViewModel.continueModalControlSelection(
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
        // This suspends, so every state read before it may be stale when it returns.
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
        // The revision the caller captured before the refresh goes in as requestRevision, together
        // with the catalog currently held for this session.
        val refreshedCatalog = presentation.applyCatalog(
            incoming = refreshed,
            current = current.catalogFor(session),
            requestRevision = presentationRevision,
        )
        vehicleControlsState.value = current.copy(
            catalog = refreshedCatalog,
            catalogSession = session,
        )
        // If the control is missing from the new catalog, nothing is offered, and the finally
        // block closes the modal.
        val refreshedControl = renderVehicleControl(control.identifier, refreshedCatalog)
            ?: return
        // The scopes are checked again because the refreshed control may require different ones
        // than the tapped one.
        if (!canSendModalCommand(owner, owner.generation, refreshedControl.requiredScopes)) return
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
        // Rethrown so that the generic catch below does not swallow cancellation.
        throw cancellation
    } catch (exception: Exception) {
        // Errors are reported only while the modal and the account still qualify; otherwise they
        // are dropped silently.
        if (canSendModalCommand(owner, owner.generation, control.requiredScopes)) {
            // Errors that are not repository errors fall back to the network failure code.
            val reasonCode = (exception as? TeslaRepositoryException)?.reasonCode
                ?: "vehicle_controls_network_failure"
            if (isMembershipRequired(reasonCode)) {
                navigate(AppRoute.Membership)
            } else {
                IosToastCenter.show(vehicleControlReason(reasonCode))
            }
        }
    } finally {
        // Runs after success, early return and error alike.
        clearModalControlRefreshing(selection.id)
    }
}

/**
 * The signed-in account still belongs to owner, holds the given authorization generation and the
 * scopes, and may send commands.
 */
private fun MainViewModel.canSendCommand(owner: HomeControlOwner, generation: String, scopes: Set<String>): Boolean {
    val account = accountRepository.state.value.accountSnapshotOrNull()?.account ?: return false
    // Every condition must hold; for example, an account whose authorizationGeneration has changed
    // no longer passes for an owner holding the old generation.
    return owner.matches(account, environmentName) &&
        account.status == AccountStatus.CONNECTED &&
        !account.requiresDeviceAuthorization &&
        account.authorizationGeneration == generation &&
        account.grantedScopes.containsAll(scopes)
}

/**
 * Home commands skip the open-modal check.
 */
internal fun MainViewModel.canSendHomeCommand(owner: HomeControlOwner, generation: String, scopes: Set<String>): Boolean =
    canSendCommand(owner, generation, scopes)

/** A modal control command also needs its modal to be still open. */
internal fun MainViewModel.canSendModalCommand(owner: HomeControlOwner, generation: String, scopes: Set<String>): Boolean =
    modalControlIsActive() && canSendCommand(owner, generation, scopes)

internal fun MainViewModel.modalControlIsActive(): Boolean = vehicleControlsState.value.modalSelection != null

/** The home tab shows its root page. */
internal fun MainViewModel.homeControlRootIsActive(): Boolean =
    selectedDestination.value == AppDestination.HOME && routeStack.value.isEmpty()

/** Closes the modal only while it still refreshes for selectionId. */
internal fun MainViewModel.clearModalControlRefreshing(selectionId: String) {
    val current = vehicleControlsState.value
    // A selection that has become an Offer, or one with another id, is left unchanged.
    if ((current.modalSelection as? VehicleControlModalSelection.Refreshing)?.id == selectionId) {
        vehicleControlsState.value = current.copy(modalSelection = null)
    }
}

/**
 * Ends a modal refresh for selectionId: a control that can run is offered to account in the modal,
 * one that cannot closes the modal with its reason.
 */
internal fun MainViewModel.finishModalControlSelection(
    selectionId: String,
    control: String,
    account: AccountSnapshot,
    decision: VehicleControlTapDecision,
    session: SessionKey,
    homeOwner: HomeControlOwner,
    requiredScopes: Set<String>,
) {
    val current = vehicleControlsState.value
    // Stops if the modal has moved on, the catalog belongs to another session, or the account no
    // longer qualifies.
    if ((current.modalSelection as? VehicleControlModalSelection.Refreshing)?.id != selectionId ||
        current.catalogSession != session ||
        !canSendModalCommand(homeOwner, homeOwner.generation, requiredScopes)
    ) return
    // Only Unavailable and RefreshRequired carry a reason; any other decision gives null, and the
    // control is offered.
    val reason = (decision as? VehicleControlTapDecision.Unavailable)?.reason
        ?: (decision as? VehicleControlTapDecision.RefreshRequired)?.reason
    if (reason != null) {
        vehicleControlsState.value = current.copy(modalSelection = null)
        IosToastCenter.show(vehicleControlReason(reason))
    } else {
        vehicleControlsState.value = current.copy(modalSelection = VehicleControlModalSelection.Offer(selectionId, control, account))
    }
}
