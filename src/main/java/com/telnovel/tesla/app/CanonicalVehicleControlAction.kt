package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleControlParameter

/**
 * Names one catalog action that a canonical control joins, with optional parameters that default
 * to empty.
 */
internal data class CanonicalVehicleControlAction(
    val identifier: String,
    val parameters: List<VehicleControlParameter> = emptyList(),
)
