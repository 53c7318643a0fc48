/*
 * Stores one circle's top-left bounding corner and its diameter as floats.
 */
package com.telnovel.tesla.app

data class BrandBubble(
    val x: Float,
    val y: Float,
    val diameter: Float,
)
