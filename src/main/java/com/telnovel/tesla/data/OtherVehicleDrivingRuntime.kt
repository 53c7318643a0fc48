package com.telnovel.tesla.data

import android.content.Context
import com.telnovel.tesla.model.ThemeDataSnapshot
import kotlinx.coroutines.flow.Flow

internal object OtherVehicleDrivingRuntime {
    private val repositories = mutableMapOf<String, OtherVehicleDrivingRepository>()

    /** The live dashboard feed that drive recording reads; set once the app graph is built. */
    @Volatile
    var themeData: Flow<ThemeDataSnapshot>? = null

    @Synchronized
    fun repository(
        context: Context,
        environment: String,
    ): OtherVehicleDrivingRepository {
        // Synchronized, so each environment gets one repository; later calls' context is ignored.
        return repositories.getOrPut(environment) {
            OtherVehicleDrivingRepository(context, environment)
        }
    }
}
