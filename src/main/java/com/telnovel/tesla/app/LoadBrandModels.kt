/*
 * Suspends until the brand repository loads its models, always passing true.
 */
package com.telnovel.tesla.app

internal suspend fun loadBrandModels(brands: VehicleBrandRepository) {
    brands.loadModels(true)
}
