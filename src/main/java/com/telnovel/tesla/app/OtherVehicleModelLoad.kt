package com.telnovel.tesla.app

private suspend fun loadOtherVehicleModels(repository: VehicleBrandRepository) {
    // Every call asks the repository for a forced model refresh.
    repository.loadModels(forceRefresh = true)
}
