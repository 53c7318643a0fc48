package com.telnovel.tesla.data

import com.telnovel.tesla.model.MediaSnapshot
import com.telnovel.tesla.model.mediaArtworkTrackParts
import com.telnovel.tesla.model.mediaSourceDisplayName

import java.net.URI
import java.util.Locale

fun musicArtworkRequest(
    media: MediaSnapshot?,
    usesLyricTitle: Boolean = media?.titleIsLyric == true,
): MusicArtworkRequest? {
    // No request without media or when an artwork asset name is already set.
    if (media == null || media.artworkAssetName != null) return null
    val source = mediaSourceDisplayName(media.source)
    // While the title shows a lyric line, the track title and artist are parsed from the artist field.
    val suppliedTrack = if (usesLyricTitle) mediaArtworkTrackParts(media.artist) ?: return null else null
    val title = (suppliedTrack?.first ?: media.displayTitle).trim()
    val artist = (suppliedTrack?.second ?: media.displayArtist).trim()
    // Blank titles and the listed placeholder titles yield no request.
    if (title.isBlank() || title in setOf("未播放音乐", "未知歌曲", "从手机中选择媒体", "暂无播放")) return null
    return MusicArtworkRequest(
        title = title,
        artist = artist,
        source = source,
        contentItemIdentifier = media.contentItemIdentifier.orEmpty(),
        providedArtworkUrl = media.artworkUrl,
    )
}

/**
 * "  Foo \t Bar " becomes "foo bar"; Locale.ROOT keeps the lowercasing independent of the device
 * locale.
 */
internal fun normalizedArtworkText(value: String): String =
    value.trim()
        .lowercase(Locale.ROOT)
        .replace(Regex("\\s+"), " ")

/**
 * Keeps the trimmed text only for a parsable http or https URI with a host and no user info.
 */
internal fun httpArtworkUrl(value: String): String? {
    val trimmed = value.trim()
    val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
    return trimmed.takeIf {
        uri.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null
    }
}
