package com.telnovel.tesla.app

/** Retries the other-vehicle catalog. */
internal suspend fun otherVehicleRetryCatalog(brands: VehicleBrandRepository) {
    // Passes `true` as the only argument; its meaning is defined by VehicleBrandRepository.
    brands.loadModels(true)
}
