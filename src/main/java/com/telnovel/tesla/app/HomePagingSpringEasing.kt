/*
 * Eases home paging along a spring curve starting at a given velocity.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.core.Easing
import kotlin.math.exp

// Critically damped spring response normalized so that it ends at 1.
internal class HomePagingSpringEasing(
    velocity: Float,
    duration: Float,
) : Easing {
    /**
     * The unnormalized curve's initial slope is 8 - coefficient, i.e. velocity * duration;
     * velocity 0 gives coefficient 8.
     */
    private val coefficient = 8.0 - velocity * duration
    private val end = 1.0 - (coefficient + 1.0) * exp(-8.0)

    override fun transform(fraction: Float): Float {
        val progress = fraction.coerceIn(0f, 1f).toDouble()
        return ((1.0 - (coefficient * progress + 1.0) * exp(-8.0 * progress)) / end)
            .toFloat()
    }
}
