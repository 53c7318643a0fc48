/*
 * Models the possible outcomes of a vehicle control tap as a closed set, so an exhaustive `when`
 * must handle running an action, asking for parameters, choosing a climate action, running a
 * recipe, or declining.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleControlParameter
import com.telnovel.tesla.model.VehicleControlRecipe

internal sealed interface VehicleControlTapDecision {
    /**
     * Parameters default to an empty map, so an action needing no input can be built from its name
     * alone.
     */
    data class Execute(
        val action: String,
        val parameters: Map<String, Any?> = emptyMap(),
    ) : VehicleControlTapDecision

    data class ChooseParameters(
        val action: String,
        val parameters: List<VehicleControlParameter>,
    ) : VehicleControlTapDecision

    data object ChooseClimateAction : VehicleControlTapDecision

    data class ExecuteRecipe(
        val recipe: VehicleControlRecipe,
        val enabled: Boolean,
    ) : VehicleControlTapDecision

    data class RefreshRequired(val reason: String) : VehicleControlTapDecision

    data class Unavailable(val reason: String) : VehicleControlTapDecision
}
