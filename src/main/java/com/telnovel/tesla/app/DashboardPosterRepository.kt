/*
 * Loads dashboard posters as Bitmaps, preferring a disk cache whose files are named by each
 * poster's SHA-256 and falling back to a download. Each load checks privacy consent and takes one
 * of eight hash-striped mutexes. It verifies size and hash before decoding, then atomically
 * installs fresh bytes and trims the cache under a single disk lock.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DashboardPosterRepository(
    private val root: File,
    private val hasAcceptedPolicy: () -> Boolean,
    private val fetch: suspend (DashboardPoster) -> ByteArray,
) {
    // Downloads of the same poster hash share one of these locks.
    private val downloads = Array(8) { Mutex() }
    /**
     * Serialises directory creation, the temp-file write and move, and trimming across all
     * stripes, since trimming scans every file in root.
     */
    private val diskWrites = Any()

    /**
     * Throws IllegalArgumentException when webV2HttpsUrl or the hash pattern rejects the poster,
     * and IllegalStateException without consent. Returns null when the bytes fail verification or
     * decoding.
     */
    suspend fun load(poster: DashboardPoster): Bitmap? = withContext(Dispatchers.IO) {
        require(webV2HttpsUrl(poster.url) && poster.sha256.matches(dashboardPosterHash))
        if (!hasAcceptedPolicy()) error("privacy_consent_required")
        // floorMod keeps the index in 0..7 even for a negative hashCode, e.g. floorMod(-3, 8) is
        // 5. Different hashes can share a stripe and then wait on each other.
        downloads[Math.floorMod(poster.sha256.hashCode(), downloads.size)].withLock {
            val cached = File(root, "${poster.sha256}.img")
            val now = System.currentTimeMillis()
            cached.takeIf {
                // A hit must have been touched within the last seven days and hold 1 to
                // maximumBytes bytes. A missing file reports lastModified and length 0, so it
                // fails this test.
                it.lastModified() >= now - DashboardPosterCacheAgeMillis &&
                    it.length() in 1..poster.maximumBytes.toLong()
            }
                ?.let {
                    // A read failure, or a file whose hash no longer matches and decodes to null,
                    // falls through to a fresh download.
                    try {
                        decode(it.readBytes(), poster)
                    } catch (e: IOException) {
                        null
                    }
                }
                ?.let {
                    if (!hasAcceptedPolicy()) error("privacy_consent_withdrawn")
                    // Touching a hit restarts its seven-day window, so lastModified serves as
                    // last-use time for both freshness and trimming order.
                    cached.setLastModified(now)
                    return@withLock it
                }
            // Fetch errors propagate to the caller; nothing is cached unless the bytes decode.
            val bytes = fetch(poster)
            val bitmap = decode(bytes, poster)
            if (bitmap != null) {
                // Cancellation and consent are rechecked after the network call, so a cancelled
                // caller or withdrawn consent leaves no file behind.
                currentCoroutineContext().ensureActive()
                if (!hasAcceptedPolicy()) error("privacy_consent_withdrawn")
                try {
                    synchronized(diskWrites) {
                        root.mkdirs()
                        // The temp file lives in root so the move stays on one filesystem, letting
                        // ATOMIC_MOVE replace the cached file without exposing a partial write.
                        val temporary = Files.createTempFile(root.toPath(), ".poster-", ".tmp")
                        try {
                            Files.write(temporary, bytes)
                            Files.move(
                                temporary,
                                cached.toPath(),
                                StandardCopyOption.ATOMIC_MOVE,
                                StandardCopyOption.REPLACE_EXISTING,
                            )
                        } finally {
                            // After a successful move this finds nothing; after a failure it
                            // removes the partial temp file.
                            Files.deleteIfExists(temporary)
                        }
                        // The just-installed file is passed in so trimming never deletes it.
                        trimCache(cached)
                    }
                } catch (e: IOException) {
                    // Caching is best effort; the decoded poster is still returned.
                }
            }
            bitmap
        }
    }

    private fun decode(bytes: ByteArray, poster: DashboardPoster): Bitmap? {
        // Rejects empty, oversize or hash-mismatched bytes before any decoding.
        if (bytes.size !in 1..poster.maximumBytes || webV2Sha256(bytes) != poster.sha256) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // An undecodable image leaves outWidth at -1 after the bounds-only pass, so it is rejected
        // here.
        if (bounds.outWidth !in 1..8192 || bounds.outHeight !in 1..8192) return null
        // Uses the largest power of two not above the longer side divided by 2048. For example,
        // 8192 px gives 4, 5000 gives 2, and anything under 4096 gives 1.
        val options = BitmapFactory.Options().apply {
            inSampleSize = (
                Integer.highestOneBit(max(bounds.outWidth, bounds.outHeight) / 2048)
                    .coerceAtLeast(1)
                )
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    private fun trimCache(installed: File) {
        val files = root.listFiles { file ->
            file.extension == "img" && file.nameWithoutExtension.matches(dashboardPosterHash)
        }.orEmpty()
        var total = files.sumOf(File::length)
        val oldest = System.currentTimeMillis() - DashboardPosterCacheAgeMillis
        // Lazy so that each deletion lowers the total before the next file is checked.
        files.sortedBy(File::lastModified).asSequence().takeWhile {
            it.lastModified() < oldest || total > DashboardPosterCacheBytes
        }.filterNot { it == installed }.forEach { file ->
            val size = file.length()
            // Size is read before deleting, and only a successful delete lowers the total.
            if (file.delete()) total -= size
        }
    }
}
