/*
 * Plays the fireworks from the start: progress snaps to 0, even after an earlier run ended at 1,
 * then rises linearly to 1 over 5.6 seconds.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun runTripTotalMileageFireworks(
    fireworks: Animatable<Float, AnimationVector1D>,
) {
    fireworks.snapTo(0f)
    fireworks.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 5600, easing = LinearEasing),
    )
}
