/*
 * Follows one pointer from its first down until release and calls the current exit callback when a
 * rightward, mostly horizontal drag is released at least exitDistance from the start. Any other
 * gesture stops tracking early.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.dashboardSwipeToExit(
    touchSlop: Float,
    exitDistance: Float,
    latestExit: State<() -> Unit>,
) {
    val down = awaitFirstDown()
    var dragging = false
    do {
        val event = awaitPointerEvent()
        // A second finger on screen ends tracking without exiting.
        val change = event.changes.singleOrNull() ?: return
        if (change.id != down.id || change.isConsumed) return
        val offset = change.position - down.position
        // Only a rightward, mostly horizontal movement counts.
        val horizontal = offset.x > abs(offset.y)
        if (!dragging && offset.getDistance() > touchSlop) {
            // The direction is judged once, at the moment the slop is crossed; an upward or
            // leftward start abandons the gesture.
            if (!horizontal) return
            dragging = true
        }
        if (dragging) {
            change.consume()
            // Only the position at release counts: with exitDistance 200, a drag that reaches 300
            // but is released at 150 does not exit.
            if (!change.pressed && horizontal && offset.x >= exitDistance) {
                latestExit.value()
            }
        }
    } while (change.pressed)
}
