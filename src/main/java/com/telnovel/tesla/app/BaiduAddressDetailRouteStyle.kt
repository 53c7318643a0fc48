/*
 * Gives alternate and selected routes their own opacity, line width and draw order.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.graphics.toArgb

internal enum class BaiduAddressDetailRouteStyle(
    val alpha: Float,
    val widthDp: Float,
    val zIndex: Int,
) {
    ALTERNATE(alpha = 0.24f, widthDp = 4f, zIndex = 0),
    SELECTED(alpha = 0.92f, widthDp = 6f, zIndex = 1),
    ;

    /**
     * Computed on each read from the shared route colour with this entry's alpha.
     */
    val color: Int
        get() = BaiduMapRouteColor.copy(alpha = alpha).toArgb()
}
