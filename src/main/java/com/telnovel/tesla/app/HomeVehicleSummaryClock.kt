/*
 * Publishes the current time into nowState, so readers can count down to endAt.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Refreshes the clock every 30 seconds until endAt has passed.
private suspend fun CoroutineScope.runHomeVehicleSummaryClock(
    endAt: Instant,
    nowState: MutableState<Instant?>,
) {
    while (isActive) {
        nowState.value = Instant.now()
        // isAfter is strict, so now equal to endAt also stops the loop after writing that value.
        if (!endAt.isAfter(nowState.value)) break
        delay(30_000L)
    }
}
