/*
 * Turns a tap on a vehicle control tile into a VehicleControlTapDecision: run a recipe, run or
 * parameterize a command, offer a climate choice, request a state refresh, or report it
 * unavailable. resolveHomeVehicleControlTap handles climate and seat heat itself and hands
 * everything else to resolveVehicleControlTap. That function maps the identifier and current state
 * to a command name. The private resolveVehicleControlAction looks that name up in the rendered
 * actions map. State is read through asVehicleControlBoolean, and where the state is needed but
 * unreadable the result is a refresh request instead of a guessed command.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleControlParameterType
import com.telnovel.tesla.model.VehicleControlRecipe

/**
 * Toggle commands receive the negation of the current state, so they flip whatever the vehicle
 * reports. Momentary commands such as horn, lights, trunks and wake ignore state entirely.
 */
internal fun resolveVehicleControlTap(
    identifier: String,
    state: Any?,
    recipeIdentifier: String?,
    actions: Map<String, RenderedVehicleControlAction>,
    stateFresh: Boolean = true,
): VehicleControlTapDecision {
    // A non-blank recipe identifier takes priority, so the identifier argument is not consulted on
    // this path.
    if (!recipeIdentifier.isNullOrBlank()) {
        val recipe = VehicleControlRecipe.fromIdentifier(recipeIdentifier)
            ?: return VehicleControlTapDecision.Unavailable("capability_not_returned")
        // Only a real Boolean counts here; a string such as "on" is not coerced as it is below, so
        // it leads to a refresh.
        val active = state as? Boolean
        return if (active != null) {
            // Inverted state: an active recipe (true) is executed with false.
            VehicleControlTapDecision.ExecuteRecipe(recipe, !active)
        } else {
            VehicleControlTapDecision.RefreshRequired("state_unknown_refreshing")
        }
    }

    // Climate returns before state is read, so any state value, even null, gives the same choice.
    if (identifier == "climate") {
        return VehicleControlTapDecision.ChooseClimateAction
    }

    // Coerced state, e.g. the number 1 becomes true, so bioweapon_mode sends set_bioweapon_mode
    // with on=false.
    val active = state.asVehicleControlBoolean()
    return when (identifier) {
        "bioweapon_mode" -> if (active != null) {
            actions.resolveVehicleControlAction("set_bioweapon_mode", mapOf("on" to !active))
        } else {
            VehicleControlTapDecision.RefreshRequired("state_unknown_refreshing")
        }
        "charging" -> {
            // Stale state always forces a refresh, even when a recognizable status string is
            // present.
            if (!stateFresh) return VehicleControlTapDecision.RefreshRequired("state_unknown_refreshing")
            // Matching is case-insensitive on the string form, so "Charging" stops charging; a
            // null state falls to the else branch and refreshes.
            when (state?.toString()?.lowercase()) {
                "charging", "starting" -> actions.resolveVehicleControlAction("charge_stop")
                "stopped" -> actions.resolveVehicleControlAction("charge_start")
                "complete" -> VehicleControlTapDecision.Unavailable("charging_complete")
                "disconnected" -> VehicleControlTapDecision.Unavailable("charging_disconnected")
                "no_power", "nopower" -> VehicleControlTapDecision.Unavailable("charging_no_power")
                else -> VehicleControlTapDecision.RefreshRequired("state_unknown_refreshing")
            }
        }
        "charge_port" -> when (active) {
            // An open port (true) is closed and a closed one opened.
            true -> actions.resolveVehicleControlAction("close_charge_port")
            false -> actions.resolveVehicleControlAction("open_charge_port")
            null -> VehicleControlTapDecision.RefreshRequired("state_unknown_refreshing")
        }
        "vehicle_lock" -> when (active) {
            // Locked (true) unlocks; "locked" as a string also coerces to true.
            true -> actions.resolveVehicleControlAction("unlock_vehicle")
            false -> actions.resolveVehicleControlAction("lock_vehicle")
            null -> VehicleControlTapDecision.RefreshRequired("state_unknown_refreshing")
        }
        "honk_horn" -> actions.resolveVehicleControlAction(identifier)
        "flash_lights" -> actions.resolveVehicleControlAction(identifier)
        "front_trunk" -> actions.resolveVehicleControlAction("open_front_trunk")
        "low_power_mode" -> if (active != null) {
            actions.resolveVehicleControlAction("set_low_power_mode", mapOf("enable" to !active))
        } else {
            VehicleControlTapDecision.RefreshRequired("state_unknown_refreshing")
        }
        "max_defrost" -> if (active != null) {
            actions.resolveVehicleControlAction("set_max_defrost", mapOf("on" to !active))
        } else {
            VehicleControlTapDecision.RefreshRequired("state_unknown_refreshing")
        }
        "rear_trunk" -> actions.resolveVehicleControlAction("open_rear_trunk")
        "seat_heat" -> actions.resolveVehicleControlAction("set_seat_heat")
        "sentry_mode" -> if (active != null) {
            actions.resolveVehicleControlAction("set_sentry_mode", mapOf("on" to !active))
        } else {
            VehicleControlTapDecision.RefreshRequired("state_unknown_refreshing")
        }
        "steering_wheel_heat" -> if (active != null) {
            actions.resolveVehicleControlAction("set_steering_wheel_heat", mapOf("on" to !active))
        } else {
            VehicleControlTapDecision.RefreshRequired("state_unknown_refreshing")
        }
        "windows" -> when (active) {
            // Open windows (true) are closed; closed windows are only vented, not fully opened.
            true -> actions.resolveVehicleControlAction("window_close")
            false -> actions.resolveVehicleControlAction("window_vent")
            null -> VehicleControlTapDecision.RefreshRequired("state_unknown_refreshing")
        }
        "wake_vehicle" -> actions.resolveVehicleControlAction(identifier)
        else -> VehicleControlTapDecision.Unavailable("identifier_not_mapped_to_command")
    }
}

/**
 * Differs from resolveVehicleControlTap only for climate and seat heat; the rest is delegated with
 * the same arguments reordered.
 */
internal fun resolveHomeVehicleControlTap(
    identifier: String,
    state: Any?,
    stateFresh: Boolean,
    recipeIdentifier: String?,
    actions: Map<String, RenderedVehicleControlAction>,
): VehicleControlTapDecision {
    return when (identifier) {
        "climate" -> when (state.asVehicleControlBoolean()) {
            true -> actions.resolveVehicleControlAction("stop_climate")
            false -> actions.resolveVehicleControlAction("start_climate")
            null -> VehicleControlTapDecision.RefreshRequired("state_unknown_refreshing")
        }
        "seat_heat" -> {
            val action = actions["set_seat_heat"]
            val seatParameter = action?.parameters?.firstOrNull { it.key == "seat" }
            val levelParameter = action?.parameters?.firstOrNull { it.key == "level" }
            val minimum = levelParameter?.minimum
            val maximum = levelParameter?.maximum
            // Uses a fixed front_left seat at level 2 only if the contract permits it. For
            // example, a level range of 0 to 3 passes, while a minimum of 3 or a missing bound
            // gives Unavailable.
            if (
                seatParameter?.type == VehicleControlParameterType.ENUM &&
                    "front_left" in seatParameter.options &&
                    levelParameter?.type == VehicleControlParameterType.INTEGER &&
                    minimum != null &&
                    maximum != null &&
                    minimum.isFinite() &&
                    maximum.isFinite() &&
                    minimum <= 2.0 &&
                    2.0 <= maximum
            ) {
                // Parameters are non-empty, so this executes at once without prompting.
                actions.resolveVehicleControlAction("set_seat_heat", mapOf("seat" to "front_left", "level" to 2))
            } else {
                VehicleControlTapDecision.Unavailable("command_contract_missing:set_seat_heat")
            }
        }
        else -> resolveVehicleControlTap(identifier, state, recipeIdentifier, actions, stateFresh)
    }
}

// Asks the user for parameters when the action takes some and none were supplied.
private fun Map<String, RenderedVehicleControlAction>.resolveVehicleControlAction(
    identifier: String,
    parameters: Map<String, Any> = emptyMap(),
): VehicleControlTapDecision {
    // A missing action reports the command name, e.g. "command_contract_missing:charge_start".
    val action = this[identifier] ?: return VehicleControlTapDecision.Unavailable("command_contract_missing:$identifier")
    // Any non-empty supplied map executes as is, even if the action declares parameters it leaves
    // out.
    return if (action.parameters.isNotEmpty() && parameters.isEmpty()) {
        VehicleControlTapDecision.ChooseParameters(action.identifier, action.parameters)
    } else {
        VehicleControlTapDecision.Execute(action.identifier, parameters)
    }
}

/**
 * Normalizes mixed state values to a Boolean, with null when the meaning is unknown.
 */
internal fun Any?.asVehicleControlBoolean(): Boolean? = when (this) {
    is Boolean -> this
    is Number -> {
        val value = toDouble()
        // NaN and infinities give null; any other non-zero value, e.g. 0.5, is true.
        if (!value.isFinite()) null else value != 0.0
    }
    is String -> when (trim().lowercase()) {
        "locked", "on", "true", "1", "active", "running" -> true
        "unlocked", "off", "false", "0", "inactive", "stopped" -> false
        else -> null
    }
    else -> null
}
