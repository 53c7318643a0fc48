package com.telnovel.tesla.app

import com.telnovel.tesla.vehiclelab.LabAsset
import com.telnovel.tesla.vehiclelab.LabModel

internal class ModelAssetLoader(
    private val renderer: ProductionVehicleRenderer
) {
    /**
     * An installed download is used first; the network is awaited only when none is installed.
     */
    suspend fun load(model: LabModel): LabAsset =
        RemoteVehicleModelAssets.load(
            renderer.context,
            model,
        )
}
