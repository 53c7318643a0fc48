/*
 * Draws a junction close-up bitmap clipped with rounded corners. The corners follow the pixels
 * actually drawn, not the layout box. navigationJunctionImageRect works out where the image lands
 * inside the bounds. NavigationJunctionShape uses that rectangle to place its rounded outline, so
 * in Fit mode the corners sit on the image rather than on the empty letterbox bands.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import kotlin.math.min

@Composable
fun NavigationJunctionArtwork(
    bitmap: ImageBitmap,
    cornerRadius: Dp,
    modifier: Modifier = Modifier,
    cropToFill: Boolean = false
) {
    // The shape is keyed on the image size, the radius and the crop flag, so it is rebuilt only
    // when one of these changes. Because it is a data class, an equal shape compares equal to the
    // previous one.
    val shape = remember(bitmap.width, bitmap.height, cornerRadius, cropToFill) {
        NavigationJunctionShape(bitmap.width, bitmap.height, cornerRadius, cropToFill)
    }
    Image(
        bitmap = bitmap,
        contentDescription = "路口放大图",
        modifier = modifier.clip(shape),
        alignment = Alignment.Center,
        contentScale = if (cropToFill) ContentScale.Crop else ContentScale.Fit,
        filterQuality = FilterQuality.High
    )
}

// Area covered by the image when fitted and centered in the bounds; the whole bounds when cropping.
internal fun navigationJunctionImageRect(
    imageWidth: Float,
    imageHeight: Float,
    width: Float,
    height: Float,
    cropToFill: Boolean = false
): Rect {
    // NaN, infinite, zero or negative sizes return Rect.Zero, which is an empty area.
    if (!imageWidth.isFinite() || !imageHeight.isFinite() || !width.isFinite() || !height.isFinite() ||
        imageWidth <= 0f || imageHeight <= 0f || width <= 0f || height <= 0f
    ) return Rect.Zero
    if (cropToFill) return Rect(0f, 0f, width, height)
    // The smaller ratio keeps the whole image visible. For example, a 400x200 image in 300x300
    // bounds gives a scale of min(0.75, 1.5) = 0.75 and a 300x150 image. It is centered at top 75,
    // giving the rect (0, 75, 300, 225).
    val scale = min(width / imageWidth, height / imageHeight)
    val renderedWidth = imageWidth * scale
    val renderedHeight = imageHeight * scale
    val left = (width - renderedWidth) / 2f
    val top = (height - renderedHeight) / 2f
    return Rect(left, top, left + renderedWidth, top + renderedHeight)
}
