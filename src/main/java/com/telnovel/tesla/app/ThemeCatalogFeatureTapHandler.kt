/*
 * Detects taps in the pointer input region and ignores them through an empty tap handler.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectFeatureTaps() {
    detectTapGestures(onTap = {})
}
