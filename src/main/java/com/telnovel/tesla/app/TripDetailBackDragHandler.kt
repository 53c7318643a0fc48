/*
 * Turns a horizontal drag into back navigation by summing drag deltas into a shared float ref.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref

private class TripDetailBackDragHandler(
    private val backDrag: Ref.FloatRef,
    private val onBack: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragStart = { backDrag.element = 0f },
            onDragEnd = {
                // A drag of at least 64px to the right navigates back.
                if (backDrag.element >= 64f) {
                    // The sum restarts at zero on each drag, so moves of 30px then 40px reach 70
                    // and go back. Leftward deltas subtract.
                    onBack()
                }
            },
            onHorizontalDrag = { change, delta ->
                backDrag.element += delta
                change.consume()
            }
        )
    }
}
