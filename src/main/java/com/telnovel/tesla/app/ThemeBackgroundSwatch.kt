/*
 * Pairs a selection id with the color and label of one background choice.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.graphics.Color

data class ThemeBackgroundSwatch(
    val selectionId: String,
    val color: Color,
    val label: String,
)
