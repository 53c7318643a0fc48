/*
 * Gives navigation actions one shared haptic, a context-click pulse.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal object HapticUtils {
    fun performNavigationHaptic(haptics: HapticFeedback) {
        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
    }
}
