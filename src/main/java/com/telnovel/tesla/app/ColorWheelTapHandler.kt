/*
 * Handles taps: each selection selectWheelColor reports for the tap point goes first to the
 * current color callback, then to the finish callback if one is set, so a single tap both previews
 * and completes a choice.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class ColorWheelTapHandler(
    private val latestOnColor: State<(Long) -> Unit>,
    private val latestFinished: State<((Long) -> Unit)?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { offset ->
                selectWheelColor(offset, size.width, size.height) { selected ->
                    latestOnColor.value(selected)
                    latestFinished.value?.invoke(selected)
                }
            },
        )
    }
}
