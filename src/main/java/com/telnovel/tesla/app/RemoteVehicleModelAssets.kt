/*
 * Loads 3D vehicle model assets, preferring a locally installed and validated package and
 * refreshing it from a signed remote catalog. load asks a per-environment Store for the installed
 * model bytes and profile. If they exist, it returns them at once and starts a background refresh.
 * Otherwise it resolves on the spot: fetch the catalog, check the release entry against the
 * package manifest, download and decrypt, install, then point active.json at the release.
 * Per-model mutexes serialize resolution, a catalog mutex serializes fetches, and storageLock
 * guards file reads and directory swaps.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.os.SystemClock
import android.util.AtomicFile
import android.util.Log
import com.telnovel.tesla.network.AndroidInstallationCredentialStore
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.CoreEndpoints
import com.telnovel.tesla.network.SignedCoreApiClient
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.vehiclelab.LabAsset
import com.telnovel.tesla.vehiclelab.LabModel
import com.telnovel.tesla.vehiclelab.VehicleLabAssets
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal object RemoteVehicleModelAssets {
    /**
     * Emitted by refreshInBackground only when a refresh changed the installed release of this
     * model in this environment.
     */
    data class Update(
        val environment: String,
        val identifier: String,
    )

    /**
     * One Store per environment name, created on first use and guarded by synchronizing on the map
     * itself.
     */
    private val stores = mutableMapOf<String, Store>()
    /**
     * SupervisorJob keeps one failed refresh from cancelling the others; Dispatchers.IO suits the
     * blocking file and network work.
     */
    private val refreshScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * With no replay, emissions are seen only by current collectors; the extra buffer lets emit
     * return without suspending while up to eight updates wait for slow collectors.
     */
    private val mutableUpdates = MutableSharedFlow<Update>(extraBufferCapacity = 8)
    val updates: SharedFlow<Update> = mutableUpdates.asSharedFlow()

    /**
     * The environment is read on each call, so changing the server selection yields a different
     * Store; applicationContext keeps the Store from holding a short-lived context.
     */
    private fun store(context: Context): Store {
        val environment = ApiServerSelection.environmentName(context)
        return synchronized(stores) {
            stores.getOrPut(environment) { Store(context.applicationContext, environment) }
        }
    }

    suspend fun load(context: Context, model: LabModel, includeCharging: Boolean = false): LabAsset {
        val store = store(context)
        // An installed package is returned immediately, so a newer release reaches callers only on
        // a later load, after an Update is emitted.
        store.installed(model)?.let { package_ ->
            store.refreshInBackground(model)
            return VehicleLabAssets.decode(context, package_.first, package_.second, includeCharging)
        }
        // This identifier falls back to VehicleLabAssets.load instead of waiting on the network
        // when nothing is installed.
        if (model.identifier == "modely-2025-premium-crossflow-19") {
            store.refreshInBackground(model)
            return VehicleLabAssets.load(context, model, includeCharging)
        }
        // resolve returns null when the catalog does not list the model and nothing is installed,
        // which surfaces as an IOException.
        val resolved = store.resolve(model)
            ?: throw IOException("车辆模型尚未下载，请联网后重试")
        return VehicleLabAssets.decode(context, resolved.first, resolved.second, includeCharging)
    }

    /**
     * Only resets the timestamp, so the next refreshCatalog fetches again even inside the
     * 60-second window.
     */
    fun retry(context: Context) {
        store(context).invalidateCatalog()
    }

    private class Store(
        private val context: Context,
        private val environment: String,
    ) {
        /**
         * The environment is part of the directory name, so test and production packages never
         * share files.
         */
        private val root = File(context.filesDir, "vehicle-models-v3-$environment-android")
        private val credential by lazy { AndroidInstallationCredentialStore(environment).getOrCreate() }
        private val api by lazy {
            SignedCoreApiClient(
                ApiEnvironment(
                    if (environment == "test") "https://dev.vehicle-models.example" else "https://vehicle-models.example",
                    if (environment == "test") "https://dev.vehicle-models.example" else "https://vehicle-models.example/fleet",
                ),
                AndroidInstallationRequestSigner(credential),
                UrlConnectionHttpTransport(),
                mapOf(
                    "X-Device-ID" to credential.keyId,
                    "X-Platform" to "android",
                    "X-App-Version" to "1.5.0",
                    "X-Build-Number" to "10505",
                ),
            )
        }
        /**
         * Last verified catalog; read and written only under catalogLock.
         */
        private var catalog: JSONObject? = null
        /**
         * Volatile because invalidateCatalog writes it without taking catalogLock.
         */
        @Volatile
        private var refreshedAt = 0L
        private val modelLocks = mutableMapOf<String, Mutex>()
        private val catalogLock = Mutex()
        private val storageLock = Any()
        /**
         * Identifiers with a background refresh in flight, used to skip duplicate launches.
         */
        private val refreshing = mutableSetOf<String>()

        fun invalidateCatalog() { refreshedAt = 0L }

        fun refreshInBackground(model: LabModel) {
            // add returns false when a refresh for this model is already running, so the call
            // returns without launching another.
            synchronized(refreshing) { if (!refreshing.add(model.identifier)) return }
            refreshScope.launch {
                try {
                    // Compares release keys, e.g. active.json moving from "2-abc" to "3-def" emits
                    // an Update. An unchanged or failed resolve emits nothing.
                    val before = installedRelease(model.identifier)
                    resolve(model)
                    val after = installedRelease(model.identifier)
                    if (after != null && after != before) mutableUpdates.emit(Update(environment, model.identifier))
                } finally {
                    // Runs even on failure or cancellation, so later refreshes for this model can
                    // start.
                    synchronized(refreshing) { refreshing.remove(model.identifier) }
                }
            }
        }

        /**
         * Returns the "version-assetHash" key of the active release, or null when active.json is
         * missing or unparseable.
         */
        private fun installedRelease(identifier: String): String? = synchronized(storageLock) {
            runCatching {
            val profile = JSONObject(AtomicFile(File(root, "$identifier/active.json")).readFully().decodeToString())
            val package_ = AndroidVehicleModelPackage(profile, identifier)
                "${package_.version}-${package_.assetHash}"
            }.getOrNull()
        }

        /**
         * A mutex per identifier, created on first use and kept for the Store's lifetime.
         */
        private fun lockFor(identifier: String): Mutex =
            synchronized(modelLocks) { modelLocks.getOrPut(identifier) { Mutex() } }

        /**
         * Any failure other than cancellation is logged by exception class and falls back to the
         * installed copy. Cancellation is rethrown so it still propagates.
         */
        suspend fun resolve(model: LabModel): Pair<ByteArray, JSONObject>? {
            val lock = lockFor(model.identifier)
            lock.withLock {
                return try {
                    resolveEntry(model)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Log.w(
                        "Vehicle3DRemote",
                        "model=${model.identifier} environment=$environment fallback=${error::class.java.simpleName}"
                    )
                    installed(model)
                }
            }
        }

        private suspend fun resolveEntry(model: LabModel): Pair<ByteArray, JSONObject>? {
            val catalog = refreshCatalog()
            val release = catalog?.let { json ->
                val array = json.getJSONArray("models")
                (0 until array.length()).map { array.getJSONObject(it) }.find {
                    it.getString("identifier") == model.identifier
                }
            }?.getJSONObject("release")
                ?: return installed(model)
            // A failed require throws IllegalArgumentException, which resolve turns into the
            // installed-copy fallback.
            require(release.getInt("rendererContractVersion") == 3)
            require(release.getInt("storageLayoutVersion") == 3)
            val package_ = AndroidVehicleModelPackage(release.getJSONObject("manifest"), model.identifier)
            // The catalog entry must agree with the manifest field by field, so it cannot describe
            // a different package than the one decrypted.
            require(release.getString("assetVersion") == package_.version)
            require(release.getString("assetSHA256") == package_.assetHash)
            require(release.getString("ciphertextSHA256") == package_.ciphertextHash)
            require(release.getInt("encryptedBytes").toLong() == package_.encryptedBytes)
            require(package_.profile.getString("templateIdentifier") == VehicleLabAssets.templateIdentifier(context, model))
            // Each release gets its own directory named version-assetHash, so an older release
            // stays on disk while a new one is installed.
            val directory = File(root, "${package_.identifier}/${package_.version}-${package_.assetHash}")
            // A cached model.glb is reused only if it passes validateAsset; an unreadable or
            // invalid file leads to a fresh download.
            val cached = File(directory, "model.glb").takeIf { it.isFile }
                ?.runCatching { readBytes().also(package_::validateAsset) }?.getOrNull()
            val wasDownloaded = cached == null
            val bytes = cached ?: download(release.getString("ciphertextURL"), package_)
            // Checked before any disk write, so a cancelled resolve neither installs nor switches
            // active.json.
            currentCoroutineContext().ensureActive()
            if (wasDownloaded) install(directory, bytes, package_)
            // Rewritten even on a cache hit, so the active release always follows the catalog;
            // installed() later parses this manifest.
            writeAtomic(File(root, "${model.identifier}/active.json"), package_.manifest.toString().encodeToByteArray())
            return bytes to package_.profile
        }

        private suspend fun refreshCatalog(): JSONObject? {
            catalogLock.withLock {
                val now = SystemClock.elapsedRealtime()
                // Results are cached for 60 seconds. With refreshedAt 100_000, a call at 150_000
                // returns the cached catalog and a call at 170_000 fetches again. Zero means never
                // fetched or invalidated.
                if (refreshedAt != 0L && now - refreshedAt < 60_000) return catalog
                try {
                    val response = api.execute(
                    CoreEndpoints.vehicleModels,
                    mapOf(
                        "platform" to "android",
                        "renderer_contract_version" to "3",
                        "build_number" to "10505",
                        "device_auth_key_id" to credential.keyId,
                        "device_auth_public_key" to credential.publicKeyBase64Url,
                    ),
                )
                    val json = JSONObject(response.bodyUtf8)
                    require(response.statusCode in 200..299 &&
                        json.optBoolean("ok") &&
                        json.getInt("schemaVersion") == 1 &&
                        json.getInt("rendererContractVersion") == 3)
                    val models = json.getJSONArray("models")
                    val identifiers = mutableSetOf<String>()
                    for (i in 0 until models.length()) {
                        // A duplicate identifier rejects the whole catalog.
                        require(identifiers.add(models.getJSONObject(i).getString("identifier")))
                    }
                    // The verified body is persisted as a fallback for later process starts.
                    writeAtomic(File(root, "catalog.json"), response.bodyUtf8.encodeToByteArray())
                    catalog = json
                    refreshedAt = now
                    return json
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Keep the last verified catalog.
                }
                // On failure, the in-memory catalog is kept, or else the persisted one is loaded.
                // Setting refreshedAt here too limits a failing server to one attempt per 60
                // seconds.
                if (catalog == null) catalog = runCatching {
                    JSONObject(AtomicFile(File(root, "catalog.json")).readFully().decodeToString())
                }.getOrNull()
                refreshedAt = now
                return catalog
            }
        }

        private suspend fun download(endpoint: String, package_: AndroidVehicleModelPackage): ByteArray {
            val url = URL(endpoint)
            val path = "/vehicle-models/v3/$environment/android/${package_.identifier}/${package_.version}/model.tfkvehicle"
            // Only https with no user info and exactly the expected package path is accepted.
            require(url.protocol == "https" && url.userInfo == null && url.path == path)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            // Without redirects, a 3xx response fails the 200 check instead of leaving the
            // validated URL.
            connection.instanceFollowRedirects = false
            return try {
                require(connection.responseCode == 200) { "模型下载失败" }
                // The length may be unknown (-1) but otherwise must equal the expected encrypted
                // size.
                require(connection.contentLengthLong == -1L || connection.contentLengthLong == package_.encryptedBytes)
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(65_536)
                connection.inputStream.use { input ->
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Reading stops once the total would pass encryptedBytes. For example,
                        // with 100_000 expected and 98_304 already read, a further 4_096-byte read
                        // fails.
                        require(output.size().toLong() + read <= package_.encryptedBytes) { "模型下载大小超限" }
                        output.write(buffer, 0, read)
                    }
                }
                val encrypted = output.toByteArray()
                try {
                    package_.decrypt(encrypted)
                } finally {
                    // The ciphertext buffer is zeroed whether decrypt succeeds or throws.
                    encrypted.fill(0)
                }
            } finally {
                connection.disconnect()
            }
        }

        /**
         * Reads active.json, rebuilds the package, checks the template, then loads and validates
         * model.glb. Any failure yields null. Holding storageLock prevents reading in the middle
         * of a directory swap.
         */
        fun installed(model: LabModel): Pair<ByteArray, JSONObject>? = synchronized(storageLock) { runCatching {
            val profile = JSONObject(AtomicFile(File(root, "${model.identifier}/active.json")).readFully().decodeToString())
            val package_ = AndroidVehicleModelPackage(profile, model.identifier)
            require(package_.profile.getString("templateIdentifier") == VehicleLabAssets.templateIdentifier(context, model))
            File(root, "${package_.identifier}/${package_.version}-${package_.assetHash}/model.glb")
                .readBytes()
                .also(package_::validateAsset) to package_.profile
        }.getOrNull() }

        /**
         * Writes into a uniquely named sibling, then, under storageLock, replaces the target by
         * rename. The finally block removes the temporary directory, which no longer exists after
         * a successful rename.
         */
        private fun install(directory: File, bytes: ByteArray, package_: AndroidVehicleModelPackage) {
            directory.parentFile!!.mkdirs()
            val temporary = File(directory.parentFile, ".install-${UUID.randomUUID()}")
            try {
                require(temporary.mkdir())
                File(temporary, "model.glb").writeBytes(bytes)
                File(temporary, "manifest.json").writeText(package_.manifest.toString())
                synchronized(storageLock) {
                    if (directory.exists()) directory.deleteRecursively()
                    require(temporary.renameTo(directory))
                }
            } finally {
                temporary.deleteRecursively()
            }
        }

        /**
         * AtomicFile leaves the previous contents in place unless finishWrite completes; failWrite
         * discards the partial write before the error is rethrown.
         */
        private fun writeAtomic(destination: File, bytes: ByteArray) {
            synchronized(storageLock) {
                destination.parentFile!!.mkdirs()
                val file = AtomicFile(destination)
                val stream = file.startWrite()
                try {
                    stream.write(bytes)
                    file.finishWrite(stream)
                } catch (error: Exception) {
                    file.failWrite(stream)
                    throw error
                }
            }
        }
    }
}
