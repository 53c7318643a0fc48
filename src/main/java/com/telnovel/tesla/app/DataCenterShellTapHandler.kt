package com.telnovel.tesla.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * Kept as one shared instance instead of a new lambda per use.
 */
internal val DataCenterShellTapHandler = PointerInputEventHandler {
    // Consumes taps on the shell without reacting to them.
    detectTapGestures(onTap = {})
}
