package com.telnovel.tesla.app

import android.os.Build
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.ceil

internal val ScrollEdgeTransitionDistance = 24.dp

@Composable
fun Modifier.maodouScrollEdge(
    listState: LazyListState,
    headerHeight: Dp,
): Modifier {
    val scrollOffset = remember(listState) {
        {
            // Past the first item the in-item offset restarts at zero, so report a huge value to
            // keep the edge effect fully on.
            if (listState.firstVisibleItemIndex > 0) Float.MAX_VALUE
            else listState.firstVisibleItemScrollOffset.toFloat()
        }
    }
    return maodouScrollEdge(headerHeight = headerHeight, scrollOffset = scrollOffset)
}

@Composable
fun Modifier.maodouScrollEdge(
    gridState: LazyGridState,
    headerHeight: Dp,
): Modifier {
    val scrollOffset = remember(gridState) {
        {
            if (gridState.firstVisibleItemIndex > 0) Float.MAX_VALUE
            else gridState.firstVisibleItemScrollOffset.toFloat()
        }
    }
    return maodouScrollEdge(headerHeight = headerHeight, scrollOffset = scrollOffset)
}

/**
 * The edge modifier sits before verticalScroll so it draws over the fixed viewport, not the
 * scrolled content. A zero header makes the edge exactly the transition distance.
 */
@Composable
fun Modifier.maodouEdgeVerticalScroll(
    state: ScrollState = rememberScrollState(),
): Modifier = maodouScrollEdge(scrollState = state, headerHeight = 0.dp)
    .verticalScroll(state)

@Composable
fun Modifier.maodouScrollEdge(
    scrollState: ScrollState,
    headerHeight: Dp,
): Modifier {
    // Keyed on the state so the lambda, and the remembered modifier below, stay stable across
    // recompositions.
    val scrollOffset = remember(scrollState) { { scrollState.value.toFloat() } }
    return maodouScrollEdge(headerHeight = headerHeight, scrollOffset = scrollOffset)
}

@Composable
fun Modifier.maodouScrollEdge(
    headerHeight: Dp,
    scrollOffset: () -> Float,
): Modifier {
    val edgeLayer = rememberGraphicsLayer()
    val staticBlurLayer = rememberGraphicsLayer()
    val density = LocalDensity.current
    val blurEffect = remember(density) {
        BlurEffect(
            radiusX = with(density) { 18.dp.toPx() },
            radiusY = with(density) { 18.dp.toPx() },
            edgeTreatment = TileMode.Clamp
        )
    }
    val maskPaint = remember { Paint() }

    // scrollOffset is read only inside the draw block, so scrolling triggers a redraw rather than
    // a recomposition.
    val contentModifier = remember(
        scrollOffset,
        headerHeight,
        edgeLayer,
        staticBlurLayer,
        blurEffect,
        maskPaint,
    ) {
        // Offscreen compositing keeps the DstIn blends below confined to this content instead of
        // erasing what lies behind it.
        Modifier
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                val transitionPx = ScrollEdgeTransitionDistance.toPx()
                // Ramps from 0 to 1 over the transition distance. At density 2, 48px; an offset of
                // 12px gives 0.25.
                val isScrolled = (scrollOffset() / transitionPx).coerceIn(0f, 1f)

                if (isScrolled == 0f) {
                    drawContent()
                    return@drawWithContent
                }

                // Capped so a short container never records or masks beyond its own height.
                val edgeHeight = (headerHeight.toPx() + transitionPx).coerceAtMost(size.height)
                if (edgeHeight <= 0f) {
                    drawContent()
                    return@drawWithContent
                }

                // RenderEffect blur is only available from API 31
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    edgeLayer.record {
                        drawContent()
                    }
                    drawLayer(edgeLayer)

                    // Twice the 18dp blur radius. The padding gives the blur room to spread, so it
                    // isn't cut off at the layer edges.
                    val staticOverscan = 36.dp.toPx()
                    staticBlurLayer.renderEffect = blurEffect
                    staticBlurLayer.record(
                        size = IntSize(
                            ceil(size.width + staticOverscan * 2f).toInt(),
                            ceil(edgeHeight + staticOverscan * 2f).toInt(),
                        ),
                    ) {
                        // try/finally undoes the shift even if drawing throws, leaving the shared
                        // transform as it was.
                        drawContext.transform.translate(staticOverscan, staticOverscan)
                        try {
                            drawLayer(edgeLayer)
                        } finally {
                            drawContext.transform.translate(
                                -staticOverscan,
                                -staticOverscan
                            )
                        }
                    }

                    // The separate layer makes the DstIn gradient mask only the blurred copy.
                    // restore then composites it over the sharp content.
                    drawIntoCanvas { canvas ->
                        canvas.saveLayer(
                            bounds = Rect(0f, 0f, size.width, edgeHeight),
                            paint = maskPaint
                        )
                        clipRect(left = 0f, top = 0f, right = size.width, bottom = edgeHeight) {
                            drawContext.transform.translate(-staticOverscan, -staticOverscan)
                            try {
                                drawLayer(staticBlurLayer)
                            } finally {
                                drawContext.transform.translate(
                                    staticOverscan,
                                    staticOverscan
                                )
                            }
                            // Blur opacity runs from isScrolled at the top, to 65% of that at the
                            // header bottom, to none at edgeHeight. The middle stop is clamped to
                            // 0.01–0.99 so the stops stay ordered when headerHeight is 0 or fills
                            // the edge.
                            drawRect(
                                brush = Brush.verticalGradient(
                                    0f to Color.White.copy(alpha = isScrolled),
                                    (headerHeight.toPx() / edgeHeight).coerceIn(0.01f, 0.99f) to
                                        Color.White.copy(alpha = isScrolled * 0.65f),
                                    1f to Color.Transparent,
                                    startY = 0f,
                                    endY = edgeHeight,
                                ),
                                size = androidx.compose.ui.geometry.Size(size.width, edgeHeight),
                                blendMode = BlendMode.DstIn,
                            )
                        }
                        canvas.restore()
                    }
                } else {
                    drawContent()
                }

                // Fades the top of everything drawn: alpha 1 − isScrolled at the top, rising to
                // full at edgeHeight.
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.White.copy(alpha = 1f - isScrolled),
                            Color.White,
                        ),
                        startY = 0f,
                        endY = edgeHeight,
                    ),
                    blendMode = BlendMode.DstIn,
                )
            }
    }
    return this then contentModifier
}
