/*
 * Suspends while the repository reloads vehicle models with force set.
 */
package com.telnovel.tesla.app

internal suspend fun loadOtherVehicleModels(repository: VehicleBrandRepository) {
    repository.loadModels(force = true)
}
