/*
 * Sends vehicle control requests for the session's VIN through TeslaApiExecutor and turns each
 * response into a model result with VehicleControlJsonCodec. Each method first checks the session,
 * then builds a query or JSON body, makes one request and decodes the reply. Commands and recipes
 * share the vehicle command endpoint, and each call gets a fresh random request_id that is also
 * handed to the codec to match the reply to this request.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.VehicleCommandResult
import com.telnovel.tesla.model.VehicleControlCatalog
import com.telnovel.tesla.model.VehicleControlRecipe
import com.telnovel.tesla.model.VehicleRecipeResult
import com.telnovel.tesla.network.JsonDecodeResult
import com.telnovel.tesla.network.TeslaApiExecutor
import com.telnovel.tesla.network.TeslaEndpoints
import com.telnovel.tesla.network.VehicleControlJsonCodec

import java.util.UUID

import org.json.JSONObject

internal class NetworkVehicleCommandRepository(private val client: TeslaApiExecutor) : VehicleCommandRepository {
    override suspend fun catalog(sessionKey: SessionKey, forceRefresh: Boolean): VehicleControlCatalog {
        sessionKey.requireSession()
        val parameters = linkedMapOf("vin" to sessionKey.vin)
        // refresh_fleet is added only when forceRefresh is true, so a normal call sends just the
        // VIN.
        if (forceRefresh) parameters["refresh_fleet"] = "1"
        val response = client.execute(TeslaEndpoints.vehicleControlCatalog, parameters)
        val catalog = response.decode(VehicleControlJsonCodec::decodeCatalog)
        // A catalog decoded for a different VIN is rejected rather than returned for this session.
        if (catalog.vin != sessionKey.vin) throw TeslaRepositoryException("vehicle_controls_vin_mismatch")
        return catalog
    }

    override suspend fun execute(
        sessionKey: SessionKey,
        action: String,
        parameters: Map<String, Any?>,
    ): VehicleCommandResult {
        sessionKey.requireSession()
        // The action must start with a lowercase letter and be 2 to 64 lowercase letters, digits
        // or underscores; "honk_horn" passes, while "Honk" or "a" fails here before any request is
        // sent.
        require(COMMAND_ID_PATTERN.matches(action)) { "invalid vehicle action" }
        val body = JSONObject()
            .put("vin", sessionKey.vin)
            .put("command_id", action)
            .put("parameters", JSONObject(parameters))
            .toString()
        // The same id goes into the query and into the unknown-outcome check, tying a server error
        // body to this exact request.
        val requestId = UUID.randomUUID().toString().lowercase()
        val response = client.execute(
            endpoint = TeslaEndpoints.vehicleCommand,
            query = mapOf("request_id" to requestId),
            body = body,
        )
        // A server error may still mean the command reached the vehicle; report it as unknown, not retryable.
        if (response.statusCode in 500..599 && VehicleControlJsonCodec.isUnknownCommandOutcome(response.bodyUtf8, requestId)) {
            return VehicleCommandResult.Failure(action, "outcome_unknown", retryable = false)
        }
        return response.decode(VehicleControlJsonCodec::decodeCommand)
    }

    override suspend fun executeRecipe(
        sessionKey: SessionKey,
        recipe: VehicleControlRecipe,
        enabled: Boolean,
        targetTemperatureCelsius: Int?,
    ): VehicleRecipeResult {
        sessionKey.requireSession()
        // && binds tighter than ||, so a null target always passes, and a non-null target needs
        // KEEP_TEMPERATURE, enabled true and a value inside keepTemperatureCelsius.
        require(
            targetTemperatureCelsius == null ||
                recipe == VehicleControlRecipe.KEEP_TEMPERATURE &&
                enabled &&
                targetTemperatureCelsius in VehicleControlRecipe.keepTemperatureCelsius
        ) {
            "invalid recipe target temperature"
        }
        val requestId = UUID.randomUUID().toString()
        val parameters = JSONObject().put("enabled", enabled)
        if (targetTemperatureCelsius != null) parameters.put("target_celsius", targetTemperatureCelsius)
        val response = client.execute(
            endpoint = TeslaEndpoints.vehicleCommand,
            query = mapOf("request_id" to requestId),
            body = JSONObject()
                .put("vin", sessionKey.vin)
                .put("recipe_id", recipe.identifier)
                .put("parameters", parameters)
                .toString(),
        )
        // A decode failure becomes an UNKNOWN outcome instead of propagating, unlike catalog and
        // execute, which rely on response.decode.
        return when (
            val result = VehicleControlJsonCodec.decodeRecipe(
                json = response.bodyUtf8,
                httpStatus = response.statusCode,
                recipe = recipe,
                enabled = enabled,
                requestId = requestId,
                vin = sessionKey.vin,
            )
        ) {
            is JsonDecodeResult.Success -> result.value
            is JsonDecodeResult.Failure -> VehicleRecipeResult(VehicleRecipeResult.Outcome.UNKNOWN)
        }
    }

    private companion object {
        val COMMAND_ID_PATTERN = Regex("^[a-z][a-z0-9_]{1,63}$")
    }
}
