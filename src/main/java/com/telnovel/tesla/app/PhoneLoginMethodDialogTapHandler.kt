package com.telnovel.tesla.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * Offset is ignored; taps only need swallowing so they never reach the content behind.
 */
private fun onDialogTap(@Suppress("UNUSED_PARAMETER") offset: Offset) = Unit

// Consumes taps on the dialog without acting on them.
internal val phoneLoginMethodDialogTapHandler: PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures(onTap = ::onDialogTap)
}
