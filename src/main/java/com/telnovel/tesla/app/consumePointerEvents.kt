package com.telnovel.tesla.app

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Swallows every pointer event so input never reaches the content underneath.
internal suspend fun AwaitPointerEventScope.consumePointerEvents() {
    // Loops until the enclosing pointer-input coroutine is cancelled; it never returns.
    while (true) {
        awaitPointerEvent().changes.forEach { it.consume() }
    }
}
