/*
 * Declares the vehicle command operations: loading a control catalog for a session, running one
 * named action with an optional parameter map, and running a control recipe with an on/off flag
 * and an optional Celsius target. Both execute calls may throw JSONException.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.VehicleCommandResult
import com.telnovel.tesla.model.VehicleControlCatalog
import com.telnovel.tesla.model.VehicleControlRecipe
import com.telnovel.tesla.model.VehicleRecipeResult
import org.json.JSONException

interface VehicleCommandRepository {
    suspend fun catalog(sessionKey: SessionKey, forceRefresh: Boolean = false): VehicleControlCatalog

    @Throws(JSONException::class)
    suspend fun execute(
        sessionKey: SessionKey,
        action: String,
        parameters: Map<String, Any?> = emptyMap()
    ): VehicleCommandResult

    @Throws(JSONException::class)
    suspend fun executeRecipe(
        sessionKey: SessionKey,
        recipe: VehicleControlRecipe,
        enabled: Boolean,
        targetTemperatureCelsius: Int? = null
    ): VehicleRecipeResult
}
