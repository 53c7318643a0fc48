package com.telnovel.tesla.app

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.consumePointerEvents() {
    // Never returns normally; it loops until the coroutine is cancelled, consuming every change.
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
    }
}
