/*
 * Springs the reveal progress from its current value to 1. A damping ratio of 0.64 overshoots
 * slightly before it settles.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun revealTripTotalMileage(
    reveal: Animatable<Float, AnimationVector1D>,
) {
    reveal.animateTo(
        targetValue = 1f,
        animationSpec = spring(
            dampingRatio = 0.64f,
            stiffness = 140f,
        ),
    )
}
