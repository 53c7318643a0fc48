/*
 * Turns vehicle-control JSON into model objects: the control catalog, single command results, and
 * multi-step recipe results. Each public decoder runs its parsing inside decodeObject and calls
 * fail with a reason and a JSON path to reject a payload. The catalog decoder expands each listed
 * control into descriptors for its related actions. The recipe decoder first checks that the
 * echoed request id, VIN and recipe id match the caller's request and that the steps come in the
 * expected order. Only then does it choose an outcome, treating ambiguous signals as UNKNOWN
 * rather than as success or failure.
 */
package com.telnovel.tesla.network

import com.telnovel.tesla.model.VehicleCommandResult
import com.telnovel.tesla.model.VehicleControlCatalog
import com.telnovel.tesla.model.VehicleControlDescriptor
import com.telnovel.tesla.model.VehicleControlRecipe
import com.telnovel.tesla.model.VehicleRecipeResult
import java.time.Instant
import org.json.JSONObject

object VehicleControlJsonCodec {
    /**
     * Error codes that mark a recipe as still running or unresolved; a top-level error in this set
     * forces Outcome.UNKNOWN before any other rule is checked.
     */
    private val unknownRecipeOutcomes = setOf(
        "outcome_unknown",
        "operation_pending",
        "command_in_progress",
        "vehicle_command_in_progress",
    )

    fun decodeCatalog(json: String): JsonDecodeResult<VehicleControlCatalog> = decodeObject(json) {
        val vehicle = it.requiredObject("vehicle")
        val controls = it.requiredArray("controls").objectList("$.controls") { item, path ->
            val id = item.requiredString("id", path)
            val descriptor = VehicleControlDescriptor(
                action = id,
                displayName = "",
                available = item.booleanOrDefault("available", true, path),
                unavailableReason = item.nullableString("unavailable_reason", path),
                dangerous = false,
                requiresWake = false,
                requiredScopes = emptySet(),
                parameters = emptyList(),
                state = item.toNullableValueMap()["state"],
            )
            // A control yields its own descriptor plus a copy for each mapped action: "charging"
            // gives three entries (charging, charge_start, charge_stop). Ids that map only to
            // themselves, such as "honk_horn", and unmapped ids give just one entry, because of
            // the filter.
            listOf(descriptor) + itemActions(id).filter { it != id }.map { descriptor.copy(action = it) }
        }.flatten()
        VehicleControlCatalog(
            vin = vehicle.requiredVin("vin", "$.vehicle"),
            fetchedAt = it.nullableInstant("state_updated_at") ?: Instant.now(),
            controls = controls,
            connectivityState = vehicle.nullableString("connectivity_state", "$.vehicle"),
            state = it.nullableObject("state")?.toNullableValueMap().orEmpty().entries.mapNotNull { (key, value) -> value?.let { key to it } }.toMap(),
            fieldUpdatedAt = buildMap {
                // Keys whose value does not decode to an instant are skipped rather than failing
                // the whole catalog.
                it.nullableObject("field_updated_at")?.let { fields -> fields.keys().forEach { key ->
                    fields.nullableInstant(key, "$.field_updated_at")?.let { instant ->
                        put(key, instant)
                    }
                } }
            },
            stateFresh = it.nullableString("state_freshness") == "fresh",
            stateSource = it.nullableString("state_source"),
            fleetRefreshStatus = it.nullableString("fleet_refresh_status"),
            fleetRefreshedAt = it.nullableInstant("fleet_refreshed_at"),
        )
    }

    private fun itemActions(identifier: String): List<String> = when (identifier) {
        "charging" -> listOf("charge_start", "charge_stop")
        "climate" -> listOf("start_climate", "stop_climate", "set_temperature")
        "max_defrost" -> listOf("set_max_defrost")
        "seat_heat" -> listOf("set_seat_heat")
        "steering_wheel_heat" -> listOf("set_steering_wheel_heat")
        "sentry_mode" -> listOf("set_sentry_mode")
        "vehicle_lock" -> listOf("lock_vehicle", "unlock_vehicle")
        "window_close" -> listOf(identifier)
        "window_vent" -> listOf(identifier)
        "charge_port" -> listOf("open_charge_port", "close_charge_port")
        "front_trunk" -> listOf("open_front_trunk")
        "rear_trunk" -> listOf("open_rear_trunk")
        "honk_horn" -> listOf(identifier)
        "flash_lights" -> listOf(identifier)
        "wake_vehicle" -> listOf(identifier)
        "bioweapon_mode" -> listOf("set_bioweapon_mode")
        "low_power_mode" -> listOf("set_low_power_mode")
        else -> emptyList()
    }

    fun decodeCommand(json: String): JsonDecodeResult<VehicleCommandResult> = decodeObject(json) {
        val id = it.requiredString("command_id")
        val status = it.requiredString("status")
        if (status == "success") {
            VehicleCommandResult.Success(id, Instant.now())
        } else {
            // The message falls back to the raw status when the payload has no error string.
            VehicleCommandResult.Failure(id, it.nullableString("error") ?: status, false)
        }
    }

    /**
     * This is true only when the payload has the boolean false under ok, the exact string
     * "outcome_unknown" under error, and the caller's request id. A parse failure or any mismatch,
     * such as "ok":"false" as a string, gives false.
     */
    fun isUnknownCommandOutcome(json: String, requestId: String): Boolean =
        decodeObject(json, false) {
            it.opt("ok") == false &&
                it.opt("error") == "outcome_unknown" &&
                it.opt("request_id") == requestId
        } == JsonDecodeResult.Success(true)

    fun decodeRecipe(
        json: String,
        httpStatus: Int,
        recipe: VehicleControlRecipe,
        enabled: Boolean,
        requestId: String,
        vin: String,
    ): JsonDecodeResult<VehicleRecipeResult> = decodeObject(json, false) {
        val ok = it.requiredBoolean("ok")
        val top = it.nullableString("request_id")
        val recipeVin = it.nullableVin("vin")
        val recipeId = it.nullableString("recipeId") ?: it.nullableString("recipe_id")
        // Each echoed identifier is optional here, but if it is present and differs from the
        // request, the whole decode is rejected.
        if (top != null && top != requestId) fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$.request_id")
        if (recipeVin != null && recipeVin != vin) fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$.vin")
        if (recipeId != null && recipeId != recipe.identifier) fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$.recipeId")
        val topError = errorCode(it)
        val topStatus = it.nullableString("status")
        val steps = it.arrayOrEmpty("steps").objectList("$.steps") { item, path ->
            val command = item.nullableString("commandId", path) ?: item.requiredString("command_id", path)
            val allowed = setOf("set_temperature", "set_climate_keeper_mode")
            if (command !in allowed) fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$path.commandId")
            val status = when (item.requiredString("status", path)) {
                "success" -> VehicleRecipeResult.Step.Status.SUCCEEDED
                "failed" -> VehicleRecipeResult.Step.Status.FAILED
                "skipped" -> VehicleRecipeResult.Step.Status.SKIPPED
                "outcome_unknown" -> VehicleRecipeResult.Step.Status.UNKNOWN
                else -> fail(JsonDecodeReason.UNKNOWN_ENUM_VALUE, "$path.status")
            }
            VehicleRecipeResult.Step(command, status, errorCode(item))
        }
        // Once any step is reported, request_id must be echoed, because a null top also differs
        // from requestId.
        if (steps.isNotEmpty() && top != requestId) fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$.request_id")
        val expected = if (recipe == VehicleControlRecipe.KEEP_TEMPERATURE && enabled) listOf("set_temperature", "set_climate_keeper_mode") else listOf("set_climate_keeper_mode")
        // The reported steps must be a prefix of the expected order. With KEEP_TEMPERATURE
        // enabled, [set_climate_keeper_mode] alone is rejected. [set_temperature] alone passes
        // here, but later fails the full-list check for success.
        if (steps.map(VehicleRecipeResult.Step::command) != expected.take(steps.size)) {
            fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$.steps")
        }
        // Success is only reported when every echoed identifier and every step confirms it.
        val outcome = when {
            // Unknown signals are checked first, so an HTTP 202 with status "success" still yields
            // UNKNOWN.
            httpStatus == 202 || topStatus == "outcome_unknown" || topError in unknownRecipeOutcomes ->
                VehicleRecipeResult.Outcome.UNKNOWN
            steps.any { it.status == VehicleRecipeResult.Step.Status.UNKNOWN } ->
                VehicleRecipeResult.Outcome.UNKNOWN
            topStatus == "success" -> if (
                httpStatus in 200..299 &&
                ok &&
                top == requestId &&
                recipeVin == vin &&
                recipeId == recipe.identifier &&
                steps.map(VehicleRecipeResult.Step::command) == expected &&
                steps.all { it.status == VehicleRecipeResult.Step.Status.SUCCEEDED }
            ) {
                VehicleRecipeResult.Outcome.SUCCEEDED
            } else {
                VehicleRecipeResult.Outcome.UNKNOWN
            }
            // A partial signal counts as PARTIAL only if at least one step succeeded; otherwise
            // the state is treated as unknown.
            topStatus == "partial_success" ||
                it.opt("partial_execution") == true ||
                topError == "partial_success" -> if (steps.any { it.status == VehicleRecipeResult.Step.Status.SUCCEEDED }) {
                VehicleRecipeResult.Outcome.PARTIAL
            } else {
                VehicleRecipeResult.Outcome.UNKNOWN
            }
            // FAILED needs either an explicit "failed" status or a 4xx response with ok false and
            // a valid error code. For example, a 500 with ok false falls through to UNKNOWN.
            topStatus == "failed" || (!ok && topError != null && httpStatus in 400..499) ->
                VehicleRecipeResult.Outcome.FAILED
            else -> VehicleRecipeResult.Outcome.UNKNOWN
        }
        VehicleRecipeResult(outcome, steps, topError)
    }

    /**
     * Accepts the error either as a plain string or as an object carrying a string code. The value
     * is kept only if it is 1 to 96 characters from the allowed set, so free-text messages with
     * spaces come back as null.
     */
    private fun errorCode(root: JSONObject): String? {
        val error = root.opt("error")
        val identifier = when (error) {
            is JSONObject -> error.opt("code") as? String
            is String -> error
            else -> null
        }
        return identifier?.takeIf { Regex("[a-zA-Z0-9_.:-]{1,96}").matches(it) }
    }
}
