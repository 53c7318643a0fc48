/*
 * Resolves artwork for one artwork lease and retries after a failure. The result goes into the
 * repository's theme data only while the lease, vehicle and session generation still match. The
 * class only delegates to the repository's own collectMusicArtwork.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MediaSnapshot
import com.telnovel.tesla.model.ThemeDataSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Retries artwork resolution for one lease every 30 seconds until it resolves,
 * then publishes it if the lease is still current.
 */
internal suspend fun collectMusicArtwork(
    resolver: MusicArtworkResolver,
    repository: LiveThemeDataRepository,
    lease: LiveThemeDataRepository.ArtworkLease?,
) {
    // A null lease means there is nothing to resolve.
    lease ?: return
    while (currentCoroutineContext().isActive) {
        val resolved = try {
            resolver.resolve(lease.request)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
        if (resolved != null) {
            synchronized(repository.lock) {
                // The lease is rechecked under the lock, so a lease that was replaced meanwhile
                // returns without overwriting newer artwork.
                if (repository.artworkLease.value != lease ||
                    repository.activeVin != lease.vin ||
                    repository.activeSessionGeneration != lease.sessionGeneration
                ) return
                repository.resolvedArtwork = resolved
                // When media is null it stays null, and only resolvedArtwork keeps the result.
                repository.mutableThemeData.value = repository.mutableThemeData.value.copy(
                    media = repository.mutableThemeData.value.media?.copy(
                        artworkUrl = resolved.url,
                        artworkFilePath = resolved.filePath,
                    ),
                )
            }
            return
        }
        // An unresolved attempt waits 30 seconds before the next one.
        delay(30_000)
    }
}

internal class MusicArtworkCollector(
    private val repository: LiveThemeDataRepository,
) {
    suspend fun collect() {
        repository.collectMusicArtwork()
    }
}
