package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleControlCatalog

internal val VehicleRealtimeWindowFields = listOf(
    "frontLeftWindowOpen",
    "frontRightWindowOpen",
    "rearLeftWindowOpen",
    "rearRightWindowOpen",
)

internal val VehicleRealtimePresentationFields = VehicleRealtimeWindowFields + listOf(
    "driverFrontDoorOpen",
    "passengerFrontDoorOpen",
    "driverRearDoorOpen",
    "passengerRearDoorOpen",
    "frontTrunkOpen",
    "rearTrunkOpen",
    "chargePortOpen",
    "climateOn",
)

internal val VehicleRealtimeClimateTemperatureFields = listOf(
    "targetTemperatureCelsius",
    "insideTemperatureCelsius",
)

internal fun VehicleControlCatalog.applyingPresentationPatch(
    patch: Map<String, Any?>,
): VehicleControlCatalog {
    // Patch values override the stored state for the same key.
    val nextState = (state + patch).toMutableMap()
    // windowsOpen is recomputed only when the patch touches a window field; otherwise its stored
    // value stands.
    if (VehicleRealtimeWindowFields.any(patch::containsKey)) {
        // A number counts as open when nonzero; NaN, infinities and other types count as unknown.
        val windows = VehicleRealtimeWindowFields.map { key ->
            when (val value = nextState[key]) {
                is Boolean -> value
                is Number -> value.toDouble().takeIf { it.isFinite() }?.let { it != 0.0 }
                else -> null
            }
        }
        // Any open window wins; "closed" is only reported when every window state is known.
        when {
            windows.any { it == true } -> nextState["windowsOpen"] = true
            windows.all { it != null } -> nextState["windowsOpen"] = false
        }
    }
    // Returns the same instance when the patch changes nothing.
    return if (nextState == state) this else copy(state = nextState)
}
