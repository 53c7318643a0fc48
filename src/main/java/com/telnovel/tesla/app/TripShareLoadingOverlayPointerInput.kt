package com.telnovel.tesla.app

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Swallows all pointer events while the loading overlay is shown.
internal suspend fun AwaitPointerEventScope.consumeLoadingOverlayPointerEvents() {
    while (true) {
        // Final pass lets Main-pass handlers see each event before it is consumed here.
        val event = awaitPointerEvent(pass = PointerEventPass.Final)
        event.changes.forEach { change -> change.consume() }
    }
}
