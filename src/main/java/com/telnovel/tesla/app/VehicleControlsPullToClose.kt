/*
 * Closes the vehicle controls when the user keeps dragging down on a list that is already scrolled
 * to its top. A touch-down starts tracking through `begin()`. Unconsumed downward scroll from
 * nested scrolling then builds up through `pull()`, and upward finger moves shrink it through
 * `retract()`. `onClose` fires once the total passes 96dp, and `end()` resets tracking when the
 * finger lifts.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

internal class VehicleControlsPullToClose(
    private val thresholdPx: Float
) {
    /**
     * Set only between `begin` and `end`, so `pull` ignores scrolls made while no touch is down.
     */
    private var active = false
    private var distance = 0f
    /**
     * Latches after the threshold so `pull` returns true at most once per gesture; only `begin`
     * clears it.
     */
    private var closed = false

    fun begin() {
        active = true
        distance = 0f
        closed = false
    }

    fun end() {
        active = false
        distance = 0f
    }

    fun retract(distancePx: Float) {
        // Clamped at zero, for example distance 40 minus 50 gives 0.
        distance = (distance - distancePx).coerceAtLeast(0f)
    }

    /**
     * With threshold 192px, pulls of 100 and then 100 reach 200, which exceeds 192 and returns
     * true; leaving the top resets the distance.
     */
    fun pull(atTop: Boolean, unconsumedY: Float): Boolean {
        if (!active || closed) return false
        if (!atTop) distance = 0f
        if (!atTop || unconsumedY <= 0f) return false
        distance += unconsumedY
        if (distance <= thresholdPx) return false
        closed = true
        return true
    }
}

@Composable
internal fun Modifier.vehicleControlsPullToClose(
    listState: LazyListState,
    enabled: Boolean,
    onClose: () -> Unit,
): Modifier {
    if (!enabled) return this

    val density = LocalDensity.current
    val thresholdPx = with(density) { 96.dp.toPx() }
    val pullToClose = remember(thresholdPx) { VehicleControlsPullToClose(thresholdPx) }
    // Lets the remembered connection call the latest `onClose` without being rebuilt.
    val updatedOnClose by rememberUpdatedState(onClose)
    val nestedScrollConnection = remember(listState, pullToClose) {
        object : NestedScrollConnection {
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                // Flings and other non-user sources do not count toward the pull.
                if (source == NestedScrollSource.UserInput) {
                    val reachedTop = !listState.canScrollBackward
                    if (pullToClose.pull(reachedTop, available.y)) {
                        updatedOnClose()
                    }
                }
                // Nothing is consumed; the pull only observes leftover scroll.
                return Offset.Zero
            }
        }
    }

    return nestedScroll(nestedScrollConnection).pointerInput(pullToClose) {
        awaitEachGesture {
            // Initial pass with `requireUnconsumed = false` sees the down even when children
            // handle it, and does not consume it.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            if (down.type != PointerType.Touch) {
                return@awaitEachGesture
            }
            pullToClose.begin()
            try {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // A second pointer ends tracking for this gesture.
                    val change = event.changes.singleOrNull()
                    if (change == null || change.id != down.id || !change.pressed) {
                        break
                    }
                    // Upward finger movement retracts the pending pull.
                    val deltaY = change.position.y - change.previousPosition.y
                    if (deltaY < 0f) {
                        pullToClose.retract(-deltaY)
                    }
                }
            } finally {
                // Runs even when the gesture is cancelled, so tracking never stays active.
                pullToClose.end()
            }
        }
    }
}
