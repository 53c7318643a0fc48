/*
 * Consumes every pointer event until cancelled, so touches never pass beneath.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.brandPointerInputHandler() {
    awaitPointerEventScope {
        consumeAllPointerEvents()
    }
}
