package com.telnovel.tesla.app

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes every pointer event so nothing beneath the consent screen receives input.
internal object LegalConsentPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Never returns by itself; the loop ends only when the enclosing coroutine is
            // cancelled.
            while (true) {
                val event = awaitPointerEvent()
                event.changes.forEach { change -> change.consume() }
            }
        }
    }
}
