/*
 * Turns horizontal swipes into a change of the selected charging period, one step along
 * ChargingPeriod's declared order. Each gesture waits for touch slop, then follows the drag until
 * release while summing distance and recording velocity. chargingPeriodAfterSwipe judges that
 * result, adjacentChargingPeriod picks the neighbour, and the neighbour goes to the callback held
 * in latestSelectPeriod.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalPointerSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.ChargingPeriod

internal class ChargingPeriodSwipeHandler(
    private val state: ChargingHistoryUiState,
    private val latestSelectPeriod: State<(ChargingPeriod) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            val drag = awaitHorizontalPointerSlopOrCancellation(
                pointerId = down.id,
                pointerType = down.type,
            ) { change, overSlop ->
                // Only claim the gesture when there is a period to swipe to in that direction.
                val dragAmount = if (overSlop == 0f) change.positionChange().x else overSlop
                // While the change stays unconsumed the slop wait goes on, so at either end of the
                // period list no drag starts here.
                if (adjacentChargingPeriod(state.period, dragAmount) != null) {
                    change.consume()
                }
            } ?: return@awaitEachGesture

            // Counts the distance already covered while passing slop toward the 44 dp threshold.
            var totalDrag = drag.position.x - down.position.x
            val velocityTracker = VelocityTracker()
            // Seeding the tracker with the down and slop points gives even a short flick samples
            // to compute a velocity from.
            velocityTracker.addPosition(down.uptimeMillis, down.position)
            velocityTracker.addPosition(drag.uptimeMillis, drag.position)
            var pointerId: PointerId = drag.id

            val completed = horizontalDrag(pointerId) { change ->
                totalDrag += change.positionChange().x
                velocityTracker.addPosition(change.uptimeMillis, change.position)
                change.consume()
            }

            // A drag that is cancelled rather than released selects nothing.
            if (!completed) return@awaitEachGesture
            val targetPeriod = chargingPeriodAfterSwipe(
                selectedPeriod = state.period,
                totalDragDp = totalDrag.toDp(),
                endVelocityDpPerSecond = velocityTracker.calculateVelocity().x.toDp(),
            ) ?: return@awaitEachGesture
            // Reading value here calls the newest callback, even if it was replaced during the
            // gesture.
            latestSelectPeriod.value(targetPeriod)
        }
    }
}

/** A drag to the left leads to the next, longer period; one to the right to the previous one. */
internal fun adjacentChargingPeriod(period: ChargingPeriod, dragAmount: Float): ChargingPeriod? =
    ChargingPeriod.entries.getOrNull(period.ordinal + if (dragAmount < 0f) 1 else -1)

/**
 * Either distance or release speed alone is enough, and negative (leftward) values lead to the
 * next period. A 30 dp left drag ending at -400 dp/s selects the next period, while the same drag
 * ending at -200 dp/s returns null.
 */
internal fun chargingPeriodAfterSwipe(
    selectedPeriod: ChargingPeriod,
    totalDragDp: Dp,
    endVelocityDpPerSecond: Dp,
): ChargingPeriod? = when {
    // Leftward is tested first, so a -50 dp drag ending at +400 dp/s still picks the next period.
    totalDragDp <= -44.dp || endVelocityDpPerSecond <= -350.dp -> adjacentChargingPeriod(selectedPeriod, -1f)
    totalDragDp >= 44.dp || endVelocityDpPerSecond >= 350.dp -> adjacentChargingPeriod(selectedPeriod, 1f)
    else -> null
}
