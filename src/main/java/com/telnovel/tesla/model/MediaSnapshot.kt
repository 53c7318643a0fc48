/*
 * Holds the now-playing state, and its derived properties recompute from the MediaPresentation
 * functions on every access. The displayTitle and displayArtist properties each call
 * mediaDisplayText separately.
 */
package com.telnovel.tesla.model

data class MediaSnapshot(
    val title: String,
    val artist: String,
    val playing: Boolean,
    val artworkAssetName: String? = null,
    val source: String = "",
    val contentItemIdentifier: String? = null,
    val artworkUrl: String? = null,
    val artworkFilePath: String? = null,
) {
    val titleIsLyric: Boolean
        get() {
            return mediaTitleIsLyric(source)
        }

    val currentLyric: String?
        get() {
            return mediaCurrentLyric(this)
        }

    val displayTitle: String
        get() = mediaDisplayText(this).first

    val displayArtist: String
        get() = mediaDisplayText(this).second
}
