/*
 * Lazily creates one repository bound to the application context; double-checked locking on the
 * volatile field makes concurrent first calls share one instance.
 */
package com.telnovel.tesla.app

import android.content.Context

internal object WebThemePackageRuntime {
    @Volatile
    private var repository: WebThemePackageRepository? = null

    fun repository(context: Context): WebThemePackageRepository = repository ?: synchronized(this) {
        repository ?: AndroidWebThemePackageRepository(context.applicationContext)
            .also { repository = it }
    }
}
