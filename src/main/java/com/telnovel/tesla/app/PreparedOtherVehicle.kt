/*
 * Bundles an other-vehicle model with its lab asset and identity string.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.vehiclelab.LabAsset

internal data class PreparedOtherVehicle(
    val model: OtherVehicleModel,
    val asset: LabAsset,
    val identity: String
)
