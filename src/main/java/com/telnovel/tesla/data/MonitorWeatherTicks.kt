/*
 * Emits a Unit tick after each polling interval until cancelled. The first tick waits a full
 * interval, and the interval is reread on every loop.
 */
package com.telnovel.tesla.data

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive

internal fun monitorWeatherTicks(repository: LiveThemeDataRepository): Flow<Unit> = flow {
    while (currentCoroutineContext().isActive) {
        delay(repository.pollingIntervalMilliseconds)
        emit(Unit)
    }
}
