package com.telnovel.tesla.app

import android.content.Context

/**
 * Lazily creates one shared repository per process.
 */
internal object GenericVehicleLicensePlateRuntime {
    @Volatile
    private var instance: GenericVehicleLicensePlateRepository? = null

    fun repository(context: Context): GenericVehicleLicensePlateRepository {
        // Double-checked locking with the volatile field builds the repository only once.
        return instance ?: synchronized(this) {
            // Uses the application context so the repository does not hold onto an activity.
            instance ?: GenericVehicleLicensePlateRepository(context.applicationContext).also {
                instance = it
            }
        }
    }
}
