/*
 * Finishes a home-screen vehicle control once account verification has passed. It waits for the
 * app to be in the foreground and for the pending authorization to still own the command. It then
 * force-refreshes the vehicle's control catalog and resolves the operation again against that
 * fresh catalog, then dispatches it through either the modal path or the direct path. Ownership is
 * checked again after each suspension, because the pending authorization, the presentation or the
 * vehicle can change meanwhile. The finally block clears pending, loading and refreshing state
 * only if this run still owns it.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.snapshotFlow
import com.telnovel.tesla.model.AccountRepositorySnapshot
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.VehicleControlCatalog
import com.telnovel.tesla.vehiclelab.LabChargingState
import com.telnovel.tesla.ui.parity.IosToastCenter
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MainViewModel.runCompleteHomeControlAuthorization(
    pending: PendingHomeControlAuthorization,
    verified: AccountRepositorySnapshot,
    modal: HomeAuthorizedOperation.Modal?,
    requestId: String,
    operation: HomeAuthorizedOperation
) {
    try {
        // A missing generation throws IllegalStateException. The generic catch below handles it,
        // showing a toast only if this run is still active, and the finally block still cleans up.
        val verifiedGeneration = checkNotNull(pending.verifiedGeneration)
        val account = verified.account
        // An account with no session key ends the run silently. The finally block still resets
        // loading or refreshing state.
        val key = account.toSessionKey(environmentName) ?: return
        // Wait until the app is back in the foreground before refreshing.
        applicationForeground.first { it }
        // Ownership may briefly lapse. The snapshot-backed condition gets up to 2 seconds to
        // become true again; on timeout the run returns.
        if (!stillOwnsCommand(pending, modal, verifiedGeneration, operation)) {
            withTimeoutOrNull(2_000L) {
                snapshotFlow { stillOwnsCommand(pending, modal, verifiedGeneration, operation) }
                    .first { it }
            } ?: return
        }
        // A command that is already executing blocks this one even when ownership still holds.
        if (!stillOwnsCommand(pending, modal, verifiedGeneration, operation) ||
            vehicleControlsState.value.execution is VehicleControlExecutionState.Executing
        ) return

        // A direct tap sets the generic loading flag. A modal tap marks only the selection for
        // this requestId as refreshing, which clearModalControlRefreshing undoes in finally.
        vehicleControlsState.value = vehicleControlsState.value.let { state ->
            if (modal == null) state.copy(loading = true) else state.copy(
                modalSelection = VehicleControlModalSelection.Refreshing(requestId)
            )
        }
        val presentation = vehicleStatePresentation
        // The request generation is taken before the forced refresh and is passed to applyCatalog
        // as requestRevision.
        val requestGeneration = presentation.beginRequest()
        val repository = vehicleCommandRepository ?: return
        // A null repository or a null catalog ends the run without a toast.
        val catalog = repository.catalog(key, forceRefresh = true) ?: return
        // Drop the refreshed catalog if ownership, presentation or vehicle changed meanwhile.
        if (!stillOwnsCommand(pending, modal, verifiedGeneration, operation) ||
            vehicleStatePresentation !== presentation ||
            !catalog.vin.equals(key.vin, ignoreCase = true) ||
            vehicleControlsState.value.execution is VehicleControlExecutionState.Executing
        ) return

        val currentState = vehicleControlsState.value
        val presentedCatalog = presentation.applyCatalog(
            incoming = catalog,
            current = currentState.catalogFor(key),
            requestRevision = requestGeneration
        )
        vehicleControlsState.value = currentState.copy(catalog = presentedCatalog, catalogSession = key)
        val catalogNow = Instant.now()
        // The decision is resolved again from the freshly presented catalog at the current
        // instant. A null decision, or a charging state that no longer permits the action, shows a
        // toast asking the user to repeat the operation.
        val freshDecision = resolveAuthorizedHomeOperation(operation, presentedCatalog, catalogNow)
            ?.takeIf { chargingStateStillMatches(operation, account, key) } ?: run {
            IosToastCenter.show("车辆状态已变化或无法确认，请重新操作")
            return
        }
        if (modal != null) {
            // Modal selections hand off to finishModalControlSelection with the fresh decision and
            // the modal's required scopes.
            finishModalControlSelection(
                requestId,
                modal.identifier,
                account,
                freshDecision,
                key,
                pending.owner,
                (operation as HomeAuthorizedOperation.Modal).requiredScopes
            )
        } else {
            when (freshDecision) {
                is VehicleControlTapDecision.Execute -> executeVehicleControl(
                    action = freshDecision.action,
                    parameters = freshDecision.parameters,
                    canDispatch = {
                        canSendHomeCommand(pending.owner, verifiedGeneration, operation.requiredScopes) &&
                            chargingStateStillMatches(operation, account, key) &&
                            vehicleControlsState.value.catalogFor(key)?.let {
                                // At dispatch time the decision is recomputed and must equal
                                // freshDecision. A catalog change between resolution and sending
                                // therefore stops the command.
                                resolveAuthorizedHomeOperation(operation, it, Instant.now()) == freshDecision
                            } == true
                    }
                )
                is VehicleControlTapDecision.ExecuteRecipe -> handleVehicleControlsAction(
                    VehicleControlsAction.ExecuteRecipe(freshDecision.recipe, freshDecision.enabled, account)
                )
                else -> Unit
            }
        }
    } catch (throwable: CancellationException) {
        // Cancellation is rethrown so it propagates instead of being reported as a refresh
        // failure.
        throw throwable
    } catch (_: Exception) {
        val owns = pendingHomeControlAuthorization === pending
        // The failure toast appears only when this run still owns the authorization and its home
        // root or modal is active.
        val active = owns && (if (modal == null) homeControlRootIsActive() else modalControlIsActive())
        if (owns && active) IosToastCenter.show("无法刷新车辆状态，请重新操作")
    } finally {
        // The identity check leaves a newer authorization's state untouched when a superseded run
        // finishes.
        if (pendingHomeControlAuthorization === pending) {
            pendingHomeControlAuthorization = null
            homeControlAuthorizationJob = null
            if (modal == null) {
                vehicleControlsState.value = vehicleControlsState.value.copy(loading = false)
            } else {
                clearModalControlRefreshing(requestId)
            }
        }
    }
}

/**
 * True only while pending is still the current authorization and its owner can send with this
 * generation and scopes. The modal check applies when modal is non-null.
 */
internal fun MainViewModel.stillOwnsCommand(
    pending: PendingHomeControlAuthorization,
    modal: HomeAuthorizedOperation.Modal?,
    generation: String,
    operation: HomeAuthorizedOperation
): Boolean = pendingHomeControlAuthorization === pending && if (modal == null) {
    canSendHomeCommand(pending.owner, generation, operation.requiredScopes)
} else {
    canSendModalCommand(pending.owner, generation, (operation as HomeAuthorizedOperation.Modal).requiredScopes)
}

private fun MainViewModel.chargingStateStillMatches(
    operation: HomeAuthorizedOperation,
    snapshot: AccountSnapshot,
    key: SessionKey
): Boolean {
    // Non-charging operations never depend on charging state.
    if (operation !is HomeAuthorizedOperation.Charging) return true
    val current = currentHomeChargingState(snapshot, vehicleControlsState.value.catalogFor(key))
    return operation.action.isAvailable(current)
}

/**
 * The charging state from the catalog's server state, then its "charging" control; without a catalog
 * reading, the live charging session of this account.
 */
private fun MainViewModel.currentHomeChargingState(snapshot: AccountSnapshot, catalog: VehicleControlCatalog?): LabChargingState {
    // The lookup order is chargingState, then chargeState, then the state of the first control
    // whose action is "charging". Non-string values become null before parsing.
    val raw = catalog?.state?.get("chargingState") ?: catalog?.state?.get("chargeState")
        ?: catalog?.controls?.firstOrNull { it.action == "charging" }?.state
    val state = homeChargingStateFromServerValue(raw as? String)
    if (state != LabChargingState.UNKNOWN) return state
    // Live charging data counts only if it belongs to this account and reports charging. Otherwise
    // the UNKNOWN state is returned.
    val live = homeCardsState.value.takeIf { it.liveChargingAccount?.matches(snapshot) == true }?.liveCharging?.status
    return if (live?.charging == true) homeChargingStateFromServerValue(live.session?.chargingState) else state
}
