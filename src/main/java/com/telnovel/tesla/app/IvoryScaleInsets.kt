/*
 * Four edge insets as Float values, each zero unless given.
 */
package com.telnovel.tesla.app

internal data class IvoryScaleInsets(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 0f,
    val bottom: Float = 0f
)
