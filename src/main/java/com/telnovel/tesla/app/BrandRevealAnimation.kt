/*
 * Runs one brand reveal by raising the transition flag, restarting progress at 0, swapping the
 * shown brand and easing progress to 1 before clearing the flag.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

internal suspend fun brandRevealAnimation(
    reveal: Animatable<Float, AnimationVector1D>,
    brand: VehicleBrand,
    reduceMotion: Boolean,
    transitioning: MutableState<Boolean>,
    modelBrand: MutableState<VehicleBrand>
) {
    transitioning.value = true
    reveal.snapTo(0f)
    // The brand changes only after the snap, so it first draws at zero progress.
    modelBrand.value = brand
    reveal.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = if (reduceMotion) 180 else 550,
            easing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)
        )
    )
    transitioning.value = false
}
