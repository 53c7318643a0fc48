package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.PageBackgroundPreference
import com.telnovel.tesla.ui.components.FrostedBackdropSource
import com.telnovel.tesla.ui.components.LocalPageWallpaperBackdrop

private const val BuiltInBackgroundOne = "asset-01"

private const val BuiltInBackgroundTwo = "asset-02"

private const val CustomBackground = "custom"

fun builtInPageBackgroundOptions(): List<PageBackgroundOption> = listOf(
    PageBackgroundOption(
        id = BuiltInBackgroundOne,
        label = "背景 01",
        drawableRes = R.drawable.page_background01,
        previewRes = R.drawable.page_background_thumbnail01
    ),
    PageBackgroundOption(
        id = BuiltInBackgroundTwo,
        label = "背景 02",
        drawableRes = R.drawable.page_background02,
        previewRes = R.drawable.page_background_thumbnail02
    )
)

@Composable
fun SelectedPageBackgroundSurface(
    preference: PageBackgroundPreference,
    modifier: Modifier = Modifier,
    wallpaperModifier: Modifier = Modifier,
    onWallpaperLayer: ((GraphicsLayer) -> Unit)? = null,
    onWallpaperImage: ((ImageBitmap) -> Unit)? = null,
    wallpaperOverlay: @Composable BoxScope.() -> Unit = {},
    content: @Composable BoxScope.() -> Unit
) {
    val wallpaperBackdropLayer = rememberGraphicsLayer()
    // Keyed on the layer so the backdrop source and its stored position survive recomposition.
    val wallpaperBackdrop = remember(wallpaperBackdropLayer) {
        FrostedBackdropSource(layer = wallpaperBackdropLayer)
    }
    // This runs after every successful composition, so a newly passed callback still receives the
    // same layer.
    SideEffect { onWallpaperLayer?.invoke(wallpaperBackdropLayer) }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The screen position is stored so frosted content can line up its sampling with where the
        // wallpaper sits.
        SelectedPageBackground(
            preference = preference,
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { wallpaperBackdrop.position = it.positionOnScreen() }
                .then(wallpaperModifier)
                // Records the wallpaper into the shared layer so the frosted backdrop can sample it.
                .drawWithContent {
                    // Recording into the layer draws nothing on screen by itself. The drawLayer
                    // call then paints the recorded wallpaper, so removing it leaves the page
                    // blank while the backdrop still holds pixels.
                    wallpaperBackdropLayer.record { this@drawWithContent.drawContent() }
                    drawLayer(wallpaperBackdropLayer)
                },
            wallpaperBlur = 0.dp,
            onWallpaperImage = onWallpaperImage
        )
        // The overlay is drawn outside the recorded layer, so frosted surfaces sample the bare
        // wallpaper without it.
        wallpaperOverlay()
        // Only content sees this backdrop, because the overlay is composed outside the provider.
        CompositionLocalProvider(LocalPageWallpaperBackdrop provides wallpaperBackdrop) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                content()
            }
        }
    }
}

private val BackgroundCardWidth = 306.dp

private val BackgroundCardHeight = 592.dp

private val BackgroundCardSpacing = 16.dp

private val BackgroundCardRadius = 34.dp
