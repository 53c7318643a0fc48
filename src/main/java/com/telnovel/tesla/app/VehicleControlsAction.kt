/*
 * Defines the closed set of actions the vehicle controls can emit, each a plain value carrying its
 * own payload. Because the interface is sealed, a `when` over it can cover every case without an
 * else branch.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.auth.VehicleAuthorizationRequest
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.VehicleControlRecipe

internal sealed interface VehicleControlsAction {
    data class ContinueModalSelection(
        val identifier: String,
        val account: AccountSnapshot
    ) : VehicleControlsAction

    data object OpenMembership : VehicleControlsAction
    data object RefreshCatalog : VehicleControlsAction
    data class ConsumeModalOffer(val id: String) : VehicleControlsAction

    data class OpenAuthorization(val request: VehicleAuthorizationRequest) : VehicleControlsAction

    /**
     * `targetTemperatureCelsius` defaults to null, so callers that have no temperature may omit
     * it; `enabled` is nullable as well.
     */
    data class ExecuteRecipe(
        val recipe: VehicleControlRecipe,
        val enabled: Boolean?,
        val account: AccountSnapshot,
        val targetTemperatureCelsius: Int? = null
    ) : VehicleControlsAction

    /**
     * Carries a free-form action name with an untyped parameter map; `modalAccount` defaults to
     * null.
     */
    data class Execute(
        val action: String,
        val parameters: Map<String, Any?>,
        val modalAccount: AccountSnapshot? = null
    ) : VehicleControlsAction
}
