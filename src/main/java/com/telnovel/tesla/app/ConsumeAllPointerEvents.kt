package com.telnovel.tesla.app

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Swallows every pointer event so nothing underneath receives it
internal suspend fun AwaitPointerEventScope.consumeAllPointerEvents() {
    // Never returns normally; it ends only when the scope is cancelled.
    while (true) {
        awaitPointerEvent().changes.forEach { it.consume() }
    }
}
