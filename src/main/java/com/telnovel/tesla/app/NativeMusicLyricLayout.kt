/*
 * Holds the width, top position and font size for laying out lyric text.
 */
package com.telnovel.tesla.app

internal data class NativeMusicLyricLayout(
    val width: Float,
    val top: Float,
    val fontSize: Float,
)
