package com.telnovel.tesla.app

import com.telnovel.tesla.vehiclelab.LabAsset
import com.telnovel.tesla.vehiclelab.LabModel

internal class ModelAssetLoader(
    private val renderer: ProductionVehicleRenderer
) {
    /**
     * Non-interactive renderers prefer the downloaded copy of the asset.
     */
    suspend fun load(model: LabModel): LabAsset =
        RemoteVehicleModelAssets.load(
            renderer.context,
            model,
            preferDownloaded = !renderer.interactive
        )
}
