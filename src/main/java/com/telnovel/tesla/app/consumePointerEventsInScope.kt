/*
 * Runs consumePointerEvents inside an awaitPointerEventScope opened on this pointer input scope.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.consumePointerEventsInScope() {
    awaitPointerEventScope {
        consumePointerEvents()
    }
}
