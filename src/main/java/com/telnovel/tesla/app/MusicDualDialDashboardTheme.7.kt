package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.telnovel.tesla.R
import kotlin.math.roundToInt

// Preview of lane guidance: a dimmed U-turn arrow followed by three straight arrows, laid out in a centred row.
@Composable
private fun MusicDualDialPreviewLaneGuidance(contentScale: Float) {
    Layout(
        content = {
            Image(
                painter = painterResource(R.drawable.navigation_maneuver_u_turn),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(Color.White.copy(alpha = 0.5f)),
            )
            repeat(3) {
                Image(
                    painter = painterResource(R.drawable.navigation_maneuver_straight),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(Color.White),
                )
            }
        },
        modifier = Modifier.fillMaxSize(),
        measurePolicy = remember(contentScale) {
            MeasurePolicy { measurables, constraints ->
                val horizontalPadding = (18f * contentScale * density).roundToInt()
                val availableWidth = (constraints.maxWidth - horizontalPadding * 2).coerceAtLeast(0)
                val availableHeight = (constraints.maxHeight - horizontalPadding * 2).coerceAtLeast(0)
                val laneColumnWidth = (52f * contentScale * density).roundToInt().coerceAtLeast(1)
                // Each of the four arrows gets a column no wider than a quarter of the padded
                // width. With contentScale 1, density 2 and maxWidth 400: padding 36, available
                // 328, column min(104, 82) = 82, icon min(66, 84, available height).
                val directionWidth = minOf(
                    laneColumnWidth,
                    (availableWidth / 4).coerceAtLeast(1),
                )
                val directionSize = minOf(
                    (directionWidth * 0.8f).roundToInt(),
                    (42f * contentScale * density).roundToInt(),
                    availableHeight,
                ).coerceAtLeast(1)
                val placeables = measurables.map { measurable ->
                    measurable.measure(Constraints.fixed(directionSize, directionSize))
                }
                val totalWidth = placeables.size * directionWidth
                // Centres the row; in that example four columns span 328, so left is 36.
                val left = (constraints.maxWidth - totalWidth) / 2
                layout(constraints.maxWidth, constraints.maxHeight) {
                    placeables.forEachIndexed { index, placeable ->
                        val x = left + index * directionWidth + (directionWidth - placeable.width) / 2
                        placeable.place(x, (constraints.maxHeight - placeable.height) / 2)
                    }
                }
            }
        },
    )
}

@Composable
private fun MusicDualDialTrimmedNavigationImage(
    resource: Int,
    modifier: Modifier,
) {
    val imageBitmap = ImageBitmap.imageResource(id = resource)
    // Scanning every pixel is costly, so bounds are recomputed only when the bitmap changes.
    val contentBounds = remember(imageBitmap) {
        musicDualDialOpaqueBounds(imageBitmap)
    }

    Canvas(modifier = modifier) {
        // A fully transparent image draws nothing.
        if (contentBounds == null) {
            return@Canvas
        }
        val sourceWidth = contentBounds.second.x - contentBounds.first.x
        val sourceHeight = contentBounds.second.y - contentBounds.first.y
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return@Canvas
        }

        // One scale for both axes keeps the trimmed content undistorted; a 20x10 region on a
        // 100x100 canvas scales by 5 to 100x50 and is centred at y 25.
        val scale = minOf(size.width / sourceWidth, size.height / sourceHeight)
        val drawWidth = (sourceWidth * scale).roundToInt().coerceAtLeast(1)
        val drawHeight = (sourceHeight * scale).roundToInt().coerceAtLeast(1)
        drawImage(
            image = imageBitmap,
            srcOffset = contentBounds.first,
            srcSize = IntSize(width = sourceWidth, height = sourceHeight),
            dstOffset = IntOffset(
                x = ((size.width - drawWidth) * 0.5f).roundToInt(),
                y = ((size.height - drawHeight) * 0.5f).roundToInt(),
            ),
            dstSize = IntSize(width = drawWidth, height = drawHeight),
            colorFilter = ColorFilter.tint(Color.White),
        )
    }
}

// Bounds of the non-transparent pixels (end exclusive), or null when the image is fully transparent.
private fun musicDualDialOpaqueBounds(imageBitmap: ImageBitmap): Pair<IntOffset, IntOffset>? {
    val pixels = imageBitmap.toPixelMap()
    // Start min at the size and max at -1 so the first opaque pixel sets all four bounds.
    var minX = imageBitmap.width
    var minY = imageBitmap.height
    var maxX = -1
    var maxY = -1
    for (y in 0 until imageBitmap.height) {
        for (x in 0 until imageBitmap.width) {
            if (pixels[x, y].alpha > 0f) {
                minX = minOf(minX, x)
                minY = minOf(minY, y)
                maxX = maxOf(maxX, x)
                maxY = maxOf(maxY, y)
            }
        }
    }
    // With no pixel of nonzero alpha the sentinels stay crossed (max -1 below min), so a fully
    // transparent image yields null.
    if (maxX < minX || maxY < minY) {
        return null
    }
    // Add one so the end is exclusive; a single opaque pixel at (3, 5) gives (3, 5) to (4, 6), a
    // 1x1 region.
    return IntOffset(minX, minY) to IntOffset(maxX + 1, maxY + 1)
}
