/*
 * Carries the inputs of one artwork lookup and derives the key its result is cached under.
 */
package com.telnovel.tesla.data

data class MusicArtworkRequest(
    val title: String,
    val artist: String,
    val source: String,
    val contentItemIdentifier: String,
    val providedArtworkUrl: String? = null,
) {
    /**
     * A non-blank identifier alone decides the key; otherwise artist, title and source are joined
     * by "|". providedArtworkUrl never enters the key.
     */
    val cacheKey: String
        get() = if (contentItemIdentifier.isNotBlank()) {
            "id:${normalizedArtworkText(contentItemIdentifier)}"
        } else {
            "text:${normalizedArtworkText(artist)}|${normalizedArtworkText(title)}|${normalizedArtworkText(source)}"
        }
}
