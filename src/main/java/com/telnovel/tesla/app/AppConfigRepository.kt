/*
 * Provides an observable config snapshot, a refresh that can be forced, and a way to clear the
 * cache.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.flow.StateFlow

internal interface AppConfigRepository {
    val config: StateFlow<AppConfigSnapshot>

    suspend fun refreshIfNeeded(force: Boolean = false): Boolean

    fun clearCachedConfig()
}
