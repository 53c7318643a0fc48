/*
 * Loads the vehicle wrap category list and paged wrap catalog from a signed core API, downloads
 * and checks wrap thumbnails and textures, and saves paint or wrap choices through
 * Vehicle3DAppearanceStore. Category lists and first catalog pages are also written to
 * per-environment shared preferences and read back when a network request fails. Thumbnails and
 * preview textures are stored in a per-environment files directory, named by SHA-256 digests of
 * the wrap's identity. prepareWrap produces the PreparedVehicleWrap that saveWrapSelection,
 * saveGeneratedWrapSelection and exportWrapToPhotos then check against the wrap. Downloads must
 * use https, are capped in size, are checked by header, decoded bounds and digest, and are written
 * through a temp-file rename.
 */
package com.telnovel.tesla.app

import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import com.telnovel.tesla.model.VehicleAppearanceSelection
import com.telnovel.tesla.model.VehicleWrap
import com.telnovel.tesla.model.VehicleWrapAccess
import com.telnovel.tesla.network.AndroidInstallationCredentialStore
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.CoreEndpoints
import com.telnovel.tesla.network.SignedCoreApiClient
import com.telnovel.tesla.network.TeslaApiExecutor
import com.telnovel.tesla.network.UrlConnectionHttpTransport

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves one VIN (which may be null) and one renderer. An injected client replaces the signed API
 * client, but the installation credential is still created lazily as soon as installationQuery
 * runs.
 */
internal class NetworkVehicleAppearanceRepository(
    private val context: Context,
    private val vin: String?,
    private val renderer: ProductionVehicleRenderer,
    client: TeslaApiExecutor? = null
) : VehicleAppearanceFeatureRepository {
    /**
     * The environment name scopes both the file directory and the preferences, so caches from
     * different servers are kept apart.
     */
    private val environmentName = ApiServerSelection.environmentName(context)
    /**
     * Created up front so that createTempFile in writeAtomically has a directory to write into;
     * the mkdirs result is ignored.
     */
    private val root = File(context.filesDir, "vehicle-wraps-v1-$environmentName").apply { mkdirs() }
    private val preferences = context.getSharedPreferences(
        "vehicle-wrap-catalog-v1-$environmentName",
        Context.MODE_PRIVATE
    )
    /**
     * Lets at most four prepareThumbnail calls run their read/download/decode block at once;
     * further callers suspend until a permit frees up.
     */
    private val thumbnailSlots = Semaphore(4)
    /**
     * Read or created on first use by installationQuery or by the api client below.
     */
    private val credential by lazy { AndroidInstallationCredentialStore(environmentName).getOrCreate() }
    /**
     * Built once, on first request. Its headers reuse credential.keyId as the device ID, so
     * building it also forces the credential.
     */
    private val api by lazy {
        client ?: SignedCoreApiClient(
            environment = ApiEnvironment(
                coreBaseUrl = ApiServerSelection.coreBaseUrl(context),
                teslaBaseUrl = ApiServerSelection.teslaBaseUrl(context)
            ),
            signer = AndroidInstallationRequestSigner(credential),
            transport = UrlConnectionHttpTransport(),
            extraFields = mapOf(
                "X-Device-ID" to credential.keyId,
                "X-Platform" to "android",
                "X-App-Version" to "1.5.0",
                "X-Build-Number" to "10505"
            )
        )
    }

    /**
     * A saved wrap is kept only if it belongs to the renderer's current template and its texture
     * file still exists. Otherwise wrapId and retainedWrap are null, while the saved paint is
     * still returned.
     */
    override suspend fun savedSelection(): VehicleAppearanceSavedSelection {
        val saved = Vehicle3DAppearanceStore.savedWrap(context, vin)
            ?.takeIf {
                it.wrap.templateId == renderer.currentTemplateId &&
                    File(it.texturePath).isFile
            }
        return VehicleAppearanceSavedSelection(
            selection = VehicleAppearanceSelection(
                modelAssetId = renderer.currentModelId,
                paintColorArgb = Vehicle3DAppearanceStore.savedPaint(context, vin),
                wrapId = saved?.wrap?.id
            ),
            retainedWrap = saved?.wrap
        )
    }

    /**
     * Tries the network first. On success the raw array is cached before decoding. On any
     * non-cancellation failure the cached copy is decoded instead, and with no cache the original
     * failure is rethrown.
     */
    override suspend fun loadAppearanceCategories(): List<VehicleAppearanceCategory> {
        return try {
            val response = api.execute(CoreEndpoints.vehicleAppearance, installationQuery())
            val body = JSONObject(response.bodyUtf8)
            // Success needs both a 2xx status and ok=true. Otherwise check throws with the
            // server's error text or a fallback message, which leads into the cache path below.
            check(response.statusCode in 200..299 && body.optBoolean("ok")) {
                body.optString("error").ifBlank { "车辆外观分类加载失败" }
            }
            val categories = body.getJSONObject("vehicle_appearance")
                .optJSONArray("wrapCategories") ?: JSONArray()
            // The raw JSON is stored rather than the decoded list, so cached data goes through the
            // same filtering in decodeCategories.
            preferences.edit().putString("appearanceCategories", categories.toString()).apply()
            decodeCategories(categories)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            val cached = preferences.getString("appearanceCategories", null) ?: throw failure
            decodeCategories(JSONArray(cached))
        }
    }

    /**
     * The cursor is a decimal page number, and null means page 1. nextCursor from decodeCatalog
     * feeds back in here.
     */
    override suspend fun loadWrapCatalog(
        templateId: String,
        categoryId: String,
        cursor: String?,
        forceRefresh: Boolean
    ): VehicleAppearanceCatalogPage {
        val page = cursor?.toIntOrNull() ?: 1
        // Rejects cursors that are not the exact decimal form of a positive page. For example, "3"
        // gives page 3, while "0", "abc" and "01" all fail. This require sits outside the try, so
        // a bad cursor never reaches the cache.
        require(page > 0 && (cursor == null || cursor == page.toString())) { "车衣分页参数无效" }
        return try {
            val response = api.execute(
                CoreEndpoints.vehicleWraps,
                installationQuery(
                    mapOf(
                        "template_id" to templateId,
                        "category_id" to categoryId,
                        "page" to page.toString()
                    )
                )
            )
            val body = JSONObject(response.bodyUtf8)
            check(response.statusCode in 200..299 && body.optBoolean("ok")) {
                body.optString("error").ifBlank { "车衣目录加载失败" }
            }
            val catalog = body.getJSONObject("vehicle_wraps")
            decodeCatalog(catalog, templateId, categoryId, page).also {
                // Only page 1 is cached, which matches the fallback below that serves only page 1.
                if (page == 1) cacheCatalog(templateId, categoryId, catalog)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // Later pages and forced refreshes surface the network error rather than stale cached
            // data.
            if (page != 1 || forceRefresh) throw failure
            val cached = preferences.getString(catalogKey(templateId, categoryId), null)
                ?: throw failure
            decodeCatalog(JSONObject(cached), templateId, categoryId, page)
        }
    }

    /**
     * Makes no network call. It prefers a downloaded thumbnail, then the saved texture of a
     * matching generated wrap, and returns null if neither file exists.
     */
    override fun cachedThumbnailPath(wrap: VehicleWrap): String? =
        (thumbnailFile(wrap).takeIf(File::isFile) ?: savedTextureFile(wrap))?.absolutePath

    override suspend fun prepareThumbnail(wrap: VehicleWrap): String? {
        // 许可限制缩略图下载并发。
        return thumbnailSlots.withPermit {
            withContext(Dispatchers.IO) {
                val file = thumbnailFile(wrap)
                // An existing thumbnail is reused only if it still decodes with both sides between
                // 1 and 2048. Otherwise it is downloaded again and overwritten.
                if (file.isFile && validImage(file.readBytes(), 2048)) return@withContext file.absolutePath
                try {
                    val bytes = download(wrap.previewUrl, 512 * 1024)
                    require(validImage(bytes, 2048)) { "车衣预览图无效" }
                    writeAtomically(file, bytes)
                    file.absolutePath
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: Exception) {
                    // Any failure, including a bad URL, an HTTP error, an oversize body, an
                    // invalid image or a write error, yields null instead of an exception.
                    null
                }
            }
        }
    }

    /**
     * Tries three sources in turn: the saved texture of a matching generated wrap, a cached
     * preview texture whose sidecar metadata still matches, and finally a fresh preview download.
     */
    override suspend fun prepareWrap(
        wrap: VehicleWrap,
        templateId: String
    ): PreparedVehicleWrap = withContext(Dispatchers.IO) {
        require(wrap.id.isNotBlank() && wrap.templateId == templateId) { "车衣与当前车型不匹配" }
        savedTextureFile(wrap)?.let { saved ->
            val savedBytes = saved.readBytes()
            // A saved texture is accepted if it is 32 to 2,000,000 bytes, starts with a PNG or
            // WebP header, and decodes within 2048×2048.
            if (
                savedBytes.size in 32..2_000_000 &&
                (savedBytes.startsWithPngHeader() || savedBytes.startsWithWebpHeader()) &&
                validImage(savedBytes, 2048)
            ) return@withContext prepared(wrap, templateId, saved)
        }
        val textureFile = textureFile(wrap, templateId)
        // 旁路元数据记录贴图版本、指纹与尺寸，按车型和版本独立保存。
        val metadataFile = File(textureFile.path + ".json")
        val metadata = runCatching { JSONObject(metadataFile.readText()) }.getOrNull()
        // A cache hit needs readable metadata whose version equals wrap.assetVersion, and the file
        // must pass the same checks as a fresh download.
        if (
            metadata != null &&
            textureFile.isFile &&
            metadata.optString("version") == wrap.assetVersion &&
            validateTexture(textureFile.readBytes(), metadata, preview = true)
        ) return@withContext prepared(wrap, templateId, textureFile)
        val asset = requestWrapAsset(wrap, templateId, preview = true)
        // The 2 MiB cap equals the 2,097,152-byte upper bound in validateTexture.
        val bytes = download(asset.getString("imageUrl"), 2 * 1024 * 1024)
        require(bytes.startsWithWebpHeader()) { "车衣预览图格式无效" }
        val bounds = bytes.imageBounds() ?: throw IllegalArgumentException("车衣预览图无效")
        // This metadata is derived from the downloaded bytes themselves, so the validateTexture
        // call below effectively checks only the WebP type, size, decode, square shape and side
        // length.
        val metadataJson = JSONObject()
            .put("version", wrap.assetVersion ?: asset.getString("assetVersion"))
            .put("sha256", bytes.digest())
            .put("width", bounds.first)
            .put("height", bounds.second)
        // For example, a 1024×1024 WebP passes. A 2048×2048 image fails the 1024 limit in
        // validImage, and an 800×600 image fails the square check.
        require(validateTexture(bytes, metadataJson, preview = true)) { "车衣预览图校验失败" }
        // The texture is written before its metadata. If the metadata write fails, the next call
        // finds no matching metadata and downloads again.
        writeAtomically(textureFile, bytes)
        writeAtomically(metadataFile, metadataJson.toString().toByteArray())
        prepared(wrap, templateId, textureFile)
    }

    /**
     * Persists the renderer snapshot only after the store call returns. If the store throws, no
     * snapshot is written.
     */
    override suspend fun savePaintSelection(colorArgb: Long): VehicleAppearanceSelection =
        Vehicle3DAppearanceStore.savePaint(
            context,
            vin,
            renderer.currentModelId,
            colorArgb
        ).also { renderer.persistAppearanceSnapshot() }

    override suspend fun saveWrapSelection(
        wrap: VehicleWrap,
        prepared: PreparedVehicleWrap
    ): VehicleAppearanceSelection = saveWrap(wrap, prepared, restoreAutomaticModel = false)

    /**
     * Same checks as saveWrapSelection, but passes restoreAutomaticModel = true to the store.
     */
    suspend fun saveGeneratedWrapSelection(
        wrap: VehicleWrap,
        prepared: PreparedVehicleWrap
    ): VehicleAppearanceSelection = saveWrap(wrap, prepared, restoreAutomaticModel = true)

    private suspend fun saveWrap(
        wrap: VehicleWrap,
        prepared: PreparedVehicleWrap,
        restoreAutomaticModel: Boolean
    ): VehicleAppearanceSelection {
        // Rejects a PreparedVehicleWrap made for another template or wrap version, for example one
        // prepared before the renderer switched models.
        require(
            prepared.templateId == renderer.currentTemplateId &&
                prepared.wrapId == wrap.id &&
                prepared.assetVersion == wrap.assetVersion
        )
        require(File(prepared.textureImagePath).isFile) { "车衣贴图不存在" }
        return Vehicle3DAppearanceStore.saveWrap(
            context,
            vin,
            renderer.currentModelId,
            wrap,
            prepared,
            restoreAutomaticModel
        ).also { renderer.persistAppearanceSnapshot() }
    }

    /**
     * Downloads the full asset rather than the preview, checks it against the sha256 and size the
     * server reports, and writes it to MediaStore. Ordinary failures become a Failed result
     * instead of an exception.
     */
    override suspend fun exportWrapToPhotos(
        wrap: VehicleWrap,
        prepared: PreparedVehicleWrap
    ): VehicleWrapExportResult = withContext(Dispatchers.IO) {
        runCatching {
            require(
                wrap.id == prepared.wrapId &&
                    wrap.templateId == prepared.templateId &&
                    wrap.assetVersion == prepared.assetVersion
            )
            val asset = requestWrapAsset(wrap, prepared.templateId, preview = false)
            val bytes = download(asset.getString("imageUrl"), 2 * 1024 * 1024)
            // The server digest is lowercased because digest() produces lowercase hex, and
            // validateTexture compares the two strings exactly.
            val metadata = JSONObject()
                .put("sha256", asset.getString("sha256").lowercase())
                .put("width", asset.getInt("width"))
                .put("height", asset.getInt("height"))
            require(validateTexture(bytes, metadata, preview = false)) { "车衣图片无效" }
            val name = "${wrap.id}-${prepared.templateId}.png"
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                // On Android Q and later the row goes into a Pictures subfolder and is marked
                // pending while it is written. Older versions insert without either field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(
                        MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/毛豆仪表盘"
                    )
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            val resolver = context.contentResolver
            val target = requireNotNull(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))
            try {
                requireNotNull(resolver.openOutputStream(target)).use { it.write(bytes) }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Clearing IS_PENDING after the bytes are written publishes the image.
                    resolver.update(
                        target,
                        ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) },
                        null,
                        null
                    )
                }
                VehicleWrapExportResult.Saved(name)
            } catch (failure: Exception) {
                // Removes the inserted row so that a failed write leaves no empty or partial
                // gallery entry.
                resolver.delete(target, null, null)
                throw failure
            }
        }.getOrElse { failure ->
            if (failure is CancellationException || failure !is Exception) throw failure
            VehicleWrapExportResult.Failed(failure.message ?: "保存到相册失败")
        }
    }

    /**
     * Checks status and ok, then that the returned asset names the same wrap and template. A null
     * or blank wrap.assetVersion accepts whatever version the server returns.
     */
    internal suspend fun requestWrapAsset(
        wrap: VehicleWrap,
        templateId: String,
        preview: Boolean
    ): JSONObject {
        require(wrap.id.isNotBlank() && wrap.templateId == templateId) { "车衣与当前车型不匹配" }
        val endpoint = if (preview) CoreEndpoints.vehicleWrapPreviewAssets else CoreEndpoints.vehicleWrapAssets
        val response = api.execute(
            endpoint,
            installationQuery(
                mapOf("wrap_id" to wrap.id, "template_id" to templateId)
            )
        )
        val body = JSONObject(response.bodyUtf8)
        check(response.statusCode in 200..299 && body.optBoolean("ok")) {
            vehicleWrapAssetErrorMessage(body.optString("error"))
        }
        val asset = body.getJSONObject("wrap_asset")
        require(asset.getString("wrapId") == wrap.id && asset.getString("templateId") == templateId) {
            "车衣与当前车型不匹配"
        }
        require(wrap.assetVersion.isNullOrBlank() || wrap.assetVersion == asset.getString("assetVersion")) {
            "车衣资源版本不匹配"
        }
        return asset
    }

    /**
     * With Map plus, the right-hand entries win, so a caller's query cannot override the two
     * device key fields.
     */
    private fun installationQuery(query: Map<String, String> = emptyMap()): Map<String, String> =
        query + mapOf(
            "device_auth_key_id" to credential.keyId,
            "device_auth_public_key" to credential.publicKeyBase64Url
        )

    /**
     * Any mismatch in template, page or category throws. This also rejects a cached page 1 whose
     * stored pagination is not page 1 for that category.
     */
    private fun decodeCatalog(
        json: JSONObject,
        templateId: String,
        categoryId: String,
        requestedPage: Int
    ): VehicleAppearanceCatalogPage {
        require(json.getString("templateId") == templateId) { "车衣车型不匹配" }
        val pagination = json.getJSONObject("pagination")
        require(
            pagination.getInt("page") == requestedPage &&
                pagination.getString("categoryId") == categoryId
        )
        val categories = decodeCategories(json.getJSONArray("categories"))
        val wraps = buildList {
            json.getJSONArray("wraps").objects().forEach { row ->
                require(row.getString("templateId") == templateId)
                // Width and height fall back to 0 when absent, because optInt is used; the other
                // fields must be present or getString throws.
                add(
                    VehicleWrap(
                        row.getString("id"),
                        row.getString("name"),
                        row.getString("categoryId"),
                        row.getString("previewUrl"),
                        "",
                        templateId,
                        VehicleWrapAccess.VIP,
                        row.getString("assetVersion"),
                        row.optInt("width"),
                        row.optInt("height")
                    )
                )
            }
        }
        // For example, page 2 with hasMore=true gives nextCursor "3", while a missing or false
        // hasMore ends paging with null.
        return VehicleAppearanceCatalogPage(
            categories = categories,
            wraps = wraps,
            nextCursor = if (pagination.optBoolean("hasMore")) (requestedPage + 1).toString() else null
        )
    }

    private fun decodeCategories(rows: JSONArray): List<VehicleAppearanceCategory> =
        buildList {
            // Rows with a blank id, the id "all", or a blank name are skipped. When isSystem is
            // absent, it is true only for the id "system-wraps".
            rows.objects().forEach { row ->
                val id = row.optString("id").takeIf { it.isNotBlank() && it != "all" } ?: return@forEach
                val name = row.optString("name").takeIf(String::isNotBlank) ?: return@forEach
                add(
                    VehicleAppearanceCategory(
                        id = id,
                        name = name,
                        priority = row.optInt("priority"),
                        isSystem = row.optBoolean("isSystem", id == "system-wraps"),
                        wrapCount = row.optInt("wrapCount")
                    )
                )
            }
        }

    /**
     * Keeps the catalog keys in write order, with the most recent at the end. For example, with
     * keys [a,b,c,d], writing b gives [a,c,d,b], and writing e gives [a,c,d,b,e], which drops a to
     * leave [c,d,b,e].
     */
    private fun cacheCatalog(templateId: String, categoryId: String, catalog: JSONObject) {
        val key = catalogKey(templateId, categoryId)
        // 最多缓存 4 个目录，超出时淘汰最早写入的目录。
        val keys = runCatching { JSONArray(preferences.getString("keys", "[]")) }
            .getOrElse { JSONArray() }
        val updated = (0 until keys.length()).map(keys::getString).filter { it != key }.toMutableList()
        updated += key
        val editor = preferences.edit().putString(key, catalog.toString())
        while (updated.size > 4) editor.remove(updated.removeAt(0))
        editor.putString("keys", JSONArray(updated).toString()).apply()
    }

    /**
     * Digesting keeps the key a fixed length whatever characters the ids contain.
     */
    private fun catalogKey(templateId: String, categoryId: String) =
        "catalog.${"$templateId:$categoryId".digest()}"

    /**
     * Applies only to wraps whose id starts with "ai-wrap-" and matches the saved wrap's id,
     * template and version, and only while that texture file exists.
     */
    private fun savedTextureFile(wrap: VehicleWrap): File? {
        val saved = Vehicle3DAppearanceStore.savedWrap(context, vin)?.takeIf {
            wrap.id.startsWith("ai-wrap-") &&
                it.wrap.id == wrap.id &&
                it.wrap.templateId == wrap.templateId &&
                it.wrap.assetVersion == wrap.assetVersion
        }
        return saved?.let { File(it.texturePath) }?.takeIf(File::isFile)
    }

    /**
     * The preview URL is part of the name, so a changed URL or version yields a new file; older
     * files are not removed here.
     */
    private fun thumbnailFile(wrap: VehicleWrap) = File(
        root,
        "preview-${"${wrap.id}:${wrap.templateId}:${wrap.assetVersion}:${wrap.previewUrl}".digest()}.img"
    )

    private fun textureFile(wrap: VehicleWrap, templateId: String) = File(
        root,
        "texture-preview-${"${wrap.id}:$templateId:${wrap.assetVersion}".digest()}.webp"
    )

    /**
     * The thumbnail path falls back to the texture path when no thumbnail is cached yet.
     */
    private fun prepared(wrap: VehicleWrap, templateId: String, file: File) =
        PreparedVehicleWrap(
            wrap.id,
            templateId,
            cachedThumbnailPath(wrap) ?: file.absolutePath,
            file.absolutePath,
            null,
            wrap.assetVersion
        )

    /**
     * A preview must be WebP and a full asset must be PNG. Both must be 1 byte to 2 MiB, square,
     * with sides of 512 to 1024, and match the metadata digest and size.
     */
    private fun validateTexture(
        bytes: ByteArray,
        metadata: JSONObject,
        preview: Boolean
    ): Boolean {
        val validType = if (preview) bytes.startsWithWebpHeader() else bytes.startsWithPngHeader()
        val bounds = bytes.imageBounds()
        return bytes.size in 1..2_097_152 &&
            validType &&
            validImage(bytes, 1024) &&
            bytes.digest() == metadata.optString("sha256") &&
            bounds?.first == bounds?.second &&
            bounds?.first?.let { it >= 512 } == true &&
            bounds?.first == metadata.optInt("width") &&
            bounds?.second == metadata.optInt("height")
    }

    private fun validImage(bytes: ByteArray, maxSide: Int): Boolean {
        val bounds = bytes.imageBounds() ?: return false
        return bounds.first in 1..maxSide && bounds.second in 1..maxSide
    }

    /**
     * inJustDecodeBounds reads only the header dimensions without allocating pixels. A zero or
     * negative size, which is what undecodable data gives, returns null.
     */
    private fun ByteArray.imageBounds(): Pair<Int, Int>? =
        BitmapFactory.Options().apply { inJustDecodeBounds = true }
            .also { BitmapFactory.decodeByteArray(this, 0, size, it) }
            .takeIf { it.outWidth > 0 && it.outHeight > 0 }
            ?.let { it.outWidth to it.outHeight }

    /**
     * Checks https both before connecting and on connection.url after the response, which reflects
     * any redirect HttpURLConnection followed.
     */
    private fun download(rawUrl: String, limit: Int): ByteArray {
        val url = URL(rawUrl)
        require(url.protocol == "https") { "车衣资源地址无效" }
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 15_000
        }
        try {
            require(connection.responseCode in 200..299) { "车衣资源下载失败" }
            require(connection.url.protocol == "https") { "车衣资源地址无效" }
            return connection.inputStream.use { stream ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16_384)
                while (true) {
                    val count = stream.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    // Checking after each 16 KiB chunk stops reading as soon as the limit is
                    // passed, instead of buffering the whole body first.
                    require(output.size() <= limit) { "车衣文件过大" }
                }
                output.toByteArray()
            }.takeIf { it.isNotEmpty() && it.size <= limit }
                ?: throw IllegalArgumentException("车衣文件过大")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The temp file is created in root, next to the destination. A reader sees either the old file
     * or the complete new one, never a partial write.
     */
    private fun writeAtomically(destination: File, bytes: ByteArray) {
        val temporary = File.createTempFile("wrap-", ".tmp", root)
        try {
            temporary.writeBytes(bytes)
            require(temporary.renameTo(destination)) { "车衣缓存写入失败" }
        } finally {
            // After a successful rename the temp file is gone and delete does nothing. After a
            // failure it removes the leftover.
            temporary.delete()
        }
    }

    private fun String.digest() = toByteArray().digest()
    /**
     * Formats each byte as two lowercase hex digits, giving a 64-character string.
     */
    private fun ByteArray.digest() =
        MessageDigest.getInstance("SHA-256").digest(this).joinToString("") {
            "%02x".format(it)
        }

    /**
     * Checks "RIFF" at bytes 0–3 and "WEBP" at bytes 8–11. Bytes 4–7 are not examined.
     */
    private fun ByteArray.startsWithWebpHeader() =
        size >= 12 &&
            copyOfRange(0, 4).contentEquals("RIFF".toByteArray(Charsets.US_ASCII)) &&
            copyOfRange(8, 12).contentEquals("WEBP".toByteArray(Charsets.US_ASCII))

    /**
     * Compares the first eight bytes with the fixed header array, one by one. Arrays shorter than
     * the header return false.
     */
    private fun ByteArray.startsWithPngHeader(): Boolean {
        val header = byteArrayOf(
            0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
            13, 10, 26, 10
        )
        return size >= header.size && header.indices.all { this[it] == header[it] }
    }

    /**
     * getJSONObject throws on any element that is not an object, so one bad row fails the whole
     * decode.
     */
    private fun JSONArray.objects() = (0 until length()).map(::getJSONObject)
}

/**
 * A blank server error falls back to a fixed message.
 */
private fun vehicleWrapAssetErrorMessage(error: String): String = error.ifBlank { "车衣资源加载失败" }
