/*
 * Derives what a media display shows from a MediaSnapshot: whether the title carries a lyric, the
 * current lyric, a source label and a title/artist pair. For lyric sources, mediaDisplayText first
 * tries splitting the artist field on spaced markers and then on slashes, before falling back to
 * the raw fields with fixed placeholders.
 */
package com.telnovel.tesla.model

// Source "8" and Bluetooth sources carry the current lyric line in the title field.
fun mediaTitleIsLyric(source: String): Boolean {
    // Lowercasing lets "Bluetooth" match, and trimming applies only to the "8" equality, so " 8 "
    // matches but "18" does not.
    val normalized = source.lowercase()
    return normalized.trim() == "8" ||
        "bluetooth" in normalized ||
        "蓝牙" in normalized
}

fun mediaCurrentLyric(media: MediaSnapshot): String? {
    // Gives null when paused, when the source is not a lyric source, or when the title is blank
    // after trimming.
    if (!media.playing || !media.titleIsLyric) return null
    return media.title.trim().takeIf { it.isNotEmpty() }
}

fun mediaSourceDisplayName(source: String): String {
    if (mediaTitleIsLyric(source)) return "蓝牙音频"
    val trimmed = source.trim()
    return trimmed.ifBlank { "车机" }
}

fun mediaArtworkTrackParts(subtitle: String): Pair<String, String>? {
    val normalized = subtitle.trim()
    // Splits at the first run of dash, dot, bar or slash characters, e.g. "Adele - Hello" gives
    // ("Adele", "Hello") with the artist first, while "- Hello" gives null.
    val separator = Regex("""\s*[-–—·|/]+\s*""").find(normalized) ?: return null
    val artist = normalized.substring(0, separator.range.first).trim()
    val title = normalized.substring(separator.range.last + 1).trim()
    if (artist.isEmpty() || title.isEmpty()) return null
    return artist to title
}

fun mediaDisplayText(media: MediaSnapshot): Pair<String, String> {
    val rawTitle = media.title.trim()
    val rawArtist = media.artist.trim()
    if (media.titleIsLyric) {
        splitLyricSubtitleText(rawArtist)?.let { return it }
        splitSlashLyricSubtitleText(rawArtist)?.let { return it }
    }
    val displayTitle = rawTitle.ifBlank { "未播放音乐" }
    val displayArtist = rawArtist.ifBlank { mediaSourceDisplayName(media.source) }
    return displayTitle to displayArtist
}

private fun splitLyricSubtitleText(subtitle: String): Pair<String, String>? {
    val text = subtitle.replace("\r\n", "\n").replace("\r", "\n")
    val markers = listOf(" — ", " · ")
    // The earlier marker wins, so "A · B — C" gives ("A", "B — C"); both markers need their
    // spaces, so "A—B" is not split.
    val match = markers
        .mapNotNull { marker -> text.indexOf(marker).takeIf { it >= 0 }?.let { marker to it } }
        .minByOrNull { it.second }
        ?: return null
    val title = text.substring(0, match.second).trim()
    val artist = text.substring(match.second + match.first.length).trim()
    if (title.isEmpty() || artist.isEmpty()) return null
    return title to artist
}

private fun splitSlashLyricSubtitleText(subtitle: String): Pair<String, String>? {
    // Empty segments are dropped and the last one is the title, so "A/B/C" gives ("C", "A / B")
    // and "A/" gives null.
    val parts = subtitle.split('/').mapNotNull { it.trim().takeIf { part -> part.isNotEmpty() } }
    if (parts.size < 2) return null
    val title = parts.last()
    val artist = parts.dropLast(1).joinToString(" / ")
    return title to artist
}
