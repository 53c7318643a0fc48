/*
 * Tracks the current media snapshot and whether its titles are read as lyric lines, and derives
 * the artwork request from both. update replaces the snapshot and reset clears all three fields.
 * Once the lyric flag is set, it stays on until the source name changes or reset runs.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MediaSnapshot
import com.telnovel.tesla.model.mediaArtworkTrackParts
import com.telnovel.tesla.model.mediaSourceDisplayName

internal class DashboardMediaState {
    var bluetoothLyricMode: Boolean = false
        private set

    var current: MediaSnapshot? = null
        private set

    private var lyricSourceName: String? = null

    val artworkRequest: MusicArtworkRequest?
        get() = musicArtworkRequest(current, bluetoothLyricMode)

    fun update(
        incoming: MediaSnapshot?,
        retainEmptyPlayingMedia: Boolean = false,
    ): MediaSnapshot? {
        if (incoming == null) {
            // With retainEmptyPlayingMedia set, a null update keeps the previous snapshot and
            // returns it.
            if (!retainEmptyPlayingMedia) reset()
            return current
        }
        val sourceName = mediaSourceDisplayName(incoming.source)
        if (sourceName != lyricSourceName) {
            lyricSourceName = sourceName
            bluetoothLyricMode = false
        }
        val previous = current
        // When there is no previous snapshot, an empty incoming title counts as the same title.
        val sameTitle = incoming.title == previous?.title.orEmpty()
        val sameArtist = incoming.artist.trim().let { value ->
            value.isNotEmpty() && value == previous?.artist?.trim()
        }
        // A new title with an unchanged artist suggests the title carries lyric lines.
        if (
            incoming.titleIsLyric ||
            !bluetoothLyricMode && !sameTitle && sameArtist && mediaArtworkTrackParts(incoming.artist) != null
        ) {
            bluetoothLyricMode = true
        }
        current = incoming
        return incoming
    }

    fun reset() {
        current = null
        bluetoothLyricMode = false
        lyricSourceName = null
    }
}
