/*
 * Frosted-glass card container: MaodouGlassCard sets the default content color and stacks its
 * children top-start in a Column styled by maodouGlassCard. That modifier forwards to
 * maodouFrostedGlass, taking the backdrop layer and offset from LocalPageWallpaperBackdrop unless
 * the caller passes them. The card's default corner is 12 dp, while the bare modifier defaults to
 * 16 dp.
 */
package com.telnovel.tesla.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
fun MaodouGlassCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(12.dp),
    content: @Composable ColumnScope.() -> Unit
) {
    // Text and icons inside the card default to primaryText unless they set their own color.
    CompositionLocalProvider(LocalContentColor provides MaodouColors.primaryText) {
        Column(
            modifier = modifier.maodouGlassCard(shape = shape),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
    }
}

// Backdrop and its position default to the page wallpaper backdrop, if one is provided.
@Composable
fun Modifier.maodouGlassCard(
    shape: Shape = RoundedCornerShape(16.dp),
    backdrop: GraphicsLayer? = LocalPageWallpaperBackdrop.current?.layer,
    backdropPosition: Offset = LocalPageWallpaperBackdrop.current?.position ?: Offset.Zero,
    scrimAlpha: Float = 0f,
    surface: FrostedGlassSurface = FrostedGlassSurface.Standard
): Modifier {
    // Arguments are passed by position, so their order must match maodouFrostedGlass's parameters.
    // With no wallpaper backdrop, the layer is null and the position is Offset.Zero.
    return maodouFrostedGlass(
        backdrop,
        backdropPosition,
        scrimAlpha,
        shape,
        surface
    )
}
