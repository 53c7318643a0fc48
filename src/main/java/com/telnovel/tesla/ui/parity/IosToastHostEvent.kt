/*
 * Plays one toast: it sets the event and keeps it visible for holdMillis plus 250 ms, so 1750 ms
 * by default. It then hides the toast and clears the event 250 ms later.
 */
package com.telnovel.tesla.ui.parity

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun iosToastHostEvent(
    event: IosToastCenter.Event,
    eventState: MutableState<IosToastCenter.Event?>,
    visibleState: MutableState<Boolean>
) {
    eventState.value = event
    visibleState.value = true
    delay(event.holdMillis + 250)
    visibleState.value = false
    delay(250)
    eventState.value = null
}
