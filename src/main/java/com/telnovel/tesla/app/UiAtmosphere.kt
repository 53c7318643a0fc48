/*
 * Holds the backdrop brushes screens draw behind them, provided through a static composition local
 * with a dark default.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouDimensions

/** The page backdrop a screen sits on; the app's chrome is always dark, as MaodouTheme is. */
class UiAtmosphere(
    val screenBrush: Brush,
    val vehicleSpaceBrush: Brush,
    val isDarkChrome: Boolean
)

/**
 * The default applies wherever no value is provided. Because the local is static, providing a new
 * value recomposes the whole subtree beneath it.
 */
val LocalUiAtmosphere = staticCompositionLocalOf {
    UiAtmosphere(
        screenBrush = Brush.verticalGradient(listOf(MaodouColors.primaryBackground, MaodouColors.darkBackground)),
        vehicleSpaceBrush = Brush.verticalGradient(
            listOf(MaodouColors.otherVehicleBackdropTop, MaodouColors.otherVehicleBackdropBottom)
        ),
        isDarkChrome = true
    )
}

object UiAtmosphereContract {
    /**
     * Only the top corners are rounded, for cards that run to the bottom edge.
     */
    val RoundedCardTopShape = RoundedCornerShape(
        topStart = MaodouDimensions.largeCardRadius,
        topEnd = MaodouDimensions.largeCardRadius
    )
}
