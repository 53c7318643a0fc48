/*
 * Plays a one-time swipe hint: after a one-second wait, it slides the hint left twice. It marks
 * the hint as shown in preferences after the first pass, so the hint never replays once the mark
 * is saved.
 */
package com.telnovel.tesla.app

import android.content.SharedPreferences
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun dashboardThemeSwipeHint(
    preferences: SharedPreferences,
    translation: Animatable<Float, AnimationVector1D>,
    visible: MutableState<Boolean>,
    arrowVisible: MutableState<Boolean>,
) {
    if (preferences.getBoolean("theme_swipe_hint_shown", false)) return

    delay(1000L)
    // Checked again because the flag may have been set during the wait.
    if (preferences.getBoolean("theme_swipe_hint_shown", false)) return

    translation.snapTo(16f)
    visible.value = true
    try {
        repeat(2) { pass ->
            arrowVisible.value = true
            // Only the first pass pauses with the arrow shown before sliding.
            if (pass == 0) delay(1520L)
            translation.animateTo(
                targetValue = -220f,
                animationSpec = tween(
                    durationMillis = if (pass == 0) {
                        2000
                    } else {
                        3600
                    },
                ),
            )
            // The hint counts as shown once the first pass has played.
            if (pass == 0) {
                // Recorded before the return slide, so a cancellation after this point still
                // counts as shown.
                preferences.recordThemeSwipeHintShown()
                translation.animateTo(
                    targetValue = 16f,
                    animationSpec = tween(480),
                )
            }
        }
    } finally {
        // Runs even when the coroutine is cancelled mid-animation, so the hint is hidden either
        // way.
        arrowVisible.value = false
        visible.value = false
    }
}
