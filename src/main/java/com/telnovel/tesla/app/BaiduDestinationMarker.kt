/*
 * Builds the icons for Baidu map markers. The destination pin comes straight from a drawable
 * resource. The parking marker is drawn at runtime as a blue filled circle holding a bold white
 * "P", sized from the screen density and then wrapped in a BitmapDescriptor.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.graphics.toArgb
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlin.math.roundToInt

fun baiduDestinationMarker(): BitmapDescriptor =
    BitmapDescriptorFactory.fromResource(R.drawable.map_address_destination)

const val DestinationTipAnchor = 0.87654316f

fun baiduParkingMarker(density: Float): BitmapDescriptor {
    val bitmap = parkingMarkerBitmap(density)
    // The local bitmap is recycled as soon as the descriptor exists, so callers only ever get the
    // descriptor.
    return BitmapDescriptorFactory.fromBitmap(bitmap).also { bitmap.recycle() }
}

fun parkingMarkerBitmap(density: Float): Bitmap {
    // The side is 22 dp in pixels, never below 1. For example, density 2.75 gives 60.5, which
    // rounds to 61 px.
    val size = (22f * density).roundToInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val center = size / 2f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = MaodouColors.blueAccent.toArgb()
    // A radius half a pixel short of the half-width keeps the anti-aliased edge inside the bitmap.
    canvas.drawCircle(center, center, center - 0.5f, paint)
    paint.color = Color.WHITE
    paint.typeface = Typeface.DEFAULT_BOLD
    paint.textAlign = Paint.Align.CENTER
    // The glyph height is 73% of the side, about 44.5 px for a 61 px bitmap.
    paint.textSize = size * 0.73f
    // Vertically center the glyph on the circle's middle.
    canvas.drawText("P", center, center - (paint.ascent() + paint.descent()) / 2f, paint)
    return bitmap
}
