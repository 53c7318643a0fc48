/*
 * Compresses a bitmap to PNG on the IO dispatcher and stores it in a cache subdirectory under its
 * SHA-256 hex digest, returning the absolute path, or null on any failure. New content is written
 * to a temporary file and renamed into place. Each call refreshes the target's modification time
 * before sweeping old files, so the file just returned is not removed by its own sweep.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AndroidDashboardGuidanceArtwork(
    context: Context
) {
    private val directory = File(context.cacheDir, "dashboard-guidance")

    suspend fun cache(bitmap: Bitmap): String? {
        return withContext(Dispatchers.IO) {
            try {
                val bytes = ByteArrayOutputStream().use { output ->
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                        // Returning null from use lets the elvis below end the whole call with
                        // null when PNG encoding fails.
                        return@use null
                    }
                    output.toByteArray()
                } ?: return@withContext null
                // Content-addressed file name so identical artwork is stored only once.
                val name = MessageDigest.getInstance("SHA-256")
                    .digest(bytes)
                    .joinToString("") { "%02x".format(it) }
                directory.mkdirs()
                val target = File(directory, "$name.png")
                if (!target.isFile) {
                    val temporary = File.createTempFile("guidance-", ".png", directory)
                    val stored = try {
                        temporary.writeBytes(bytes)
                        // A failed rename still counts as stored if the target now exists, for
                        // example when another call wrote the same content first.
                        temporary.renameTo(target) || target.isFile
                    } finally {
                        // After a successful rename the temporary name no longer exists; after a
                        // failure this removes the leftover copy.
                        temporary.delete()
                    }
                    if (!stored) return@withContext null
                }
                target.setLastModified(System.currentTimeMillis())
                // Drop cached artwork not touched for a day.
                directory.listFiles()
                    ?.filter { System.currentTimeMillis() - it.lastModified() > 24L * 60L * 60L * 1000L }
                    ?.forEach(File::delete)
                target.absolutePath
            } catch (e: Exception) {
                // Any exception, whether from IO, digest lookup or file creation, yields null
                // instead of propagating.
                null
            }
        }
    }
}
