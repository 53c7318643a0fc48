package com.telnovel.tesla.app

/**
 * Values are stored unchecked, so zero or negative sizes and radius pass through.
 */
data class WebV2MapViewport(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val cornerRadius: Float,
)
