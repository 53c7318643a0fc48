/*
 * Keeps one process-wide AndroidObdRepository per environment name in an
 * ObdEnvironmentRepositoryCache, which is given a lambda that calls stop() on a repository.
 * @Synchronized serializes concurrent lookups.
 */
package com.telnovel.tesla.data.obd

import android.content.Context

object AndroidObdRuntime {
    private val repositories =
        ObdEnvironmentRepositoryCache<AndroidObdRepository> { it.stop() }

    @Synchronized
    fun repository(context: Context, environment: String = "default"): AndroidObdRepository {
        return repositories.repository(environment) {
            AndroidObdRepository(
                context.applicationContext, environment
            )
        }
    }
}
