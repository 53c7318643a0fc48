/*
 * Captures a subtree's drawing into a graphics layer so overlays can sample what lies beneath
 * them. Each host records its content into a remembered GraphicsLayer during the draw pass and
 * then paints that layer to the screen. A FrostedBackdropSource holds the layer and the content's
 * on-screen position, which onGloballyPositioned keeps current. FrostedBackdropHost provides the
 * source to its whole subtree, while FrostedOverlayHost provides it only to the overlay.
 */
package com.telnovel.tesla.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen

/**
 * Static local with a null default, so readers outside any host get null and must handle having no
 * backdrop.
 */
internal val LocalFrostedBackdrop = staticCompositionLocalOf<FrostedBackdropSource?> { null }
internal val LocalPageWallpaperBackdrop = staticCompositionLocalOf<FrostedBackdropSource?> { null }

/**
 * Record [content] into a shared [FrostedBackdropSource] and expose it through
 * [LocalFrostedBackdrop] to everything inside the host, with [overlay] drawn above the content.
 */
@Composable
fun FrostedBackdropHost(
    overlay: @Composable BoxScope.() -> Unit = {},
    content: @Composable () -> Unit
) {
    val backdropLayer = rememberGraphicsLayer()
    // Keyed on the layer, so the source is rebuilt only when a new layer instance is created.
    val backdropSource = remember(backdropLayer) { FrostedBackdropSource(backdropLayer) }

    CompositionLocalProvider(LocalFrostedBackdrop provides backdropSource) {
        Box(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .onGloballyPositioned { coordinates ->
                        backdropSource.position = coordinates.positionOnScreen()
                    }
                    .drawWithContent {
                        // Recording captures the content without painting it, so the next line is
                        // what makes the content visible.
                        backdropLayer.record { this@drawWithContent.drawContent() }
                        drawLayer(backdropLayer)
                    }
            ) {
                content()
            }
            // The overlay is a later sibling of the content box, so it draws on top, and it sits
            // inside the provider so it can read this source.
            overlay()
        }
    }
}

/**
 * Record [content] into a local [FrostedBackdropSource] while [enabled] and expose that source
 * through [LocalFrostedBackdrop] to [overlay] only, which is drawn above the content.
 */
@Composable
fun FrostedOverlayHost(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    overlay: @Composable BoxScope.() -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    val backdropLayer = rememberGraphicsLayer()
    val backdropSource = remember(backdropLayer) { FrostedBackdropSource(backdropLayer) }

    Box(modifier = modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { coordinates ->
                    backdropSource.position = coordinates.positionOnScreen()
                }
                .drawWithContent {
                    // While disabled the layer is not re-recorded and keeps its last recording,
                    // yet the overlay still receives the source.
                    if (enabled) {
                        backdropLayer.record { this@drawWithContent.drawContent() }
                        drawLayer(backdropLayer)
                    } else {
                        this@drawWithContent.drawContent()
                    }
                }
        ) {
            content()
        }
        // Only the overlay gets this source, so the content keeps reading any outer
        // LocalFrostedBackdrop.
        CompositionLocalProvider(LocalFrostedBackdrop provides backdropSource) {
            overlay()
        }
    }
}
