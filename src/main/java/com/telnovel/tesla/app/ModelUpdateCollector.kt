/*
 * Reloads the renderer's model when an update names its current environment and model identifier,
 * and ignores every update once the renderer is released.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.flow.FlowCollector

internal class ModelUpdateCollector(
    private val renderer: ProductionVehicleRenderer
) : FlowCollector<RemoteVehicleModelAssets.Update> {
    override suspend fun emit(value: RemoteVehicleModelAssets.Update) {
        if (!renderer.released &&
            value.environment == renderer.environment &&
            value.identifier == renderer.currentModelId
        ) {
            renderer.reloadModel()
        }
    }
}
