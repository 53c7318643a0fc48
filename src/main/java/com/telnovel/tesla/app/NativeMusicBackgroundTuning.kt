/*
 * Holds background tuning values, each with a default, so callers override only what they change.
 */
package com.telnovel.tesla.app

internal data class NativeMusicBackgroundTuning(
    val artworkOutset: Float = 160f,
    val blurRadius: Float = 50f,
    val dimAlpha: Float = 0.50f,
    val saturation: Float = 1.20f,
)
