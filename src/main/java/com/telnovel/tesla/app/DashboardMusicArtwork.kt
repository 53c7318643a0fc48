/*
 * Picks artwork for a media snapshot in Compose. Bundled navigation artwork is preferred;
 * otherwise the snapshot's image file is decoded on the IO dispatcher. Decoded bitmaps go into a
 * shared LRU cache keyed by file path, so a path that was seen before shows at once.
 */
package com.telnovel.tesla.app

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.telnovel.tesla.model.MediaSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds up to 48 bitmaps, counted per entry because sizeOf is not overridden.
 */
private val musicArtworkImages = LruCache<String, ImageBitmap>(48)

@Composable
internal fun rememberMusicArtwork(snapshot: MediaSnapshot?): ImageBitmap? {
    val bundled = rememberNavigationArtwork(snapshot?.artworkAssetName)
    val path = snapshot?.artworkFilePath
    // When the path changes, the cache lookup and the produced state reset for the new file.
    return key(path) {
        val cached = path?.let { musicArtworkImages[it] }
        val loaded = produceState<ImageBitmap?>(
            initialValue = cached,
            key1 = path,
        ) {
            // A cache hit already arrives as initialValue, so the decode is skipped.
            if (path == null || value != null) return@produceState
            value = withContext(Dispatchers.IO) {
                runCatching {
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(path, bounds)
                    // This first pass reads only the dimensions; an unreadable file gives
                    // nonpositive sizes and yields null.
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
                    // Downsample by powers of two until the longer side is at most 640 px.
                    var sample = 1
                    // For 3000x2000 the checks are 3000, 1500 and 750, then 375, so sample ends at
                    // 8.
                    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 640) {
                        sample *= 2
                    }
                    val options = BitmapFactory.Options().apply { inSampleSize = sample }
                    BitmapFactory.decodeFile(path, options)
                        ?.asImageBitmap()
                        ?.also { musicArtworkImages.put(path, it) }
                }.getOrNull()
            }
        }
        // Bundled artwork wins even when a file bitmap was loaded.
        bundled ?: loaded.value
    }
}
