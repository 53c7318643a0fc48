/*
 * Groups four Compose colours under foreground, secondary, accent and highlight roles.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.graphics.Color

data class GoldenDunesColors(
    val foreground: Color,
    val secondary: Color,
    val accent: Color,
    val highlight: Color,
)
