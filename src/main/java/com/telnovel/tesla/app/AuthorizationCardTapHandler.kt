/*
 * Gives a pointer handler that detects taps and does nothing with them.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * No-op tap callback; the offset is ignored.
 */
private fun ignoreTap(offset: Offset) = Unit

val AuthorizationCardTapHandler: PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures(onTap = ::ignoreTap)
}
