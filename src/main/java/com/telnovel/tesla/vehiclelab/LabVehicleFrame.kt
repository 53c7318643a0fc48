package com.telnovel.tesla.vehiclelab

import kotlin.math.abs
import kotlin.math.max

// True when at least 2% of the pixels are opaque and, unless the background is
// transparent, differ noticeably from the first (background) pixel.
internal fun containsRenderedVehicle(
    pixels: IntArray,
    transparentBackground: Boolean,
): Boolean {
    if (pixels.isEmpty()) return false
    val background = pixels.first()
    // About 2% of all pixels, at least one: 10,000 pixels need 200 counted.
    val minimumPixels = max(1, pixels.size / 50)
    var changedPixels = 0
    pixels.forEach { pixel ->
        val alpha = pixel ushr 24
        // Pixels under half alpha never count, even against a transparent background.
        if (alpha < 128) return@forEach
        val blue = pixel and 0xFF
        val green = pixel ushr 8 and 0xFF
        val red = pixel ushr 16 and 0xFF
        val backgroundBlue = background and 0xFF
        val backgroundGreen = background ushr 8 and 0xFF
        val backgroundRed = background ushr 16 and 0xFF
        val changedColor = abs(blue - backgroundBlue) > 16 ||
            abs(green - backgroundGreen) > 16 ||
            abs(red - backgroundRed) > 16
        // With a transparent background, every sufficiently opaque pixel counts, whatever its
        // colour.
        if (transparentBackground || changedColor) {
            changedPixels += 1
            if (changedPixels >= minimumPixels) return true
        }
    }
    return false
}
