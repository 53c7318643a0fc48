/*
 * Holds the home screen's view of vehicle openings, lights and cabin climate, tagged with the
 * account authorization generation it was read under. merging folds a fresh reading into the
 * current one.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.vehiclelab.LabCabinClimate

internal data class HomeVehicleControlState(
  val openings: Map<String, Boolean> = emptyMap(),
  val lightsEnabled: Boolean = false,
  val climate: LabCabinClimate? = null,
  val authorizationGeneration: String? = null,
) {
  /**
   * Lists every binding key in map order, reporting a missing opening as false. Climate is left
   * out, so a climate-only change keeps the signature the same.
   */
  val snapshotSignature: String
    get() = HomeVehicleControlBindings.keys.joinToString(",") { identifier ->
      "$identifier=${openings[identifier] == true}"
    } + ";lights=$lightsEnabled;authorizationGeneration=$authorizationGeneration"

  fun merging(update: HomeVehicleControlState?): HomeVehicleControlState =
    if (update == null) {
      // A null update clears everything back to the defaults; earlier values are not kept.
      HomeVehicleControlState()
    } else if (authorizationGeneration != update.authorizationGeneration) {
      // When the generation differs, nothing is carried over from the old state.
      update
    } else {
      // Same generation: the update's openings win key by key. Old keys it omits survive, e.g.
      // {a=true} merged with {b=false} gives {a=true, b=false}. Lights always come from the
      // update, and climate is kept only when the update has none.
      copy(
        openings = openings + update.openings,
        lightsEnabled = update.lightsEnabled,
        climate = update.climate ?: climate,
      )
    }
}
