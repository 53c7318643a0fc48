/*
 * Picks the square size of the offscreen render target and converts an RGBA_8888 Image into a
 * Bitmap, returning null for unexpected sizes, strides or short buffers.
 */
@file:JvmName("AndroidDashboardJunctionCaptureKt")

package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.media.Image
import java.nio.ByteBuffer

/**
 * Example: 720x1280 gives 720, raised to 1024; 1440x3200 gives 1440; 2160x3840 gives 2048.
 */
fun dashboardJunctionRenderSize(displayWidthPixels: Int, displayHeightPixels: Int): Int =
    minOf(displayWidthPixels, displayHeightPixels).coerceIn(
        1024,
        2048
    )

fun dashboardJunctionDisplayBitmap(image: Image): Bitmap? {
    if (image.width !in 1..2048 ||
        image.height !in 1..2048
    ) {
        return null
    }
    val plane = image.planes.firstOrNull() ?: return null
    if (plane.pixelStride != 4 || plane.rowStride < image.width * 4) {
        return null
    }
    val source = plane.buffer.duplicate()
    val sourceInitialPosition = source.position()
    val requiredRemaining =
        (image.height - 1) * plane.rowStride + image.width * 4
    if (source.remaining() < requiredRemaining) {
        return null
    }
    // Copy each row without its stride padding into a tightly packed buffer.
    val packedRows = ByteBuffer.allocateDirect(image.width * image.height * 4)
    val sourceRow = image.width * 4
    repeat(image.height) { rowIndex ->
        source.limit(source.capacity())
        source.position(sourceInitialPosition + rowIndex * plane.rowStride)
        source.limit(source.position() + sourceRow)
        packedRows.put(source)
    }
    packedRows.flip()
    val bitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
    bitmap.copyPixelsFromBuffer(packedRows)
    return bitmap.validDashboardJunctionBitmap()
}
