package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Refreshes the clock once a second while the scope is active.
private suspend fun CoroutineScope.runLiveChargingClock(nowState: MutableState<Instant?>) {
    while (isActive) {
        // Writes before the first wait so the value is current at once. Cancelling the scope ends
        // the loop, even during delay.
        nowState.value = Instant.now()
        delay(1_000L)
    }
}
