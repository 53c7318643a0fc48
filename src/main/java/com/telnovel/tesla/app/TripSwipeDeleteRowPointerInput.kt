/*
 * Drives the swipe-to-reveal gesture of one trip row. During a drag, dragOffset holds a live
 * position clamped to -revealWidth..0 and overrides animatedOffset. On release, setReveal is told
 * whether the row ends open, and afterwards dragOffset is cleared.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalPointerSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange

import com.telnovel.tesla.model.TripSummary

internal class TripSwipeDeleteRowPointerInput(
    private val confirmDelete: MutableState<Boolean>,
    private val revealWidth: Float,
    private val trip: TripSummary,
    private val rowRevealed: State<Boolean>,
    private val animatedOffset: State<Float>,
    private val dragOffset: MutableState<Float?>,
    private val setReveal: State<(String, Boolean) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Checked once when the handler starts, so no gesture is tracked while a delete
        // confirmation is up.
        if (confirmDelete.value) return@invoke
        awaitEachGesture {
            // Downs already consumed by children still start tracking.
            val down = awaitFirstDown(requireUnconsumed = false)
            var dragAmount = 0f
            // Unclaimed motion keeps slop detection waiting, which leaves rightward swipes on a
            // closed row to other handlers. A null result ends this gesture.
            val drag =
                awaitHorizontalPointerSlopOrCancellation(down.id, down.type) { change, over ->
                    // Claim the gesture for leftward swipes, or when the row is already (partly) open.
                    if (
                        over < 0f ||
                        over == 0f && change.positionChange().x < 0f ||
                        rowRevealed.value ||
                        animatedOffset.value < 0f
                    ) {
                        dragAmount = over
                        change.consume()
                    }
                } ?: return@awaitEachGesture
            // With revealWidth 80, animatedOffset -80 and slop overshoot 5, the offset starts at
            // -75.
            dragOffset.value = (animatedOffset.value + dragAmount).coerceIn(-revealWidth, 0f)
            try {
                // A cancelled drag returns false, and then no reveal decision is made.
                val completed =
                    horizontalDrag(drag.id) { change ->
                        dragOffset.value =
                            (
                                (dragOffset.value ?: animatedOffset.value) +
                                    change.positionChange().x
                            ).coerceIn(-revealWidth, 0f)
                        change.consume()
                    }
                if (completed) {
                    // With revealWidth 80, ending at -45 opens the row and ending at -30 closes
                    // it.
                    setReveal.value(trip.tripId, (dragOffset.value ?: 0f) <= -revealWidth / 2f)
                }
            } finally {
                // Runs on cancellation too.
                dragOffset.value = null
            }
        }
    }
}
