package com.telnovel.tesla.app

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes every pointer event so touches don't reach the content underneath.
internal suspend fun PointerInputScope.tripSharePreviewPointerInput() {
    awaitPointerEventScope {
        while (true) {
            // Final pass comes after the Main pass, so consuming here happens once earlier
            // handlers have seen the event.
            val event = awaitPointerEvent(pass = PointerEventPass.Final)
            event.changes.forEach { change ->
                change.consume()
            }
        }
    }
}
