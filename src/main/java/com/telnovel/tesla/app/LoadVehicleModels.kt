/*
 * Suspends while the brand repository loads vehicle models, with the flag passed as true.
 */
package com.telnovel.tesla.app

internal suspend fun loadVehicleModels(brands: VehicleBrandRepository) {
    brands.loadModels(true)
}
