/*
 * Pure math for paging between home styles 0 to 2: clamping drag translation, deciding whether a
 * release completes, and sizing the duration and spring velocity.
 */
package com.telnovel.tesla.app

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal fun nextOtherVehicleHomeStyle(style: Int, movingUp: Boolean): Int =
    (style + if (movingUp) 1 else -1).coerceIn(0, 2)

/**
 * Keeps translation between zero and offset on offset's side; offset -300 with translation -500
 * gives -300, and translation 40 gives 0.
 */
internal fun otherVehicleHomePagingTranslation(translation: Float, offset: Float): Float =
    if (offset < 0f) max(offset, min(0f, translation)) else min(offset, max(0f, translation))

internal fun otherVehicleHomePagingShouldComplete(
    translation: Float,
    velocity: Float,
    offset: Float,
): Boolean {
    if (offset == 0f) return false
    val direction = if (offset < 0f) -1f else 1f
    // Adds 0.2 of velocity, so translation 100, velocity 600 and offset 400 give 220 > 200, and
    // the page completes.
    val projected = translation + velocity * 0.2f
    return projected * direction > abs(offset) * 0.5f
}

internal fun otherVehicleHomePagingDuration(
    distance: Float,
    velocity: Float,
    pageHeight: Float,
): Float {
    val ratio = (abs(distance) / max(1f, pageHeight)).coerceIn(0f, 1f)
    val normal = 0.38f + ratio * 0.18f
    val fling = (abs(velocity) / max(1f, pageHeight * 4f)).coerceIn(0f, 1f)
    // A fling in the travel direction trims up to 0.04, never below 0.36.
    return max(0.36f, if (distance * velocity > 0f) normal - fling * 0.04f else normal)
}

/**
 * Distance under 1 gives 0, avoiding division by near-zero.
 */
internal fun otherVehicleHomePagingSpringVelocity(distance: Float, velocity: Float): Float =
    if (abs(distance) < 1f) 0f else (velocity / distance).coerceIn(0f, 1.5f)
