/*
 * Builds a HomeVehicleControlState from a vehicle catalog's loosely typed state map. This happens
 * only for a connected, authorized account whose selected VIN matches the catalog. Field values
 * pass through a lenient boolean conversion, and openings are keyed by the binding identifiers,
 * not the raw field names.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.VehicleControlCatalog
import com.telnovel.tesla.vehiclelab.LabCabinClimate

/**
 * A linked map keeps insertion order, which snapshotSignature relies on for a stable string.
 */
internal val HomeVehicleControlBindings = linkedMapOf(
  "windows.frontLeft" to "frontLeftWindowOpen",
  "windows.frontRight" to "frontRightWindowOpen",
  "windows.rearLeft" to "rearLeftWindowOpen",
  "windows.rearRight" to "rearRightWindowOpen",
  "closures.frontLeftDoor" to "driverFrontDoorOpen",
  "closures.frontRightDoor" to "passengerFrontDoorOpen",
  "closures.rearLeftDoor" to "driverRearDoorOpen",
  "closures.rearRightDoor" to "passengerRearDoorOpen",
  "closures.frontTrunk" to "frontTrunkOpen",
  "closures.rearTrunk" to "rearTrunkOpen",
  "closures.chargePort" to "chargePortOpen",
)

internal fun resolveHomeVehicleControlState(
  account: AccountSnapshot,
  catalog: VehicleControlCatalog?,
): HomeVehicleControlState? {
  // Null here means no control state can be shown, not that every opening is closed.
  if (account.status != AccountStatus.CONNECTED || account.requiresDeviceAuthorization) {
    return null
  }
  val selectedVin = account.selectedVin?.trim()?.takeIf { it.isNotEmpty() } ?: return null
  // The VIN comparison trims the catalog VIN and ignores case, so "abc123 " matches a selected
  // "ABC123".
  val normalizedCatalog = catalog
    ?.takeIf { it.vin.trim().equals(selectedVin, ignoreCase = true) }
    ?: return null
  val state = normalizedCatalog.state
  // The aggregate windowsOpen flag is only used when no per-window field is reported.
  val hasWindowSpecificState =
    VehicleRealtimeWindowFields.any { state[it].asHomeControlBoolean() != null }
  val aggregateWindowsOpen =
    if (hasWindowSpecificState) null else state["windowsOpen"].asHomeControlBoolean()
  // An identifier whose field is absent or not convertible is left out of the map rather than
  // stored as false.
  val openings = buildMap {
    HomeVehicleControlBindings.forEach { (identifier, fieldName) ->
      val open = state[fieldName].asHomeControlBoolean()
        ?: aggregateWindowsOpen.takeIf { identifier.startsWith("windows.") }
      if (open != null) {
        put(identifier, open)
      }
    }
  }
  val locked = state["locked"].asHomeControlBoolean()
  val climateOn = state["climateOn"].asHomeControlBoolean()
  // Climate is built only when climateOn converts; the two temperatures are passed on raw and
  // unconverted.
  val climate = climateOn?.let {
    LabCabinClimate.fromTemperatures(
      it,
      state["targetTemperatureCelsius"],
      state["insideTemperatureCelsius"],
    )
  }
  return HomeVehicleControlState(
    openings = openings,
    lightsEnabled = locked == false,
    climate = climate,
    authorizationGeneration = account.authorizationGeneration,
  )
}

/**
 * Any finite nonzero number is true, e.g. 0 gives false and 1.5 gives true. NaN, infinities,
 * strings and null give null.
 */
private fun Any?.asHomeControlBoolean(): Boolean? = when (this) {
  is Boolean -> this
  is Number -> toDouble().takeIf { it.isFinite() }?.let { it != 0.0 }
  else -> null
}
