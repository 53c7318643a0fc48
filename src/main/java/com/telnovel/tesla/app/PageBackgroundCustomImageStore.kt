/*
 * Imports a picked image as the custom page background. It decodes the URI into a bitmap with
 * bounded size, writes it as JPEG to a temporary file, then moves that file over one fixed file in
 * app storage. Each save or clear then calls PageBackgroundChangeBus.publish. clear deletes the
 * fixed file and any leftover temporary files.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PageBackgroundCustomImageStore(context: Context) {
    private val applicationContext = context.applicationContext
    private val directory = File(applicationContext.filesDir, "page-background")
    private val destination = File(directory, "custom-background.jpg")

    /**
     * Runs on the IO dispatcher and returns the file URI string of the stored image, so the same
     * string comes back on every save.
     */
    suspend fun save(source: Uri): String = withContext(Dispatchers.IO) {
        val bitmap = decodeNormalizedBitmap(source)
            ?: throw IllegalStateException("无法读取图片")
        var temporary: File? = null
        try {
            directory.mkdirs()
            temporary = File(directory, ".custom-${UUID.randomUUID()}.tmp")
            FileOutputStream(temporary).use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, 88, output)) {
                    "背景图片保存失败"
                }
                // Flushes the bytes to disk before the move, so the destination never points at a
                // partly written file.
                output.fd.sync()
            }
            atomicMove(temporary, destination)
            PageBackgroundChangeBus.publish()
            Uri.fromFile(destination).toString()
        } finally {
            // After a successful move the temporary file no longer exists, so this only removes
            // partial output left by a failed save.
            temporary?.delete()
            bitmap.recycle()
        }
    }

    fun clear() {
        // listFiles returns null when the directory is missing, which orEmpty turns into nothing
        // to delete.
        destination.delete()
        directory.listFiles()
            .orEmpty()
            .filter { file -> file.name.startsWith(".custom-") && file.extension == "tmp" }
            .forEach { file -> file.delete() }
        PageBackgroundChangeBus.publish()
    }

    private fun decodeNormalizedBitmap(source: Uri): Bitmap? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val imageSource = ImageDecoder.createSource(applicationContext.contentResolver, source)
            return ImageDecoder.decodeBitmap(imageSource) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                val targetSize = PageBackgroundCustomImagePolicy
                    .targetDimensions(info.size.width, info.size.height)
                decoder.setTargetSize(targetSize.first, targetSize.second)
            }
        }

        // The first pass reads only the dimensions, and the stream must be reopened for the real
        // decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        applicationContext.contentResolver.openInputStream(source)?.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Power-of-two subsampling until the longer side is at most 4800 pixels.
        var sampleSize = 1
        // Integer division, so a 10000x6000 image gives 10000 at size 1, then 5000 at 2, then 2500
        // at 4, and the loop stops with 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 4800) {
            sampleSize *= 2
        }
        val decoded = applicationContext.contentResolver.openInputStream(source)?.use { input ->
            val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            BitmapFactory.decodeStream(input, null, options)
        } ?: return null
        val targetSize = PageBackgroundCustomImagePolicy.targetDimensions(decoded.width, decoded.height)
        if (targetSize.first == decoded.width && targetSize.second == decoded.height) return decoded
        val scaled = Bitmap.createScaledBitmap(decoded, targetSize.first, targetSize.second, true)
        // createScaledBitmap can return its input unchanged, so recycling without this identity
        // check could free the returned bitmap.
        if (scaled !== decoded) decoded.recycle()
        return scaled
    }
}
