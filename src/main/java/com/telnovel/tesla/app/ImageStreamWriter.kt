/*
 * Writes an image's bytes to an output stream inside a coroutine and closes the stream afterwards,
 * even when the write throws.
 */
package com.telnovel.tesla.app

import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope

private class ImageStreamWriter(
    private val stream: OutputStream,
    private val photosResult: WearCompanionPhotos.Image,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        stream.use { it.write(photosResult.bytes) }
    }
}
