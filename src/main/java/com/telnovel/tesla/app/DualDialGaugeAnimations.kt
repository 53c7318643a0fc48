/*
 * Animates a gauge segment's two ends toward a target DualDialGaugeProgress. Each end is a Float
 * Animatable moved over a 200 ms tween. animateSegment launches both as sibling coroutines in the
 * caller's scope.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun animateToSegmentStart(
    animatedStart: Animatable<Float, AnimationVector1D>,
    targetSegment: DualDialGaugeProgress,
) {
    animatedStart.animateTo(
        targetValue = targetSegment.start.toFloat(),
        animationSpec = tween(200),
    )
}

suspend fun animateToSegmentEnd(
    animatedEnd: Animatable<Float, AnimationVector1D>,
    targetSegment: DualDialGaugeProgress,
) {
    animatedEnd.animateTo(
        targetValue = targetSegment.end.toFloat(),
        animationSpec = tween(200),
    )
}

// Animates both ends of the segment concurrently.
fun CoroutineScope.animateSegment(
    animatedStart: Animatable<Float, AnimationVector1D>,
    targetSegment: DualDialGaugeProgress,
    animatedEnd: Animatable<Float, AnimationVector1D>,
) {
    // Separate launches let the end animate without waiting for the start; a new animateTo on
    // either Animatable cancels its running animation.
    launch { animateToSegmentStart(animatedStart, targetSegment) }
    launch { animateToSegmentEnd(animatedEnd, targetSegment) }
}
