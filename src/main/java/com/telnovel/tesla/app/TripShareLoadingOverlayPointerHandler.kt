package com.telnovel.tesla.app

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Consumes every pointer event so touches don't reach content below the loading overlay.
internal val TripShareLoadingOverlayPointerHandler: PointerInputEventHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        // Loops until the pointer-input coroutine is cancelled when the modifier leaves
        // composition.
        while (true) {
            // Initial pass reaches this parent before descendants, so they see consumed events.
            awaitPointerEvent(PointerEventPass.Initial)
                .changes
                .forEach { change ->
                    change.consume()
                }
        }
    }
}
