/*
 * Resolves album artwork for the current media into a local image file. musicArtworkRequest turns
 * a MediaSnapshot into a request, skipping placeholder titles. resolve takes the request's own
 * http(s) URL or asks the core service for one, keeps lookup results in memory, then downloads the
 * image into a file named by the URL's hash and trims older files. All of resolve runs under one
 * mutex on the IO dispatcher, so within one repository, lookups, downloads and trimming never
 * overlap.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MediaSnapshot
import com.telnovel.tesla.model.mediaArtworkTrackParts
import com.telnovel.tesla.model.mediaSourceDisplayName
import com.telnovel.tesla.network.CoreEndpoints
import com.telnovel.tesla.network.DeviceAuthCanonicalizer
import com.telnovel.tesla.network.HttpMethod
import com.telnovel.tesla.network.HttpRequest
import com.telnovel.tesla.network.HttpTransport
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.time.Clock
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class MusicArtworkRepository(
    private val coreBaseUrl: String,
    private val transport: HttpTransport,
    private val cacheDirectory: File,
    private val clock: Clock = Clock.systemUTC()
) : MusicArtworkResolver {

    private data class CachedUrl(val url: String?, val expiresAt: Instant)

    /**
     * The true flag makes this map access-ordered, so keys.first() is the least recently used key,
     * and the loop below evicts from there once the map holds more than 128 entries.
     */
    private val urls = LinkedHashMap<String, CachedUrl>(128, 0.75f, true)
    private val mutex = Mutex()

    override suspend fun resolve(request: MusicArtworkRequest): MusicArtwork? = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Expired entries count as absent. A URL that was not found is cached for 300 seconds,
            // while a found URL gets Instant.MAX and stays until it is evicted.
            val cached = urls[request.cacheKey]?.takeIf { it.expiresAt.isAfter(clock.instant()) }
            // A cached entry with a null url is a negative result and is used as is.
            val url = request.providedArtworkUrl?.httpArtworkUrl() ?: if (cached != null) cached.url else lookupUrl(request).also { resolved ->
                urls[request.cacheKey] = CachedUrl(resolved, if (resolved == null) clock.instant().plusSeconds(300) else Instant.MAX)
                while (urls.size > 128) urls.remove(urls.keys.first())
            }
            url ?: return@withContext null
            check(cacheDirectory.isDirectory || cacheDirectory.mkdirs())
            // The file name is the 64-character hex SHA-256 of the URL, so the same URL always
            // reuses the same file.
            val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            val file = File(cacheDirectory, "$digest.img")
            // A zero-length file counts as missing and is downloaded again.
            if (!file.isFile || file.length() == 0L) {
                val response = transport.execute(HttpRequest(HttpMethod.GET, url, mapOf("Accept" to "image/*")))
                // Throws IllegalArgumentException on a non-2xx status, or on a body that is empty
                // or larger than 5,242,880 bytes (5 MiB).
                require(response.statusCode in 200..299 && response.body.size in 1..5_242_880)
                // The image is written to a temporary file and then renamed, so a failed or
                // cancelled write leaves no partial .img file. After a successful rename, the
                // delete in finally has nothing left to remove.
                val temporary = File.createTempFile("artwork-", ".tmp", cacheDirectory)
                try {
                    temporary.writeBytes(response.body)
                    currentCoroutineContext().ensureActive()
                    check(temporary.renameTo(file))
                } finally { temporary.delete() }
            }
            // Touching the file marks it as the newest, so repeated hits keep it out of the
            // trimming below.
            file.setLastModified(clock.millis())
            // Keeps the current file plus the 47 most recent others. For example, with 50 other
            // files, the first 47 are dropped from the list and the 3 oldest are deleted.
            cacheDirectory.listFiles { candidate -> candidate.extension == "img" }
                ?.filterNot { it == file }
                ?.sortedByDescending { it.lastModified() }
                ?.drop(POSITIVE_CACHE_LIMIT - 1)
                ?.forEach { it.delete() }
            MusicArtwork(url = url, filePath = file.absolutePath)
        }
    }

    private suspend fun lookupUrl(request: MusicArtworkRequest): String? {
        val query = mapOf(
            "title" to request.title,
            "artist" to request.artist,
            "source" to request.source,
            "contentItemIdentifier" to request.contentItemIdentifier
        ).entries.joinToString("&") { (name, value) ->
            "${DeviceAuthCanonicalizer.rfc3986Encode(name)}=${DeviceAuthCanonicalizer.rfc3986Encode(value)}"
        }
        val response = transport.execute(
            HttpRequest(
                HttpMethod.GET,
                "${coreBaseUrl.trimEnd('/')}/${CoreEndpoints.musicArtwork.relativePath}?$query",
                mapOf("Accept" to "application/json")
            )
        )
        // A non-2xx status, or any error other than not_found, throws. not_found returns null, and
        // resolve caches that null.
        require(response.statusCode in 200..299)
        val json = JSONObject(response.bodyUtf8)
        if (!json.optBoolean("ok", false)) {
            require(json.optString("error") == "not_found")
            return null
        }
        // A missing artworkUrl gives an empty string, which has no scheme and so yields null.
        return json.optString("artworkUrl").httpArtworkUrl()
    }

    private companion object {
        const val POSITIVE_CACHE_LIMIT = 48
    }
}

fun musicArtworkRequest(
    media: MediaSnapshot?,
    usesLyricTitle: Boolean = media?.titleIsLyric == true,
): MusicArtworkRequest? {
    // Media that has an artworkAssetName gets no request.
    if (media == null || media.artworkAssetName != null) return null
    val source = mediaSourceDisplayName(media.source)
    // While the title shows a lyric line, the track title and artist are parsed from the artist field.
    val suppliedTrack = if (usesLyricTitle) mediaArtworkTrackParts(media.artist) ?: return null else null
    val title = (suppliedTrack?.first ?: media.displayTitle).trim()
    val artist = (suppliedTrack?.second ?: media.displayArtist).trim()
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
 * Example: "  Hello \t World " becomes "hello world".
 */
internal fun normalizedArtworkText(value: String): String =
    value.trim()
        .lowercase(Locale.ROOT)
        .replace(Regex("\\s+"), " ")

internal fun String.httpArtworkUrl(): String? {
    val trimmed = trim()
    val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
    return trimmed.takeIf {
        uri.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null
    }
}
