/*
 * Computes downscaled dimensions for a custom background image while keeping its aspect ratio.
 * Both sides must be positive.
 */
package com.telnovel.tesla.app

import kotlin.math.floor

object PageBackgroundCustomImagePolicy {
    fun targetDimensions(width: Int, height: Int): Pair<Int, Int> {
        require(width > 0 && height > 0)
        // Caps the longer side at 2400 and never upscales. For example, 4800x3000 gives a factor
        // of 0.5, which yields 2400x1500.
        val factor = (2400.0 / maxOf(width, height))
            .coerceAtMost(1.0)
        // Flooring can reach zero for very thin images. For example, 10000x1 gives a height of 0,
        // so each side is kept at least 1.
        return (floor(width * factor).toInt()).coerceAtLeast(1) to
            (floor(height * factor).toInt()).coerceAtLeast(1)
    }
}
