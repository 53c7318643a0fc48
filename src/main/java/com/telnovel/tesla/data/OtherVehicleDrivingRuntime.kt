/*
 * Keeps one repository per environment name; the synchronized getOrPut means later callers reuse
 * the first-built instance, whatever context they pass.
 */
package com.telnovel.tesla.data

import android.content.Context

internal object OtherVehicleDrivingRuntime {
    private val repositories = mutableMapOf<String, OtherVehicleDrivingRepository>()

    @Synchronized
    fun repository(
        context: Context,
        environment: String,
    ): OtherVehicleDrivingRepository {
        return repositories.getOrPut(environment) {
            OtherVehicleDrivingRepository(context, environment)
        }
    }
}
