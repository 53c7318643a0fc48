/*
 * Models a vehicle control action's states as a closed set, so an exhaustive when must handle
 * idle, running, success, failure and finished recipe.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleControlRecipe
import com.telnovel.tesla.model.VehicleRecipeResult

internal sealed interface VehicleControlExecutionState {
    data object Idle : VehicleControlExecutionState
    data class Executing(val action: String) : VehicleControlExecutionState
    data class Succeeded(val action: String, val message: String) : VehicleControlExecutionState
    /**
     * Unlike Succeeded, this holds a reason code instead of a message, plus a retry flag.
     */
    data class Failed(
        val action: String,
        val reasonCode: String,
        val retryable: Boolean,
    ) : VehicleControlExecutionState
    data class RecipeFinished(
        val recipe: VehicleControlRecipe,
        val result: VehicleRecipeResult,
    ) : VehicleControlExecutionState
}
