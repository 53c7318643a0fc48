/*
 * Refreshes locality from the provider at once, then after each polling interval until cancelled.
 * When not enabled, it returns immediately without polling.
 */
package com.telnovel.tesla.data

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun PollLocality(repository: LiveThemeDataRepository, enabled: Boolean) {
    if (!enabled) return
    while (currentCoroutineContext().isActive) {
        repository.collectLocality(repository.localityProvider)
        delay(repository.pollingIntervalMilliseconds)
    }
}
