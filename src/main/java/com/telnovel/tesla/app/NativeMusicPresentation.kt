/*
 * Holds the displayed speed with its availability flag and unit text, plus a lyric that may be
 * null.
 */
package com.telnovel.tesla.app

internal data class NativeMusicPresentation(
    val displayedSpeed: Double,
    val speedAvailable: Boolean,
    val unitText: String,
    val currentLyric: String?,
)
