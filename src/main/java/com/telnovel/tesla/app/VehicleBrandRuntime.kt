/*
 * Hands out one shared VehicleBrandRepository per environment name, created on first request under
 * a lock.
 */
package com.telnovel.tesla.app

import android.content.Context

internal object VehicleBrandRuntime {
    private val repositories = mutableMapOf<String, VehicleBrandRepository>()

    @Synchronized
    fun repository(context: Context): VehicleBrandRepository =
        repositories.getOrPut(ApiServerSelection.environmentName(context)) {
            VehicleBrandRepository(context)
        }
}
