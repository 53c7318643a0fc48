/*
 * Keeps a chosen licence-plate configuration and supplies the bitmaps that draw it, either from
 * catalog presets or from the user's own number and style. The catalog is read and checked once at
 * construction. The saved configuration is read from a file in the same step and published as a
 * state flow. Preset artwork comes from an in-memory cache first, then from a hash-checked copy on
 * disk, and only then from a download whose every redirect hop is checked. One mutex serializes
 * saves and another serializes artwork loading; every image cache access is synchronized on the
 * cache itself.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AtomicFile
import android.util.LruCache

import com.telnovel.tesla.network.DeviceAuthCanonicalizer
import com.telnovel.tesla.network.HttpMethod
import com.telnovel.tesla.network.HttpRequest
import com.telnovel.tesla.network.HttpTransport
import com.telnovel.tesla.network.UrlConnectionHttpTransport

import java.io.File
import java.io.InputStream
import java.net.URI
import java.util.UUID

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

internal class GenericVehicleLicensePlateRepository(
    context: Context,
    private val transport: HttpTransport = LegalConsentHttpTransport(
        context,
        UrlConnectionHttpTransport(followRedirects = false, maximumResponseBytes = MaximumArtworkBytes)
    ),
    storageDirectory: File? = null,
    private val catalogJsonOverride: String? = null
) {
    private val application = context.applicationContext
    private val root = storageDirectory
        ?: File(application.noBackupFilesDir, "generic-vehicle-license-plate")
    private val configurationFile = File(root, "configuration.json")
    private val operation = Mutex()
    private val assetsRoot = "generic_vehicle_license_plates"
    /**
     * Declaration order matters here: presets and presetIds must be built before mutableState,
     * because decoding the saved record needs presetIds. A catalog that fails validation throws
     * from the constructor.
     */
    val presets = loadCatalog()
    private val presetIds = presets.map { it.id }.toSet()

    private val mutableState = MutableStateFlow(
        GenericVehicleLicensePlatePolicy.decodeRecord(
            runCatching { String(AtomicFile(configurationFile).readFully(), Charsets.UTF_8) }
                .getOrNull(),
            presetIds
        )
    )
    val state: StateFlow<GenericVehiclePlateRecord> = mutableState.asStateFlow()
    /**
     * Eight entries shared by three key shapes: "thumbnail:<id>", a preset's sha256, and
     * "default-reminder".
     */
    private val images = LruCache<String, Bitmap>(8)
    private val download = Mutex()

    /**
     * Returns null for an unknown identifier, and also when the bundled file is missing, fails its
     * hash or fails to decode, since runCatching swallows every failure.
     */
    fun thumbnail(identifier: String): Bitmap? {
        val preset = presets.firstOrNull { it.id == identifier } ?: return null
        synchronized(images) { images.get("thumbnail:$identifier") }?.let { return it }
        return runCatching {
            val bytes = application.assets.open("$assetsRoot/${preset.thumbnail}")
                .use(InputStream::readBytes)
            check(DeviceAuthCanonicalizer.sha256Hex(bytes) == preset.thumbnailSha256) {
                "plate_thumbnail_invalid"
            }
            decodeBitmap(bytes, 512).also { bitmap ->
                synchronized(images) { images.put("thumbnail:$identifier", bitmap) }
            }
        }.getOrNull()
    }

    suspend fun save(configuration: GenericVehiclePlateConfiguration?) = withContext(Dispatchers.IO) {
        // Holding the operation mutex keeps two saves from interleaving their file write and state
        // update.
        operation.withLock {
            // require returns Unit, so for a preset configuration the elvis branch is skipped. The
            // number and style checks therefore run only for custom configurations, and a null
            // configuration skips both checks and is saved as-is.
            configuration?.presetIdentifier?.let {
                require(it in presetIds) { "plate_artwork_unavailable" }
            } ?: configuration?.let {
                GenericVehicleLicensePlatePolicy.validationMessage(it.number, it.style)?.let { message ->
                    throw IllegalArgumentException(application.getString(message))
                }
            }
            val requestIdentifier = UUID.randomUUID().toString()
            val bytes = GenericVehicleLicensePlatePolicy
                .encodeRecord(configuration, requestIdentifier)
                .toByteArray(Charsets.UTF_8)
            // Checking for cancellation just before the write means a cancelled call persists
            // nothing.
            ensureActive()
            writeGenericVehicleAppearanceFile(configurationFile, bytes)
            // State is rebuilt from the exact bytes written, so observers see the same decoding a
            // later restart would produce.
            mutableState.value = GenericVehicleLicensePlatePolicy.decodeRecord(
                String(bytes, Charsets.UTF_8),
                presetIds
            )
        }
    }

    suspend fun textures(
        configuration: GenericVehiclePlateConfiguration?,
        geometry: GenericVehiclePlateGeometry = GenericVehiclePlateGeometry()
    ): GenericVehiclePlateTextures = withContext(Dispatchers.IO) {
        require(geometry.valid) { "invalid_plate_geometry" }
        // A missing configuration still renders the default reminder artwork.
        val artwork = if (configuration != null && configuration.presetIdentifier == null) null else loadArtwork(configuration)
        renderTextures(configuration, geometry, artwork)
    }

    suspend fun previewTextures(
        configuration: GenericVehiclePlateConfiguration?,
        geometry: GenericVehiclePlateGeometry,
        onFallback: (GenericVehiclePlateTextures?) -> Unit
    ): GenericVehiclePlateTextures {
        if (configuration?.presetIdentifier == null) return textures(configuration, geometry)
        require(geometry.valid) { "invalid_plate_geometry" }
        // When the full artwork is not cached, onFallback first receives textures built from the
        // bundled thumbnail, or null if the thumbnail is unavailable. The final textures are
        // returned once the download finishes.
        val artwork = previewPresetArtwork(configuration) { fallbackImage ->
            val fallbackTextures = fallbackImage?.let { image ->
                withContext(Dispatchers.IO) { renderTextures(configuration, geometry, image) }
            }
            onFallback(fallbackTextures)
        }
        return withContext(Dispatchers.IO) { renderTextures(configuration, geometry, artwork) }
    }

    suspend fun previewImage(
        configuration: GenericVehiclePlateConfiguration?,
        onFallback: (Bitmap?) -> Unit
    ): Bitmap? = if (configuration?.presetIdentifier == null) {
        withContext(Dispatchers.IO) {
            if (configuration != null) {
                // Only one of the two render variants, the false flag, is produced here, at a
                // fixed 1024 by 320 geometry.
                GenericVehicleLicensePlateTexture.render(
                    configuration,
                    false,
                    GenericVehiclePlateGeometry(1024, 320)
                )
            } else {
                loadArtwork(null)
            }
        }
    } else {
        previewPresetArtwork(configuration, onFallback)
    }

    private suspend fun previewPresetArtwork(
        configuration: GenericVehiclePlateConfiguration,
        onFallback: suspend (Bitmap?) -> Unit
    ): Bitmap {
        val preset = presets.firstOrNull { it.id == configuration.presetIdentifier }
            ?: throw IllegalStateException("plate_artwork_unavailable")
        // A cache or disk hit returns at once, and onFallback is then never called.
        withContext(Dispatchers.IO) { cachedArtwork(preset) }?.let { return it }
        // Show the bundled thumbnail while the full artwork is downloaded.
        onFallback(withContext(Dispatchers.IO) { thumbnail(preset.id) })
        return withContext(Dispatchers.IO) { loadArtwork(configuration) }
    }

    private fun renderTextures(
        configuration: GenericVehiclePlateConfiguration?,
        geometry: GenericVehiclePlateGeometry,
        image: Bitmap?
    ) = GenericVehiclePlateTextures(
        GenericVehicleLicensePlateTexture.render(
            configuration,
            false,
            geometry,
            image
        ),
        GenericVehicleLicensePlateTexture.render(
            configuration,
            true,
            geometry,
            image
        )
    )

    /**
     * Returns null rather than throwing so that loadArtwork falls through to a download.
     * File.length() is 0 for a missing file, so a missing file fails the range check before any
     * read.
     */
    private fun cachedArtwork(preset: GenericVehiclePlatePreset): Bitmap? {
        synchronized(images) { images.get(preset.sha256) }?.let { return it }
        val file = File(root, "${preset.sha256}.png")
        if (file.length() !in 1..MaximumArtworkBytes.toLong()) return null
        val bytes = runCatching(file::readBytes).getOrNull() ?: return null
        // The disk copy is trusted only if it still hashes to the catalog value; a truncated or
        // altered file is ignored.
        if (bytes.size > MaximumArtworkBytes ||
            DeviceAuthCanonicalizer.sha256Hex(bytes) != preset.sha256
        ) return null
        val bitmap = runCatching { decodeBitmap(bytes, 2048) }.getOrNull() ?: return null
        synchronized(images) { images.put(preset.sha256, bitmap) }
        return bitmap
    }

    private suspend fun loadArtwork(configuration: GenericVehiclePlateConfiguration?): Bitmap {
        // Serializing loads means two callers asking for the same preset download it once. The
        // second caller then finds it in cachedArtwork.
        return download.withLock {
        if (configuration == null) {
            synchronized(images) { images.get("default-reminder") }?.let { return@withLock it }
            val bytes = application.assets.open("$assetsRoot/default-reminder.png")
                .use(InputStream::readBytes)
            return@withLock decodeBitmap(bytes, 2048).also {
                synchronized(images) { images.put("default-reminder", it) }
            }
        }
        val preset = presets.firstOrNull { it.id == configuration.presetIdentifier }
            ?: throw IllegalStateException("plate_artwork_unavailable")
        cachedArtwork(preset)?.let { return@withLock it }
        val file = File(root, "${preset.sha256}.png")
        var currentUrl = preset.url
        var redirectCount = 0
        var downloaded: ByteArray? = null
        // Redirects are followed by hand so every hop is checked against the permitted origin.
        while (redirectCount < 4) {
            // Every hop, including the first, must pass permittedUrl. A redirect to another host
            // therefore stops here on the next iteration.
            check(permittedUrl(currentUrl)) { "plate_artwork_origin_invalid" }
            val response = transport.execute(
                HttpRequest(
                    HttpMethod.GET,
                    currentUrl,
                    mapOf("Accept" to "image/png")
                )
            )
            kotlin.coroutines.coroutineContext.ensureActive()
            when (response.statusCode) {
                301, 302, 303, 307, 308 -> {
                    // At most three redirects are followed, so at most four requests are made. A
                    // redirect received with redirectCount already 3 throws
                    // plate_artwork_redirect_limit.
                    check(redirectCount < 3) { "plate_artwork_redirect_limit" }
                    val location = response.headers.entries
                        .firstOrNull { it.key.equals("Location", ignoreCase = true) }
                        ?.value
                        ?.firstOrNull()
                        ?: throw IllegalStateException("plate_artwork_origin_invalid")
                    currentUrl = URI(currentUrl).resolve(location).toString()
                    redirectCount += 1
                }
                200 -> {
                    check(response.body.size in 1..MaximumArtworkBytes) {
                        "plate_artwork_download_failed"
                    }
                    downloaded = response.body
                    break
                }
                else -> throw IllegalStateException("plate_artwork_download_failed")
            }
        }
        val bytes = requireNotNull(downloaded) { "plate_artwork_download_failed" }
        // The hash is checked before decoding, so bytes that do not match the catalog are never
        // parsed as an image.
        check(DeviceAuthCanonicalizer.sha256Hex(bytes) == preset.sha256) {
            "plate_artwork_hash_invalid"
        }
        val bitmap = decodeBitmap(bytes, 2048)
        kotlin.coroutines.coroutineContext.ensureActive()
        // The file is written only after a successful decode and a final cancellation check, so
        // disk holds only bytes that decoded.
        writeGenericVehicleAppearanceFile(file, bytes)
        synchronized(images) { images.put(preset.sha256, bitmap) }
        bitmap
        }
    }

    private fun loadCatalog(): List<GenericVehiclePlatePreset> {
        val text = catalogJsonOverride ?: application.assets.open("$assetsRoot/catalog.json")
            .bufferedReader().use { it.readText() }
        // This local root shadows the storage directory property of the same name.
        val root = JSONObject(text)
        check(root.optInt("schemaVersion") == 1)
        val array = root.getJSONArray("presets")
        val identifiers = linkedSetOf<String>()
        return List(array.length()) { index ->
            val value = array.getJSONObject(index)
            val id = value.getString("id")
            val thumbnail = value.getString("thumbnail")
            val title = value.getString("title")
            val url = value.getString("url")
            val sha256 = value.getString("sha256")
            val thumbnailSha256 = value.getString("thumbnailSha256")
            // identifiers.add returns false for a repeated id, so duplicate ids fail the check.
            // The thumbnail must be named after its id.
            check(
                id.matches(Regex("""^[a-z0-9][a-z0-9-]{0,63}$""")) &&
                    identifiers.add(id) &&
                    title.isNotBlank() &&
                    thumbnail == "$id.png" &&
                    permittedUrl(url) &&
                    sha256.matches(Regex("""^[a-f0-9]{64}$""")) &&
                    thumbnailSha256.matches(Regex("^[a-f0-9]{64}$"))
            ) { "plate_catalog_invalid" }
            GenericVehiclePlatePreset(id, title, url, sha256, thumbnail, thumbnailSha256)
        }
    }

    private fun decodeBitmap(bytes: ByteArray, maximumDimension: Int): Bitmap {
        // PNG file signature
        check(bytes.size <= MaximumArtworkBytes && bytes.size >= 8 &&
            bytes.copyOfRange(0, 8).contentEquals(
                byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
            )
        ) { "plate_artwork_not_png" }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // The area cap is 4096 by 4096 pixels: 4096x4096 passes, but 8192x4096 fails even though
        // each side is within 8192.
        check(bounds.outWidth in 1..8192 && bounds.outHeight in 1..8192 &&
            bounds.outWidth.toLong() * bounds.outHeight <= 16_777_216
        ) { "plate_artwork_dimensions_invalid" }
        var sample = 1
        // Doubles the sample size until the longer side is no more than twice maximumDimension. An
        // 8192-pixel side with limit 2048 gives sample 2 (8192 > 4096, then 4096 is not > 4096),
        // decoding at 4096. With limit 512 it gives sample 8, decoding at 1024.
        while (max(bounds.outWidth, bounds.outHeight) / sample > maximumDimension * 2) {
            sample *= 2
        }
        return BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
        ) ?: throw IllegalArgumentException("plate_artwork_decode_failed")
    }

    /**
     * A URL is allowed only over https to the artwork host, with no user info or fragment, and
     * only on the default port; port -1 means none was given. Any parse error counts as not
     * permitted.
     */
    private fun permittedUrl(raw: String): Boolean = runCatching {
        val location = URI(raw)
        location.scheme == "https" && location.host == ArtworkHost &&
            location.userInfo == null && location.fragment == null &&
            location.port in setOf(-1, 443)
    }.getOrDefault(false)

    private companion object {
        const val ArtworkHost = "plate-artwork.example"
        // 8 MiB caps downloads, disk reads and decodes alike.
        const val MaximumArtworkBytes = 8_388_608
    }
}
