/*
 * Runs as a coroutine body and passes a received Wearable message's source node ID and payload
 * bytes to the companion's onMessage.
 */
package com.telnovel.tesla.app

import com.google.android.gms.wearable.MessageEvent
import kotlinx.coroutines.CoroutineScope

private class MessageEventHandler(
    private val companion: WearPhoneCompanion,
    private val event: MessageEvent,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        companion.onMessage(event.sourceNodeId, event.data)
}
