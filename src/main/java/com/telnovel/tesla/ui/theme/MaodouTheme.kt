/*
 * Builds the app's only Material 3 theme. It maps MaodouColors onto a dark colour scheme, sizes
 * shapes from MaodouDimensions and uses maodouTypography. MaodouTheme installs all three around
 * its content and also turns off the ripple for everything below it.
 */
package com.telnovel.tesla.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * There is only a dark scheme. Colour roles not set here keep darkColorScheme's defaults.
 */
private val MaodouDarkColors = darkColorScheme(
    primary = MaodouColors.blueAccent,
    onPrimary = Color.White,
    secondary = MaodouColors.chargingProgress,
    onSecondary = Color.Black,
    background = MaodouColors.primaryBackground,
    onBackground = MaodouColors.primaryText,
    surface = MaodouColors.cardResolvedBackground,
    onSurface = MaodouColors.primaryText,
    surfaceVariant = MaodouColors.overlayBackground,
    onSurfaceVariant = MaodouColors.secondaryText,
    error = MaodouColors.danger,
    onError = Color.White,
)

/**
 * Small uses 12dp. Medium and large reuse settingsCardRadius (16dp) and largeCardRadius (24dp), so
 * Material components using these shapes match the app's cards.
 */
private val MaodouShapes = Shapes(
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(MaodouDimensions.settingsCardRadius),
    large = RoundedCornerShape(MaodouDimensions.largeCardRadius),
)

@Composable
fun MaodouTheme(
    content: @Composable () -> Unit,
) {
    // Providing null for LocalRippleConfiguration disables the Material ripple for clickable
    // components in this subtree.
    CompositionLocalProvider(LocalRippleConfiguration provides null) {
        MaterialTheme(
            colorScheme = MaodouDarkColors,
            typography = maodouTypography,
            shapes = MaodouShapes,
            content = content,
        )
    }
}
