/*
 * Four float edge insets defaulting to zero, with value-based equality and copy.
 */
package com.telnovel.tesla.app

internal data class RavineInsets(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 0f,
    val bottom: Float = 0f,
)
