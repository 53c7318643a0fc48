/*
 * Holds a process-wide toast queue: show and showSuccess drop blank messages and emit events that
 * collectors read through events.
 */
package com.telnovel.tesla.ui.parity

import kotlinx.coroutines.flow.MutableSharedFlow

object IosToastCenter {
    data class Event(
        val message: String,
        val success: Boolean,
        val holdMillis: Long = 1500
    )

    /**
     * Up to 8 events can wait for a slow collector; beyond that, tryEmit fails and the event is
     * dropped.
     */
    private val messages = MutableSharedFlow<Event>(extraBufferCapacity = 8)

    internal val events: MutableSharedFlow<Event> = messages

    fun show(message: String, holdMillis: Long = 1500) {
        if (message.isNotBlank()) messages.tryEmit(Event(message = message, success = false, holdMillis = holdMillis))
    }

    fun showSuccess(message: String) {
        if (message.isNotBlank()) messages.tryEmit(Event(message = message, success = true))
    }
}
