/*
 * Fetches one page of an Apple Music library over an injected HTTP transport and turns the JSON
 * reply into an AppleMusicLibraryPage. fetchPage normalizes the path and sends a GET carrying the
 * developer and music-user tokens. It maps any non-200 status to an AppleMusicLibraryException
 * kind and otherwise hands the body to parse. parse decodes strict UTF-8 JSON, keeps usable
 * library-songs entries and normalizes the next-page path, so callers can pass that path back into
 * fetchPage. Transport and parse failures become AppleMusicLibraryException, while coroutine
 * cancellation is rethrown unchanged.
 */
package com.telnovel.tesla.network

import com.telnovel.tesla.app.ApiServerSelection
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import org.json.JSONObject
import org.json.JSONTokener

/** Returns one normalized page of the Apple Music library. */
internal interface AppleMusicLibraryRemoteClient {
    /**
     * The returned nextPath is null when the response names no further page.
     */
    suspend fun fetchPage(
        credentials: AppleMusicCredentials,
        path: String
    ): AppleMusicLibraryPage
}

/**
 * The default transport does not follow redirects, so a 3xx response reaches the status mapping
 * below and becomes REDIRECT_BLOCKED.
 */
internal class AppleMusicLibraryClient(
    private val transport: HttpTransport = UrlConnectionHttpTransport(
        followRedirects = false,
        maximumResponseBytes = MaximumResponseBytes
    )
) : AppleMusicLibraryRemoteClient {
    override suspend fun fetchPage(credentials: AppleMusicCredentials, path: String): AppleMusicLibraryPage {
        val normalizedPath = AppleMusicLibraryRequestPolicy.normalizePath(path)
        // Skips the request if the caller is already cancelled.
        currentCoroutineContext().ensureActive()
        val response = try {
            transport.execute(
                HttpRequest(
                    method = HttpMethod.GET,
                    url = "${ApiServerSelection.baseUrlOverride() ?: AppleMusicLibraryRequestPolicy.Origin}$normalizedPath",
                    headers = mapOf(
                        "Authorization" to "Bearer ${credentials.developerToken}",
                        "Music-User-Token" to credentials.musicUserToken,
                        "Accept" to "application/json",
                        "Cache-Control" to "no-store"
                    )
                )
            )
        } catch (error: CancellationException) {
            // Rethrown first so that cancellation is not reported as a NETWORK failure by the
            // catch-all below.
            throw error
        } catch (_: Exception) {
            throw AppleMusicLibraryException(AppleMusicLibraryErrorKind.NETWORK)
        }
        // Checked again after the transport returns, so a cancelled caller gets neither a parsed
        // page nor a status error.
        currentCoroutineContext().ensureActive()
        if (response.statusCode != 200) {
            throw AppleMusicLibraryException(
                kind = when (response.statusCode) {
                    // For example, 403 gives AUTHENTICATION, 302 gives REDIRECT_BLOCKED, 503 gives
                    // SERVICE_UNAVAILABLE, and 404 falls through to REQUEST_REJECTED.
                    401, 403 -> AppleMusicLibraryErrorKind.AUTHENTICATION
                    429 -> AppleMusicLibraryErrorKind.RATE_LIMITED
                    in 300..399 -> AppleMusicLibraryErrorKind.REDIRECT_BLOCKED
                    in 500..599 -> AppleMusicLibraryErrorKind.SERVICE_UNAVAILABLE
                    else -> AppleMusicLibraryErrorKind.REQUEST_REJECTED
                },
                statusCode = response.statusCode,
                retryAfterSeconds = response.headers.entries.firstOrNull {
                    // The header name is matched case-insensitively and only its first value
                    // counts: " 30 " gives 30, while a date form, a negative number or a missing
                    // header gives null.
                    it.key.equals("Retry-After", ignoreCase = true)
                }?.value?.firstOrNull()?.trim()?.toLongOrNull()?.takeIf { it >= 0L }
            )
        }
        return parse(response.body)
    }

    private fun parse(bytes: ByteArray): AppleMusicLibraryPage =
        try {
            // Bodies over 4,194,304 bytes fail here and surface as INVALID_RESPONSE.
            require(bytes.size <= MaximumResponseBytes)
            // REPORT makes invalid UTF-8 throw instead of being replaced, so a corrupt body is
            // rejected as INVALID_RESPONSE.
            val decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            val tokener = JSONTokener(decoder.decode(ByteBuffer.wrap(bytes)).toString())
            // The root must be an object; the check below relies on nextClean returning character
            // 0 at end of input.
            val root = (tokener.nextValue() as? JSONObject) ?: error("Invalid root")
            // Reject trailing content after the root object and API error payloads.
            require(tokener.nextClean().code == 0 && !root.has("errors"))
            // A missing data array fails the whole page, while an empty array yields a page with
            // no songs.
            val entries = root.optJSONArray("data") ?: error("Missing data")
            val songs = buildList {
                for (index in 0 until entries.length()) {
                    // Malformed entries or entries of other types are skipped one by one instead
                    // of failing the page.
                    val entry = entries.optJSONObject(index) ?: continue
                    if (entry.optString("type") != "library-songs") continue
                    val id = entry.stringOrNull("id")?.takeIf(String::isNotBlank) ?: continue
                    val attributes = entry.optJSONObject("attributes") ?: continue
                    val playObject = attributes.optJSONObject("playParams")
                    // Play parameters stay null unless both id and kind are non-blank. rawJson
                    // holds the whole playParams JSON text.
                    val playParameters = playObject?.let {
                        val playId = it.stringOrNull("id")?.takeIf(String::isNotBlank)
                        val kind = it.stringOrNull("kind")?.takeIf(String::isNotBlank)
                        if (playId != null && kind != null) {
                            AppleMusicPlayParameters(
                                id = playId,
                                kind = kind,
                                isLibrary = it.booleanOrNull("isLibrary"),
                                rawJson = it.toString()
                            )
                        } else {
                            null
                        }
                    }
                    // Size placeholders are filled before validation, so a template ending in
                    // {w}x{h}.jpg becomes 160x160.jpg; an unsafe or unparsable URL leaves artwork
                    // null.
                    val artwork = attributes.optJSONObject("artwork")
                        ?.stringOrNull("url")
                        ?.replace("{w}", "160")
                        ?.replace("{h}", "160")
                        ?.let(::safeArtwork)
                    add(
                        AppleMusicLibrarySong(
                            identifier = id,
                            title = attributes.stringOrNull("name").orEmpty(),
                            artist = attributes.stringOrNull("artistName").orEmpty(),
                            artworkUrl = artwork,
                            playParameters = playParameters,
                            inFavorites = attributes.booleanOrNull("inFavorites")
                        )
                    )
                }
            }
            // A next value that is absent, JSON null or a blank string ends paging; any other
            // non-string value, such as a number, fails as INVALID_RESPONSE.
            val nextPath = when (val next = root.opt("next")) {
                null, JSONObject.NULL -> null
                is String -> next.takeIf(String::isNotBlank)?.let(AppleMusicLibraryRequestPolicy::normalizePath)
                else -> error("Invalid next")
            }
            AppleMusicLibraryPage(songs.toList(), nextPath)
        } catch (_: Exception) {
            // Every exception in the try block, including one from normalizePath on the next link,
            // is reported as INVALID_RESPONSE.
            throw AppleMusicLibraryException(AppleMusicLibraryErrorKind.INVALID_RESPONSE)
        }

    // Only keeps absolute https URLs with a host and without user info.
    private fun safeArtwork(value: String): String? =
        runCatching {
            val uri = URI(value)
            // For example, an http URL or one with user info is dropped; a URI syntax error
            // becomes null through runCatching.
            if (uri.scheme != "https" || uri.host.isNullOrBlank() || uri.rawUserInfo != null) null else value
        }.getOrNull()

    companion object {
        // This 4 MiB cap is both the default transport's limit and the size checked in parse.
        const val MaximumResponseBytes = 4 * 1024 * 1024
    }
}
