/*
 * Recognises a long-press drag on a favorite in a lazy grid and follows the pointer until it lifts
 * or the gesture is cancelled. A press must land inside a visible item but outside its corner
 * button. After the long press, onStart may supply a drag or return null to decline. Each pointer
 * move updates the drag and lets it move to the nearest slot. onFinish runs once with a success
 * flag, and both callbacks are read through State so the newest lambdas are used.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.LayoutDirection

private suspend fun AwaitPointerEventScope.awaitDashboardFavoriteReordering(
    grid: LazyGridState,
    layoutDirection: LayoutDirection,
    inset: Float,
    buttonSize: Float,
    haptics: HapticFeedback,
    onStart: State<(String, Rect, Offset) -> DashboardFavoriteDrag?>,
    onFinish: State<(DashboardFavoriteDrag, Boolean) -> Unit>,
) {
    val pressed = awaitFirstDown(requireUnconsumed = false)
    val favorite = grid.layoutInfo.visibleItemsInfo.firstOrNull { item ->
        item.dashboardFavoriteBounds.contains(pressed.position)
    } ?: return
    val bounds = favorite.dashboardFavoriteBounds
    // The button sits in the leading top corner: for bounds 0 to 200, an inset of 8 and a size of
    // 40, left is 8 in LTR and 152 in RTL.
    val left = if (layoutDirection == LayoutDirection.Ltr) {
        bounds.left + inset
    } else {
        bounds.right - inset - buttonSize
    }
    val top = bounds.top + inset
    val dragBounds = Rect(left, top, left + buttonSize, buttonSize + top)
    // Presses on the corner button do not start a reorder.
    if (dragBounds.contains(pressed.position)) return
    val longPress = awaitLongPressOrCancellation(pressed.id) ?: return
    // The item is looked up again because the layout may have changed during the wait; the pointer
    // must still be inside the same keyed item.
    val source = grid.layoutInfo.visibleItemsInfo.firstOrNull { item ->
        item.key == favorite.key && item.dashboardFavoriteBounds.contains(longPress.position)
    } ?: return
    val drag = onStart.value(
        source.key as String,
        source.dashboardFavoriteBounds,
        longPress.position,
    ) ?: return
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    var completed = false
    try {
        while (true) {
            // The Initial pass lets this loop see and consume events before child handlers do.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // The drag is cancelled, not completed, if the pointer vanishes, another handler
            // consumes it, or a second pointer goes down.
            val trackedPointer = event.changes.firstOrNull { it.id == longPress.id } ?: break
            if (trackedPointer.isConsumed) break
            if (event.changes.any { it.id != longPress.id && it.pressed }) break
            trackedPointer.consume()
            if (trackedPointer.position != drag.pointer) {
                drag.pointer = trackedPointer.position
                drag.moveToNearestSlot(grid)
            }
            // Release is checked after the position update, so the final position is applied
            // before completion.
            if (!trackedPointer.pressed) {
                completed = true
                break
            }
        }
    } finally {
        // Runs even if the coroutine is cancelled, passing completed as false in that case.
        onFinish.value(drag, completed)
    }
}
