/*
 * Pairs an action identifier with the parameters that action takes.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleControlParameter

internal data class RenderedVehicleControlAction(
    val identifier: String,
    val parameters: List<VehicleControlParameter>,
)
