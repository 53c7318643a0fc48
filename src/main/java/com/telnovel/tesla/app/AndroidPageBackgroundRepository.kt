/*
 * Keeps a disk cache of a remotely served page-background catalog and its images, and reports the
 * cache's condition through a state flow. refresh loads any stored catalog once, fetches the
 * catalog conditionally with a saved ETag, stores and prunes on success, then downloads every
 * image and thumbnail; prepare installs only one selected image. refresh, prepare and
 * clearRemoteCache run one at a time under a single mutex, which guards the catalog field, the
 * initialized flag and the files, while imagePath reads the catalog without taking it. Asset files
 * are named by kind and SHA-256 digest and are checked before reuse, and each asset write bumps
 * assetGeneration and notifies the change bus.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.graphics.BitmapFactory

import com.telnovel.tesla.network.JsonDecodeResult
import com.telnovel.tesla.network.PageBackgroundAssetContract
import com.telnovel.tesla.network.PageBackgroundCatalogContract
import com.telnovel.tesla.network.PageBackgroundCatalogJsonCodec
import com.telnovel.tesla.network.PageBackgroundContract
import com.telnovel.tesla.network.PageBackgroundRemoteClient

import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AndroidPageBackgroundRepository(
    context: Context,
    private val appVersion: String,
    private val buildNumber: String,
    private val remoteClientFactory: () -> PageBackgroundRemoteClient,
) : PageBackgroundRepository {
    private val applicationContext = context.applicationContext
    /**
     * Sits under the no-backup directory, so Android auto backup leaves these downloads out; the
     * catalog file and one subdirectory per background id all live here.
     */
    private val rootDirectory = File(applicationContext.noBackupFilesDir, "page-background/remote")
    private val catalogFile = File(rootDirectory, "catalog.json")
    private val preferences = applicationContext.getSharedPreferences(
        "maodou_page_background_cache",
        Context.MODE_PRIVATE,
    )
    private val operationMutex = Mutex()
    private val mutableState = MutableStateFlow(PageBackgroundRepositorySnapshot())
    /**
     * Both fields are changed only while operationMutex is held, but imagePath reads catalog
     * without it.
     */
    private var initialized = false
    private var catalog: PageBackgroundCatalogContract? = null

    override val state: StateFlow<PageBackgroundRepositorySnapshot> = mutableState.asStateFlow()

    override suspend fun refresh(selectedId: String): Unit = withContext(Dispatchers.IO) {
        operationMutex.withLock {
            initializeIfNeeded()
            mutableState.value = mutableState.value.copy(
                phase = PageBackgroundRepositoryPhase.LOADING,
                catalog = catalog,
                message = null,
            )
            runCatching {
                val client = remoteClientFactory()
                // A conditional request is sent only when a cached catalog with a non-blank
                // revision exists, so a catalog without a revision is always downloaded in full.
                val useEtag = catalog?.takeIf { !it.revision.isNullOrBlank() } != null
                val cachedEtag = if (useEtag) {
                    preferences.getString(PREFERENCE_ETAG, null)
                } else {
                    null
                }
                var fetched = client.fetchCatalog(appVersion, buildNumber, cachedEtag)
                // A 304 is useless when there is no catalog to keep, so the stored ETag is dropped
                // and the catalog is fetched again unconditionally.
                if (fetched.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED && catalog == null) {
                    preferences.edit().remove(PREFERENCE_ETAG).apply()
                    fetched = client.fetchCatalog(appVersion, buildNumber, null)
                }
                if (fetched.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    // If the unconditional retry still answers 304, checkNotNull throws here and
                    // the failure handler below sets the ERROR phase.
                    val nonNullCatalog = checkNotNull(catalog)
                    mutableState.value = mutableState.value.copy(
                        phase = PageBackgroundRepositoryPhase.READY,
                        catalog = nonNullCatalog,
                        authoritativeRevision = nonNullCatalog.revision,
                    )
                } else if (fetched.statusCode in 200..299) {
                    // The body is decoded as UTF-8 first, so an invalid catalog is never written
                    // to disk.
                    when (val decoded = PageBackgroundCatalogJsonCodec.decode(fetched.body.toString(Charsets.UTF_8))) {
                        is JsonDecodeResult.Success -> {
                            val nextCatalog = decoded.value
                            // The file is written before the in-memory catalog changes, so a
                            // failed write leaves the previous catalog in place and ends in ERROR.
                            atomicWrite(catalogFile, fetched.body)
                            catalog = nextCatalog
                            // A missing or blank ETag header leaves whatever ETag was stored
                            // before.
                            fetched.firstHeader("ETag")?.takeIf(String::isNotBlank)?.let {
                                preferences.edit().putString(PREFERENCE_ETAG, it).apply()
                            }
                            pruneRemovedBackgrounds(nextCatalog)
                            mutableState.value = mutableState.value.copy(
                                phase = PageBackgroundRepositoryPhase.READY,
                                catalog = nextCatalog,
                                authoritativeRevision = nextCatalog.revision,
                            )
                        }
                        is JsonDecodeResult.Failure -> {
                            error("invalid catalog: ${decoded.reasonCode} at ${decoded.path}")
                        }
                    }
                } else {
                    error("catalog HTTP ${fetched.statusCode}")
                }
                // Runs after both a 304 and a freshly stored catalog, so missing assets are
                // retried on every successful refresh.
                synchronizeAssets(client, selectedId)
            }.onFailure { error ->
                if (error is CancellationException || error !is Exception) throw error
                mutableState.value = mutableState.value.copy(
                    phase = PageBackgroundRepositoryPhase.ERROR,
                    catalog = catalog,
                    message = "背景同步失败，内置背景仍可使用",
                )
            }
        }
    }

    override suspend fun prepare(selectedId: String) = withContext(Dispatchers.IO) {
        operationMutex.withLock {
            initializeIfNeeded()
            // Ids that are not in the catalog return quietly, and only the full image is
            // installed, not the thumbnail.
            val descriptor = catalog?.backgrounds?.firstOrNull { it.id == selectedId } ?: return@withLock
            // installAsset also returns true when a valid file already exists, so the generation
            // is bumped even when nothing was downloaded; a fresh download bumps it twice, once
            // inside installAsset.
            if (installAsset(remoteClientFactory(), descriptor, descriptor.image, "image")) {
                publishAssetChange()
            }
        }
    }

    /**
     * Runs without the mutex; the current digest's file is returned unchecked if it exists,
     * otherwise an older verified file of the same kind is used.
     */
    override fun imagePath(selectionId: String, thumbnail: Boolean): String? {
        val descriptor = catalog?.backgrounds?.firstOrNull { it.id == selectionId } ?: return null
        val asset = if (thumbnail) descriptor.thumbnail else descriptor.image
        val kind = if (thumbnail) "thumbnail" else "image"
        val file = destinationFile(descriptor, asset, kind)
        return if (file.isFile) {
            file.absolutePath
        } else {
            previousInstalledFile(descriptor, kind, excluding = file)?.absolutePath
        }
    }

    /**
     * runBlocking blocks the caller until any in-flight refresh or prepare releases the mutex.
     */
    override fun clearRemoteCache() = runBlocking {
        operationMutex.withLock {
        catalog = null
        // Marked initialized so the next operation does not reload a catalog; catalog.json is
        // deleted along with everything else under rootDirectory.
        initialized = true
        rootDirectory.listFiles()?.forEach { file ->
            file.deleteRecursively()
        }
        rootDirectory.mkdirs()
        preferences.edit().remove(PREFERENCE_ETAG).apply()
        mutableState.value = PageBackgroundRepositorySnapshot()
        PageBackgroundChangeBus.publish()
        }
    }

    private fun initializeIfNeeded() {
        if (initialized) return
        rootDirectory.mkdirs()
        // Removes any .tmp files left in the tree before the catalog is read.
        rootDirectory.walkTopDown()
            .filter { file -> file.isFile && file.extension.equals("tmp", ignoreCase = true) }
            .forEach(File::delete)
        // An unreadable or undecodable catalog file is treated the same as none, leaving catalog
        // null.
        catalog = if (catalogFile.isFile) {
            (PageBackgroundCatalogJsonCodec.decode(catalogFile.readText()) as? JsonDecodeResult.Success<PageBackgroundCatalogContract>)?.value
        } else {
            null
        }
        mutableState.value = PageBackgroundRepositorySnapshot(
            phase = PageBackgroundRepositoryPhase.IDLE,
            catalog = catalog,
        )
        initialized = true
    }

    /**
     * Installs the selected image first, then every image (the selected one is then found valid
     * and skipped), then every thumbnail.
     */
    private suspend fun synchronizeAssets(client: PageBackgroundRemoteClient, selectedId: String) {
        val descriptors = catalog?.backgrounds.orEmpty()
        var anyAssetFailed = false
        descriptors.firstOrNull { it.id == selectedId }?.let { descriptor ->
            anyAssetFailed = !installAsset(client, descriptor, descriptor.image, "image") || anyAssetFailed
        }
        descriptors.forEach { descriptor ->
            anyAssetFailed = !installAsset(client, descriptor, descriptor.image, "image") || anyAssetFailed
        }
        descriptors.forEach { descriptor ->
            anyAssetFailed = !installAsset(client, descriptor, descriptor.thumbnail, "thumbnail") || anyAssetFailed
        }
        // The phase is READY even when some assets failed; only the message signals the retry.
        mutableState.value = mutableState.value.copy(
            phase = PageBackgroundRepositoryPhase.READY,
            message = if (anyAssetFailed) "部分背景图片尚未下载，将在下次同步时重试" else null,
        )
        publishAssetChange()
    }

    private suspend fun installAsset(
        client: PageBackgroundRemoteClient,
        descriptor: PageBackgroundContract,
        asset: PageBackgroundAssetContract,
        kind: String,
    ): Boolean {
        val destination = destinationFile(descriptor, asset, kind)
        // A file that already passes validation counts as success without any network call.
        if (validateFile(asset, destination)) return true
        val response = runCatching { client.fetchAsset(asset.url) }.getOrElse { error ->
            if (error is CancellationException || error !is Exception) throw error
            return false
        }
        // Short-circuits in order: a non-2xx status or bytes that fail validation return false
        // before anything is written, and a failed write or prune also yields false.
        return response.statusCode in 200..299 &&
            validateBytes(asset, response.body) &&
            runCatching {
                atomicWrite(destination, response.body)
                pruneObsoleteAssetFiles(descriptor, kind, keeping = destination)
                publishAssetChange()
            }.isSuccess
    }

    private fun validateFile(asset: PageBackgroundAssetContract, file: File): Boolean = file.isFile &&
        runCatching { validateBytes(asset, file.readBytes()) }.getOrDefault(false)

    private fun validateBytes(asset: PageBackgroundAssetContract, bytes: ByteArray): Boolean =
        PageBackgroundAssetVerifier.validate(asset, bytes) { image ->
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(image, 0, image.size, options)
            (options.outWidth > 0 && options.outHeight > 0).takeIf { it }?.let {
                options.outWidth to options.outHeight
            }
        }

    private fun destinationFile(
        descriptor: PageBackgroundContract,
        asset: PageBackgroundAssetContract,
        kind: String,
    ): File {
        // Any MIME type other than image/png gets a jpg extension.
        val extension = if (asset.mimeType == "image/png") "png" else "jpg"
        // For example, id "paper" with a thumbnail digest D gives
        // rootDirectory/paper/thumbnail-D.jpg, so a new digest lands in a new file instead of
        // overwriting the old one.
        return File(File(rootDirectory, descriptor.id), "$kind-${asset.sha256}.$extension")
    }

    // Falls back to the newest other file of this kind whose name matches its SHA-256 digest
    // and whose content still decodes as an image.
    private fun previousInstalledFile(
        descriptor: PageBackgroundContract,
        kind: String,
        excluding: File,
    ): File? = File(rootDirectory, descriptor.id).listFiles().orEmpty()
        .asSequence()
        .filter { file -> file.isFile && file != excluding && file.name.startsWith("$kind-") }
        .sortedByDescending(File::lastModified)
        .firstOrNull { file ->
            val expectedDigest = file.nameWithoutExtension.removePrefix("$kind-")
            // Only names carrying exactly 64 lowercase hex digits can be checked against a
            // recomputed digest.
            if (!expectedDigest.matches(Regex("^[0-9a-f]{64}$"))) return@firstOrNull false
            runCatching {
                val digest = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(file.readBytes())
                    .toHex()
                if (digest != expectedDigest) return@runCatching false
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.absolutePath, options)
                // The bounds-only decode confirms the file still holds an image without allocating
                // its pixels.
                options.outWidth > 0 && options.outHeight > 0
            }.getOrDefault(false)
        }

    /**
     * Deletes only the other files of the same kind, so installing a thumbnail never removes the
     * image.
     */
    private fun pruneObsoleteAssetFiles(descriptor: PageBackgroundContract, kind: String, keeping: File) {
        File(rootDirectory, descriptor.id).listFiles()?.forEach { file ->
            if (file != keeping && file.name.startsWith("$kind-")) file.delete()
        }
    }

    /**
     * Only directories whose names are no longer catalog ids are deleted; catalog.json is a plain
     * file and survives.
     */
    private fun pruneRemovedBackgrounds(next: PageBackgroundCatalogContract) {
        val acceptedIds = next.backgrounds.map { descriptor -> descriptor.id }.toSet()
        rootDirectory.listFiles()?.forEach { directory ->
            if (directory.isDirectory && directory.name !in acceptedIds) directory.deleteRecursively()
        }
    }

    /**
     * The counter lets collectors notice new files even when the catalog itself is unchanged.
     */
    private fun publishAssetChange() {
        mutableState.value = mutableState.value.copy(
            assetGeneration = mutableState.value.assetGeneration + 1,
        )
        PageBackgroundChangeBus.publish()
    }

    private companion object {
        const val PREFERENCE_ETAG = "catalog_etag"
    }
}
