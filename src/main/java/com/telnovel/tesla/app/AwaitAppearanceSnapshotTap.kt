package com.telnovel.tesla.app

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Fires the latest tap callback only when the same pointer is released within touch slop and before the long-press timeout.
internal suspend fun AwaitPointerEventScope.awaitAppearanceSnapshotTap(
    latestTap: State<() -> Unit>,
) {
    val down = awaitFirstDown()
    // Consuming the down marks it as handled for other pointer input handlers.
    down.consume()
    var event = awaitPointerEvent()
    while (true) {
        // A second pointer, or no change at all, ends the gesture without a tap.
        val change = event.changes.singleOrNull() ?: return
        // Another pointer id, a consumed change, movement beyond touch slop or reaching the
        // long-press timeout cancels the tap.
        if (
            change.id != down.id ||
            change.isConsumed ||
            (change.position - down.position).getDistance() > viewConfiguration.touchSlop ||
            change.uptimeMillis - down.uptimeMillis >= viewConfiguration.longPressTimeoutMillis
        ) {
            return
        }
        if (!change.pressed) {
            change.consume()
            // The State is read at release, so the newest callback runs.
            latestTap.value()
        }
        if (!change.pressed) {
            return
        }
        event = awaitPointerEvent()
    }
}
