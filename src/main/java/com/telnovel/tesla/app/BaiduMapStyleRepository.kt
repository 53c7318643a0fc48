/*
 * Downloads a map style file described by a descriptor's URL, SHA-256 and byte count, keeps it
 * under the app's no-backup directory per environment, and hands its path to Compose through a
 * composition local. A file is used only after its size and SHA-256 digest match. The provider
 * first publishes a cached or bundled path so the map can draw at once, then refreshes over the
 * network and publishes again. A mutex keeps refreshes one at a time, and shared preferences
 * record the last installed hash so an older verified file can still be used when a newer one is
 * unavailable.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

internal class BaiduMapStyleRepository(context: Context, environment: String) {
    private val directory = File(
        context.applicationContext.noBackupFilesDir,
        "map_styles/remote/$environment"
    )
    private val preferences = context.applicationContext.getSharedPreferences(
        "maodou_baidu_map_styles",
        Context.MODE_PRIVATE
    )
    /**
     * The key includes the environment, so each environment falls back only to its own last hash.
     */
    private val lastSHAKey = "last_verified_sha.$environment"
    private val operationMutex = Mutex()
    /**
     * Because SSL redirects are off, a redirect between http and https is not followed, and the
     * 200-only check in download then rejects the response.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .followSslRedirects(false)
        .build()

    /**
     * Tries the descriptor's exact file with its expected size first, then the last installed hash
     * with no size expectation. For example, if the config names a new hash that has not been
     * downloaded yet, the previous style file is still returned.
     */
    fun cachedPath(style: BaiduMapStyleDescriptor?): String? {
        if (style == null) return null
        verifiedPath(style.sha256, style.bytes)?.let { return it }
        return preferences.getString(lastSHAKey, null)?.let { verifiedPath(it) }
    }

    suspend fun refresh(style: BaiduMapStyleDescriptor?): String? = withContext(Dispatchers.IO) {
        if (style == null) return@withContext null
        operationMutex.withLock {
            // An already verified file skips the network entirely.
            verifiedPath(style.sha256, style.bytes)?.let { return@withLock it }
            try {
                download(style)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                Log.e("BaiduMapStyle", "Cannot refresh custom map style; retaining verified cache", exception)
                // Reuses the two-step lookup, so a failed download can still return the previous
                // verified style.
                cachedPath(style)
            }
        }
    }

    private fun verifiedPath(sha: String, expectedBytes: Long? = null): String? {
        // Only a 64-character lowercase hex string can form the file name, so the value cannot add
        // path segments.
        if (!StyleSHA.matches(sha)) return null
        val file = File(directory, "$sha.sty")
        // A missing file reports length 0, which fails the range check below.
        val length = file.length()
        if (!file.isFile ||
            length !in minimumRemoteStyleBytes..maximumRemoteStyleBytes ||
            expectedBytes != null && length != expectedBytes
        ) return null
        // Any read error or failed check inside yields null instead of throwing.
        return runCatching {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    check(total <= length) { "Map style cache changed while reading" }
                    digest.update(buffer, 0, read)
                }
                check(total == length) { "Incomplete map style cache" }
            }
            // The digest is compared in the same lowercase hex form that StyleSHA requires.
            file.absolutePath.takeIf { digest.digest().styleHex() == sha }
        }.getOrNull()
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private suspend fun download(style: BaiduMapStyleDescriptor): String {
        check(directory.isDirectory || directory.mkdirs()) { "Cannot create map style directory" }
        // The leading dot and random UUID keep the temporary name apart from every "<sha>.sty"
        // name, so verifiedPath never picks up a partial download.
        val temporaryFile = File(directory, ".${style.sha256}.${UUID.randomUUID()}.tmp")
        val finalFile = File(directory, "${style.sha256}.sty")
        return try {
            val request = Request.Builder()
                .url(style.url)
                .header("Cache-Control", "no-cache")
                .build()
            client.newCall(request).execute().use { response ->
                coroutineContext.ensureActive()
                check(response.code == 200) { "Map style download HTTP ${response.code}" }
                val body = response.body ?: error("Empty map style response")
                // An unknown length is reported as -1 and passes here; the loop below still
                // enforces the limit.
                check(body.contentLength() <= style.bytes) { "Map style response exceeds configured size" }
                val digest = MessageDigest.getInstance("SHA-256")
                body.byteStream().use { input ->
                    FileOutputStream(temporaryFile).use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var total = 0L
                        while (true) {
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // The limit is checked while streaming, so an oversized body stops
                            // before it is fully written.
                            check(total <= style.bytes) { "Map style download exceeds configured size" }
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                        check(total == style.bytes) { "Incomplete map style download" }
                        check(digest.digest().styleHex() == style.sha256) { "Map style SHA-256 mismatch" }
                        // Flushes the data to disk before the rename makes the file visible under
                        // its final name.
                        output.fd.sync()
                    }
                }
            }
            coroutineContext.ensureActive()
            // The file is installed only after the size and hash checks pass.
            check(temporaryFile.renameTo(finalFile)) { "Cannot install verified map style" }
            preferences.edit().putString(lastSHAKey, style.sha256).apply()
            finalFile.absolutePath
        } finally {
            // Removes leftovers after a failure; after a successful rename, the temporary name no
            // longer exists.
            temporaryFile.delete()
        }
    }
}

// Accepted size range of a cached style file, in bytes.
private const val minimumRemoteStyleBytes = 1_024L
private const val maximumRemoteStyleBytes = 8L * 1_048_576L

private const val MaximumStyleBytes = 8_388_608L
private const val MinimumStyleBytes = 1024L

internal val StyleSHA = Regex("^[0-9a-f]{64}$")

/** Lowercase hexadecimal form of the bytes, two digits per byte. */
internal fun ByteArray.styleHex(): String =
    joinToString("") { "%02x".format(it.toInt() and 0xff) }

/**
 * Code outside the provider sees no custom style path.
 */
val LocalBaiduMapStyle = staticCompositionLocalOf {
    BaiduMapStyleSelection(path = null)
}

@Composable
internal fun BaiduMapStyleProvider(
    config: AppConfigSnapshot,
    content: @Composable () -> Unit,
) {
    val applicationContext = LocalContext.current.applicationContext
    val environment = ApiServerSelection.environmentName(applicationContext)
    val repository = remember(applicationContext, environment) {
        BaiduMapStyleRepository(applicationContext, environment)
    }
    val descriptor = remember(config) {
        BaiduMapStyleDescriptor.fromConfig(config)
    }
    val initialSelection = BaiduMapStyleSelection(path = null, ready = false)
    // The producer restarts when the repository, the descriptor or the last successful config
    // refresh time changes.
    val selection by produceState(
        initialValue = initialSelection,
        repository,
        descriptor,
        config.lastSuccessfulRefreshEpochMilliseconds,
    ) {
        val bundledPath = withContext(Dispatchers.IO) {
            runCatching {
                BaiduStandardNightStyle.localPath(applicationContext)
            }.onFailure { error ->
                Log.e("BaiduMapStyle", "Cannot load bundled night map style", error)
            }.getOrNull()
        }
        val cachedPath = withContext(Dispatchers.IO) {
            repository.cachedPath(descriptor)
        }
        // Publishes the local result before the network refresh, so the map is not left waiting on
        // the download.
        value = BaiduMapStyleSelection(cachedPath ?: bundledPath)
        val updatedPath = repository.refresh(descriptor)
        // If refresh returns nothing, the bundled night style is used.
        value = BaiduMapStyleSelection(updatedPath ?: bundledPath)
    }
    CompositionLocalProvider(LocalBaiduMapStyle provides selection, content = content)
}
