/*
 * Stores rendered vehicle frames as PNG files and reads them back only when their shape fits the
 * requested key. Every instance locks the same companion object for reads and writes. Each
 * successful write raises a shared counter that frameUpdates publishes so observers can reload.
 * readFrame serves startupFrameFor on the caller's thread and serves frameFor and hasVerifiedFrame
 * on the IO dispatcher.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AtomicFile
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class VehicleAppearanceSnapshotCache(
    context: Context,
    private val directory: File = appearanceSnapshotDirectory(context)
) {
    /**
     * Because these live in the companion, the lock and counter are shared by all caches, not just
     * one instance.
     */
    companion object {
        private val writes = Any()
        private val completedWrites = MutableStateFlow(0L)
        val frameUpdates: StateFlow<Long> = completedWrites.asStateFlow()
    }

    /**
     * Checks only that the file exists; it does no decoding or size check.
     */
    fun hasFrame(
        key: VehicleAppearanceSnapshotKey
    ): Boolean = File(directory, key.fileName()).isFile

    fun startupFrameFor(
        key: VehicleAppearanceSnapshotKey
    ): Bitmap? = readFrame(key)

    suspend fun frameFor(
        key: VehicleAppearanceSnapshotKey
    ): Bitmap? = withContext(Dispatchers.IO) { readFrame(key) }

    suspend fun hasVerifiedFrame(
        key: VehicleAppearanceSnapshotKey
    ): Boolean = withContext(Dispatchers.IO) {
        val frame = readFrame(key) ?: return@withContext false
        // Unlike readFrame, this needs exact pixel size. For a 1080x1920 key, a 540x960 file
        // passes readFrame but fails here.
        val verified = frame.width == key.width && frame.height == key.height
        frame.recycle()
        verified
    }

    private fun readFrame(
        key: VehicleAppearanceSnapshotKey
    ): Bitmap? = synchronized(writes) runSynchronized@{
        // A zero or negative dimension would make the aspect ratio below meaningless, so such keys
        // read as absent.
        if (key.width <= 0 || key.height <= 0) return@runSynchronized null
        val frame = runCatching {
            BitmapFactory.decodeFile(File(directory, key.fileName()).path)
        }.getOrNull() ?: return@runSynchronized null
        // Example: key 1080x1920 gives 0.5625, and a 1080x1900 file gives about 0.5684. The gap of
        // about 0.0059 exceeds 0.005, so that frame is recycled and null returned.
        val frameAspectRatio = frame.width.toDouble() / frame.height
        val cameraAspectRatio = key.width.toDouble() / key.height
        if (abs(frameAspectRatio - cameraAspectRatio) > 0.005) {
            frame.recycle()
            return@runSynchronized null
        }
        // The caller now owns this bitmap and decides when to recycle it.
        frame
    }

    suspend fun rememberFrame(
        key: VehicleAppearanceSnapshotKey,
        bitmap: Bitmap
    ) {
        withContext(Dispatchers.IO) {
            // runCatching covers both the write and the trimming, so a failure in either leaves
            // wrote false.
            val wrote = synchronized(writes) runSynchronized@{
                runCatching {
                directory.mkdirs()
                val file = File(directory, key.fileName())
                val atomicFile = AtomicFile(file)
                val stream = atomicFile.startWrite()
                try {
                    // If compress reports false, check throws, and the catch discards the partial
                    // write before rethrowing.
                    check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
                    atomicFile.finishWrite(stream)
                } catch (error: Exception) {
                    atomicFile.failWrite(stream)
                    throw error
                }
                // Keep only the eight most recently written frames.
                directory
                    .listFiles()
                    .orEmpty()
                    .filter { it.extension == "png" }
                    .sortedByDescending { it.lastModified() }
                    .drop(8)
                    .forEach { it.delete() }
            }.isSuccess
        }
            // The counter rises outside the lock and only after a fully successful write.
            if (wrote) completedWrites.update { it + 1 }
        }
    }
}
