/*
 * Decides what a tap on a vehicle control in the modal leads to, whether that decision opens
 * parameter choices, and whether it may resume after authorization. The selection types record
 * which control is being offered or refreshed.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.VehicleControlCatalog
import com.telnovel.tesla.model.VehicleControlRecipe
import java.time.Instant

sealed interface VehicleControlModalSelection {
    data class Offer(
        val id: String,
        val identifier: String,
        val account: AccountSnapshot,
    ) : VehicleControlModalSelection
    data class Refreshing(val id: String) : VehicleControlModalSelection
}

internal fun RenderedVehicleControl.modalDirection(
    catalog: VehicleControlCatalog?,
    now: Instant,
): VehicleControlTapDecision {
    // With no catalog or no recent command state, the state becomes null and stateFresh is false,
    // so resolveVehicleControlTap gets no stale value.
    val commandState = catalog?.hasRecentCommandState(now) == true
    return resolveVehicleControlTap(
        identifier = identifier,
        state = if (commandState) state else null,
        recipeIdentifier = recipeIdentifier,
        actions = actions,
        stateFresh = commandState,
    )
}

internal fun RenderedVehicleControl.modalTapDecision(
    catalog: VehicleControlCatalog?,
    now: Instant,
): VehicleControlTapDecision {
    // A missing or empty catalog asks for a refresh before availability is even checked.
    if (catalog == null || catalog.controls.isEmpty()) {
        return VehicleControlTapDecision.RefreshRequired("state_unknown_refreshing")
    }
    if (!available && !canRecoverThroughWake(this)) {
        return VehicleControlTapDecision.Unavailable(unavailableReason ?: "vehicle_unavailable")
    }
    return modalDirection(catalog, now)
}

internal fun VehicleControlTapDecision.offersModalParameters(): Boolean = when (this) {
    VehicleControlTapDecision.ChooseClimateAction,
    is VehicleControlTapDecision.ChooseParameters,
    -> true
    is VehicleControlTapDecision.ExecuteRecipe ->
        recipe == VehicleControlRecipe.KEEP_TEMPERATURE && enabled
    else -> false
}

/**
 * An earlier Execute or ExecuteRecipe allows resuming only if the new decision equals it. With no
 * previous decision or any other kind, resuming depends on offersModalParameters.
 */
internal fun VehicleControlTapDecision.canResumeAfterModalAuthorization(
    previous: VehicleControlTapDecision?,
): Boolean = when (previous) {
    is VehicleControlTapDecision.Execute -> this == previous
    is VehicleControlTapDecision.ExecuteRecipe -> this == previous
    else -> offersModalParameters()
}
