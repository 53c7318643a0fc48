/*
 * Turns drag gestures into color callbacks: every selection selectWheelColor reports for the start
 * or a move position is stored and sent to the current color callback, and end or cancel sends the
 * stored value to the optional finish callback.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class ColorWheelDragHandler(
    private val latestArgb: State<Long>,
    private val latestOnColor: State<(Long) -> Unit>,
    private val latestFinished: State<((Long) -> Unit)?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Last previewed color, reported when the drag ends or is cancelled.
        var argb = latestArgb.value

        fun Offset.preview() {
            selectWheelColor(this, size.width, size.height) { selected ->
                argb = selected
                latestOnColor.value(selected)
            }
        }

        detectDragGestures(
            onDragStart = { offset -> offset.preview() },
            onDragEnd = { latestFinished.value?.invoke(argb) },
            onDragCancel = { latestFinished.value?.invoke(argb) },
            onDrag = { change, _ ->
                change.consume()
                change.position.preview()
            },
        )
    }
}
