/*
 * Pairs an identifier with an integer offset and size for a theme preview.
 */
package com.telnovel.tesla.app

data class ThemePreviewPosition(
    val id: String,
    val offset: Int,
    val size: Int
)
