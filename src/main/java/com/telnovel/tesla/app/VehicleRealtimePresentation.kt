/*
 * Overlays realtime field patches onto vehicle control catalogs, so that a slower catalog reload
 * cannot erase fresher realtime values. Call beginRequest before fetching, pass patches to
 * applyPatch as they arrive, then hand the fetched catalog to applyCatalog with that request's
 * revision. Requests and patches share one revision counter.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleControlCatalog
import java.time.Instant

/**
 * 车辆实时呈现.
 */
class VehicleRealtimePresentation {
    private var revision = 0L
    private var appliedRequestRevision = 0L
    private val values = linkedMapOf<String, Any?>()
    /**
     * Records the revision at which each field was last patched.
     */
    private val revisions = linkedMapOf<String, Long>()

    fun beginRequest(): Long {
        revision += 1
        return revision
    }

    fun applyPatch(current: VehicleControlCatalog?, patch: Map<String, Any?>, vin: String): VehicleControlCatalog? {
        // Unknown keys are dropped, and an all-unknown patch spends no revision.
        val accepted = patch.filterKeys { it in VehicleRealtimePresentationFields || it in VehicleRealtimeClimateTemperatureFields }
        if (accepted.isEmpty()) return current
        revision += 1
        accepted.forEach { (field, value) ->
            values[field] = value
            revisions[field] = revision
        }
        // A catalog for another VIN (compared ignoring case) is replaced by an empty one at EPOCH.
        val base = current?.takeIf { it.vin.equals(vin, ignoreCase = true) } ?: VehicleControlCatalog(vin, Instant.EPOCH, emptyList())
        return base.applyingPresentationPatch(accepted)
    }

    fun applyCatalog(incoming: VehicleControlCatalog, current: VehicleControlCatalog?, requestRevision: Long): VehicleControlCatalog {
        // A stale response is ignored unless nothing is shown yet.
        if (requestRevision < appliedRequestRevision && current != null) return current
        // 保留比本次请求更新的实时字段
        val newerPatch = values.filterKeys { (revisions[it] ?: 0L) > requestRevision }
        appliedRequestRevision = requestRevision
        // Example: a request takes revision 3 and a patch takes 4, so applyCatalog(…, 3) reapplies
        // that patched field because 4 > 3.
        return incoming.applyingPresentationPatch(newerPatch)
    }
}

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

/**
 * Recomputes the aggregate windowsOpen value only when a window key is patched.
 */
internal fun VehicleControlCatalog.applyingPresentationPatch(
    patch: Map<String, Any?>,
): VehicleControlCatalog {
    val nextState = (state + patch).toMutableMap()
    if (VehicleRealtimeWindowFields.any(patch::containsKey)) {
        // Non-zero finite numbers mean open, while NaN and non-numbers mean unknown.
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
            // With an unknown window and none open, windowsOpen keeps its old value.
            windows.all { it != null } -> nextState["windowsOpen"] = false
        }
    }
    // An unchanged map returns this instance; otherwise keys with null values are removed.
    return if (nextState == state) this else copy(state = nextState.mapNotNull { (key, value) -> value?.let { key to it } }.toMap())
}
