package com.telnovel.tesla.vehiclelab

// Prefers the injected loader and falls back to the bundled assets when it is absent or yields nothing.
internal suspend fun VehicleLabRenderer.loadAsset(model: LabModel): LabAsset =
    assetLoader?.invoke(model) ?: VehicleLabAssets.load(context, model, chargingPreview)
