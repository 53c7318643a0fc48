/*
 * A WebView that fades its top edge with the platform fading edge, sized to the same transition
 * distance as the Compose fade; the bottom never fades.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.webkit.WebView
import kotlin.math.roundToInt

class MaodouScrollEdgeWebView(context: Context) : WebView(context) {
    init {
        isVerticalFadingEdgeEnabled = true
        setFadingEdgeLength(
            (ScrollEdgeTransitionDistance.value * resources.displayMetrics.density)
                .roundToInt()
                .coerceAtLeast(1)
        )
    }

    override fun getTopFadingEdgeStrength(): Float {
        // Strength grows linearly with scroll offset up to the fade length.
        return (computeVerticalScrollOffset().toFloat() / verticalFadingEdgeLength.coerceAtLeast(1))
            .coerceIn(0f, 1f)
    }

    override fun getBottomFadingEdgeStrength(): Float = 0f
}
