/*
 * Turns navigation drawables, bitmaps and views into dashboard artwork bitmaps, rejecting results
 * that look blank. The lane path renders a drawable at its intrinsic size. The junction path tries
 * three sources in order: a copy of a supplied bitmap, then an ImageView's background and drawable
 * layers, then a full draw of the view with TextureView content added. Each junction candidate
 * goes through validDashboardJunctionBitmap, which recycles and discards bitmaps that
 * dashboardArtworkHasContent rejects. Drawable bounds are saved and restored around each draw, so
 * the drawable's own layout is left as it was.
 */
@file:JvmName("AndroidDashboardGuidanceArtworkKt")

package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

fun dashboardLaneBitmap(drawable: Drawable?): Bitmap? {
    drawable ?: return null
    val width = drawable.intrinsicWidth
    val height = drawable.intrinsicHeight
    // Drawables with no intrinsic size report -1 and are rejected here, as are sizes above 1024.
    if (width !in 1..1024 || height !in 1..1024) return null
    val previousBounds = Rect(drawable.bounds)
    return try {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            drawable.setBounds(0, 0, width, height)
            drawable.draw(Canvas(it))
        }
    } finally {
        drawable.bounds = previousBounds
    }
}

fun dashboardJunctionBitmap(
    dynamic: Bitmap?,
    view: View?
): Bitmap? {
    // The bitmap is copied first because the validity check recycles rejected bitmaps, and the
    // caller's bitmap must stay usable. A failed copy becomes null and falls through to the view
    // sources.
    dynamic
        ?.takeIf { !it.isRecycled && it.width in 1..2048 && it.height in 1..2048 }
        ?.runCatching { copy(Bitmap.Config.ARGB_8888, false) }
        ?.getOrNull()
        ?.validDashboardJunctionBitmap()
        ?.let { return it }
    val imageView = view as? ImageView
    if (imageView != null) {
        val background = imageView.background
        val drawable = imageView.drawable
        // A positive background size wins; otherwise the drawable's is used. For example, a
        // background of width 0 with a drawable of width 48 gives 48.
        val width = background?.intrinsicWidth?.takeIf { it > 0 }
            ?: drawable?.intrinsicWidth
            ?: 0
        val height = background?.intrinsicHeight?.takeIf { it > 0 }
            ?: drawable?.intrinsicHeight
            ?: 0
        if (width in 1..2048 && height in 1..2048) {
            // This returns directly, so when the ImageView render fails or looks blank, the full
            // view draw below is never tried.
            return runCatching {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap ->
                    val canvas = Canvas(bitmap)
                    listOfNotNull(background, drawable).forEach { layer ->
                        val previousBounds = Rect(layer.bounds)
                        try {
                            layer.setBounds(0, 0, width, height)
                            layer.draw(canvas)
                        } finally {
                            layer.bounds = previousBounds
                        }
                    }
                }.validDashboardJunctionBitmap()
            }.getOrNull()
        }
    }
    // The width and height used here are the view's laid-out size. A SurfaceView is skipped
    // entirely.
    return view
        ?.takeIf { it !is SurfaceView && it.width in 1..2048 && it.height in 1..2048 }
        ?.runCatching {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap ->
                val canvas = Canvas(bitmap)
                draw(canvas)
                dashboardJunctionBitmapDrawTextures(
                    canvas = canvas,
                    view = this,
                    originX = 0f,
                    originY = 0f
                )
            }.validDashboardJunctionBitmap()
        }
        ?.getOrNull()
}

// View.draw does not render TextureView content, so copy it in explicitly at each texture's offset.
private fun dashboardJunctionBitmapDrawTextures(
    canvas: Canvas,
    view: View,
    originX: Float,
    originY: Float
) {
    if (view is TextureView && view.isAvailable) {
        view.bitmap?.let { bitmap ->
            canvas.drawBitmap(bitmap, originX, originY, null)
        }
        // A TextureView's children are not visited.
        return
    }
    if (view !is ViewGroup) return
    for (index in 0 until view.childCount) {
        val child = view.getChildAt(index)
        dashboardJunctionBitmapDrawTextures(
            canvas = canvas,
            view = child,
            originX = originX + child.x,
            originY = originY + child.y
        )
    }
}

fun Bitmap.validDashboardJunctionBitmap(): Bitmap? =
    if (dashboardArtworkHasContent(this)) this else {
        // The receiver is recycled, so callers must pass only bitmaps they own.
        recycle()
        null
    }

// Samples a grid of roughly 24x24 pixels and requires enough visible pixels with some colour variation.
fun dashboardArtworkHasContent(bitmap: Bitmap): Boolean {
    var opaquePixels = 0
    var minRed = 255
    var maxRed = 0
    var minGreen = 255
    var maxGreen = 0
    var minBlue = 255
    var maxBlue = 0
    // A 100-pixel height gives a step of 4 and samples 25 rows. Below 24 pixels, every row is
    // sampled.
    val yStep = maxOf(1, bitmap.height / 24)
    val xStep = maxOf(1, bitmap.width / 24)
    for (y in 0 until bitmap.height step yStep) {
        for (x in 0 until bitmap.width step xStep) {
            val pixel = bitmap.getPixel(x, y)
            // Alpha below 16 counts as transparent and adds nothing to the colour ranges.
            if (pixel ushr 24 < 16) continue
            opaquePixels += 1
            val red = pixel ushr 16 and 0xFF
            val green = pixel ushr 8 and 0xFF
            val blue = pixel and 0xFF
            minRed = minOf(minRed, red)
            maxRed = maxOf(maxRed, red)
            minGreen = minOf(minGreen, green)
            maxGreen = maxOf(maxGreen, green)
            minBlue = minOf(minBlue, blue)
            maxBlue = maxOf(maxBlue, blue)
        }
    }
    // For example, eight opaque samples of one grey fail. A red range of 10 across those samples
    // passes.
    return opaquePixels >= 8 && (
        maxRed - minRed > 8 ||
            maxGreen - minGreen > 8 ||
            maxBlue - minBlue > 8
        )
}
