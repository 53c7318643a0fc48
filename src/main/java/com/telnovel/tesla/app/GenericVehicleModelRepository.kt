/*
 * Loads generic vehicle models as decoded lab assets, downloading, decrypting and caching their
 * packages on demand. load runs one load at a time per model identifier. It validates the manifest
 * through genericVehiclePackage and reads the disk cache through cachedAssetBytes. On a cache miss
 * it downloads, decrypts and installs the package through a staging directory. Progress and errors
 * for each identifier are published through the shared statuses flow, which update rewrites under
 * a lock.
 */
package com.telnovel.tesla.app

import android.content.Context
import com.telnovel.tesla.vehiclelab.LabAsset
import com.telnovel.tesla.vehiclelab.VehicleLabAssets
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class GenericVehicleModelRepository(
    context: Context,
    environmentOverride: String? = null,
    storageDirectory: File? = null,
    private val previewWithoutPlateGeometry: Boolean = false,
) {
    private val app = context.applicationContext
    private val environment = environmentOverride ?: ApiServerSelection.environmentName(app)
    /**
     * The root must sit strictly inside the cache, files or no-backup directory. Appending the
     * separator stops a sibling such as files2 from matching files.
     */
    private val root = (storageDirectory?.canonicalFile ?: File(app.noBackupFilesDir, "generic-vehicle-models/$environment/android-v3")).also {
        require(environment in setOf("test", "production"))
        require(listOf(app.cacheDir, app.filesDir, app.noBackupFilesDir).any { parent ->
            it.canonicalPath.startsWith(parent.canonicalPath + File.separator)
        }) { "车型缓存必须位于应用私有目录" }
    }
    /**
     * Holds one Mutex per identifier, created lazily and never removed. The map is guarded by
     * synchronized because getOrPut is not atomic.
     */
    private val locks = mutableMapOf<String, Mutex>()
    private val mutableStatuses = MutableStateFlow<Map<String, GenericVehicleModelStatus>>(emptyMap())
    val statuses = mutableStatuses.asStateFlow()

    internal suspend fun load(model: OtherVehicleModel, onProgress: ((Double, Boolean) -> Unit)? = null): LabAsset = withContext(Dispatchers.IO) {
        // Concurrent loads of the same identifier share this mutex and run one after another, so a
        // second caller normally finds the cache the first one wrote.
        val lock = synchronized(locks) { locks.getOrPut(model.identifier) { Mutex() } }
        lock.withLock {
            try {
                require(AndroidLegalConsentStore(app).hasAcceptedCurrentPolicy()) { "请先同意用户协议与隐私政策" }
                val manifest = model.manifest
                val avmp = genericVehiclePackage(manifest, model.identifier)
                // The cache directory name includes the version and asset hash, so a changed
                // package is installed into a new directory.
                val destinationRoot = File(root, "${avmp.identifier}/${avmp.version}-${avmp.assetHash}")
                // A null result means the cache entry is missing or failed validation. Only then
                // does the status switch to loading.
                val bytes = cachedAssetBytes(File(destinationRoot, "model.glb"), avmp, destinationRoot, model) ?: run {
                    update(model.identifier, GenericVehicleModelStatus(loading = true, progress = 0f))
                    onProgress?.invoke(0.0, false)
                    val url = manifest.getString("downloadURL")
                    // The URL is checked before any network access.
                    require(genericVehiclePackageUrlAllowed(url, model.identifier, environment, avmp.version)) { "车型下载地址无效" }
                    val encrypted = download(url, avmp.encryptedBytes.toInt()) { progress ->
                        update(model.identifier, GenericVehicleModelStatus(loading = true, progress = progress))
                        onProgress?.invoke(progress.toDouble(), false)
                    }
                    // This is the only call that passes true, made after the download and before
                    // decryption and install.
                    onProgress?.invoke(1.0, true)
                    avmp.decrypt(encrypted).also { stagedAsset ->
                        destinationRoot.parentFile?.mkdirs()
                        // Files are written to a randomly named sibling and renamed into place, so
                        // an interrupted write never leaves a partial model.glb in the
                        // destination. After a successful rename the stage path no longer exists,
                        // so the finally deletes only leftovers from a failure.
                        val stage = File(destinationRoot.parentFile, ".stage-${UUID.randomUUID()}")
                        try {
                            check(stage.mkdirs()) { "车型缓存创建失败" }
                            File(stage, "model.glb").writeBytes(stagedAsset)
                            File(stage, "manifest.json").writeText(manifest.toString())
                            // A stale or invalid destination is renamed aside first so the stage
                            // rename has a free target.
                            if (destinationRoot.exists()) {
                                val retired = File(destinationRoot.parentFile, ".invalid-${UUID.randomUUID()}")
                                check(destinationRoot.renameTo(retired)) { "车型缓存更新失败" }
                                retired.deleteRecursively()
                            }
                            check(stage.renameTo(destinationRoot)) { "车型安装失败" }
                        } finally {
                            stage.deleteRecursively()
                        }
                    }
                }
                val asset = VehicleLabAssets.decode(
                    app,
                    bytes,
                    if (previewWithoutPlateGeometry) JSONObject(avmp.profile.toString()).apply {
                        remove("licensePlatePresentation")
                    } else {
                        avmp.profile
                    },
                    false,
                )
                // An empty status clears both loading and error once decoding succeeds.
                update(model.identifier, GenericVehicleModelStatus())
                onProgress?.invoke(1.0, false)
                asset
            } catch (error: CancellationException) {
                update(model.identifier, GenericVehicleModelStatus())
                throw error
            } catch (error: Exception) {
                // Messages that mention http or run to 120 characters or more are replaced by a
                // generic retry message. The original error is still rethrown.
                val message = error.message?.takeUnless { it.contains("http", ignoreCase = true) || it.length >= 120 }
                    ?: "车型加载失败，请联网后重试"
                update(model.identifier, GenericVehicleModelStatus(error = message))
                throw error
            }
        }
    }

    private fun cachedAssetBytes(
        file: File,
        avmp: AndroidVehicleModelPackage,
        directory: File,
        model: OtherVehicleModel,
    ): ByteArray? = runCatching {
        // This returns from cachedAssetBytes itself, skipping the manifest read when the size
        // already disagrees.
        if (!file.isFile || file.length() != avmp.assetBytes.toLong()) return null
        val cachedManifest = JSONObject(File(directory, "manifest.json").readText())
        val cached = AndroidVehicleModelPackage(cachedManifest, model.identifier)
        // A mismatch, a missing manifest or a parse failure all become null through getOrNull,
        // which forces a fresh download.
        require(cached.assetHash == avmp.assetHash && cached.ciphertextHash == avmp.ciphertextHash)
        require(cached.profile.toString() == avmp.profile.toString())
        file.readBytes().also(avmp::validateAsset)
    }.getOrNull()

    private fun download(url: String, expectedBytes: Int, progress: (Float) -> Unit): ByteArray {
        // expectedBytes must lie between 29 and 104,857,628 inclusive.
        require(expectedBytes in 29 until 104_857_629)
        // With a base URL override, only the path of the checked URL is appended to the override.
        // Redirects are not followed.
        val connection = (URL(ApiServerSelection.baseUrlOverride()?.let { it + URI(url).path } ?: url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 90_000
        }
        return try {
            require(connection.responseCode == HttpURLConnection.HTTP_OK) { "车型下载失败" }
            // An unknown length (-1) is accepted. Any declared length must match exactly.
            require(connection.contentLengthLong < 0 || connection.contentLengthLong == expectedBytes.toLong()) { "车型下载失败" }
            connection.inputStream.use { input ->
                ByteArrayOutputStream(minOf(expectedBytes, 1_048_576)).also { output ->
                    val scratch = ByteArray(65_536)
                    while (true) {
                        val count = input.read(scratch)
                        if (count < 0) break
                        // Example: with 100,000 expected, a 65,536-byte read reports progress
                        // 0.65536 and a 34,464-byte read reports 1.0. Any further byte fails this
                        // check.
                        require(output.size().toLong() + count <= expectedBytes.toLong()) { "车型下载体积超限" }
                        output.write(scratch, 0, count)
                        progress(output.size().toFloat() / expectedBytes)
                    }
                    // A stream that ends early is rejected here.
                    require(output.size() == expectedBytes) { "车型下载不完整" }
                }.toByteArray()
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun update(id: String, status: GenericVehicleModelStatus) {
        // The read-modify-write happens under the lock, so concurrent updates for different
        // identifiers do not overwrite each other.
        synchronized(mutableStatuses) { mutableStatuses.value = mutableStatuses.value + (id to status) }
    }
}

internal fun genericVehiclePackage(
    manifest: JSONObject,
    identifier: String
): AndroidVehicleModelPackage {
    val avmp = AndroidVehicleModelPackage(manifest, identifier)
    // Missing flags read as false, so both must be present and true.
    require(avmp.profile.optBoolean("genericVehicle") && avmp.profile.optBoolean("directGLB")) { "当前车型缺少 Android 兼容资源" }
    val asset = avmp.profile.getJSONObject("androidExport")
    // The source hash must be exactly 64 lowercase hex characters, and the export must not have
    // the profile transform baked in.
    require(
        "[a-f0-9]{64}".toRegex().matches(asset.getString("sourceUSDZSHA256")) &&
            !asset.optBoolean("profileTransformBaked")
    ) { "车型转换来源无效" }
    return avmp
}

internal fun genericVehiclePackageUrlAllowed(
    raw: String,
    identifier: String,
    environment: String,
    assetVersion: String? = null
): Boolean = runCatching {
    // A malformed URI throws, and getOrDefault turns that into false.
    val url = URI(raw)
    environment in setOf("test", "production") &&
        "cw-vehicle-[0-9]+-[0-9]+".toRegex().matches(identifier) &&
        run {
            val prefix = "/vehicle-models/v3/$environment/android/$identifier/"
            // If the prefix or suffix is absent, version keeps the unstripped text, so the exact
            // path comparison below fails.
            val version = url.path.removePrefix(prefix).removeSuffix("/model.tfkvehicle")
            url.scheme == "https" &&
                url.host == "assets.vehicle-models.example" &&
                url.userInfo == null &&
                url.port == -1 &&
                url.query == null &&
                url.fragment == null &&
                url.path == "$prefix$version/model.tfkvehicle" &&
                "[A-Za-z0-9][A-Za-z0-9_.-]{0,159}".toRegex().matches(version) &&
                (assetVersion == null || version == assetVersion) &&
                !url.path.contains("..") &&
                !url.rawPath.contains('%')
        }
}.getOrDefault(false)
