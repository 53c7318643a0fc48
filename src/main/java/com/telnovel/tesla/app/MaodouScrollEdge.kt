/*
 * Fades the top of scrolling content as it scrolls under a navigation bar, for plain scroll, lazy
 * list and lazy grid states. Each public modifier passes a strength function of the transition
 * distance in pixels. scrollEdgeFade clamps that strength to an alpha and, after the content
 * draws, erases pixels: solid over the top padding band, then a gradient over the next transition
 * distance.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.composed
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Content fades out over this distance below the navigation bar once it has scrolled. */
internal val ScrollEdgeTransitionDistance = 24.dp

fun Modifier.maodouScrollEdge(scrollState: ScrollState, topContentPadding: Dp): Modifier =
    scrollEdgeFade(topContentPadding) { distance -> scrollState.value / distance }

/**
 * Once the first item has scrolled off, the fade stays at full strength whatever the offset.
 */
fun Modifier.maodouScrollEdge(listState: LazyListState, topContentPadding: Dp): Modifier =
    scrollEdgeFade(topContentPadding) { distance ->
        if (listState.firstVisibleItemIndex > 0) 1f else listState.firstVisibleItemScrollOffset / distance
    }

fun Modifier.maodouScrollEdge(gridState: LazyGridState, topContentPadding: Dp): Modifier =
    scrollEdgeFade(topContentPadding) { distance ->
        if (gridState.firstVisibleItemIndex > 0) 1f else gridState.firstVisibleItemScrollOffset / distance
    }

/**
 * The fade and the scroll share one remembered state, and zero padding leaves only the gradient
 * band at the top.
 */
fun Modifier.maodouEdgeVerticalScroll(): Modifier = composed {
    val scrollState = rememberScrollState()
    maodouScrollEdge(scrollState, 0.dp).verticalScroll(scrollState)
}

private fun Modifier.scrollEdgeFade(topContentPadding: Dp, strength: (distance: Float) -> Float): Modifier =
    graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }.drawWithContent {
        drawContent()
        val distance = ScrollEdgeTransitionDistance.toPx()
        // At density 2 the distance is 48 px, so a 24 px scroll gives alpha 0.5 and anything past
        // 48 px gives 1.
        val alpha = strength(distance).coerceIn(0f, 1f)
        if (alpha > 0f) {
            val top = topContentPadding.toPx()
            drawRect(Color.Black, size = Size(size.width, top), alpha = alpha, blendMode = BlendMode.DstOut)
            drawRect(
                Brush.verticalGradient(listOf(Color.Black, Color.Transparent), startY = top, endY = top + distance),
                topLeft = Offset(0f, top),
                size = Size(size.width, distance),
                alpha = alpha,
                blendMode = BlendMode.DstOut,
            )
        }
    }
