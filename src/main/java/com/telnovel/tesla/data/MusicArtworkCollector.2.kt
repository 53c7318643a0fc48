package com.telnovel.tesla.data

internal class MusicArtworkCollector(
    private val repository: LiveThemeDataRepository,
) {
    /**
     * Suspends until the repository's artwork collection returns or is cancelled.
     */
    suspend fun collect() {
        repository.collectMusicArtwork()
    }
}
