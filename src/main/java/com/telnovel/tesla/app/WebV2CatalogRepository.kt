/*
 * Keeps a per-server catalog of web dashboards and their installed package directories, and
 * exposes them as state flows. On construction it publishes the catalog cached under
 * noBackupFilesDir, then fetches a fresh one. It fetches again whenever a default network becomes
 * available while the same server is still selected. Publishing a catalog rebuilds per-package
 * statuses and, in the background, adopts packages already verified on disk. prepare downloads and
 * installs a package, streaming progress into statuses, and entryPoint serves only installations
 * whose manifest matches the current catalog entry. catalogMutex serializes catalog reads and
 * writes, and packageMutex serializes installs and disk adoption.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.telnovel.tesla.model.DashboardTheme
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class WebV2CatalogRepository(context: Context, val baseUrl: String = ApiServerSelection.coreBaseUrl(context)) {
    /**
     * Pairs an installed package directory with the manifest JSON it was installed for, so later
     * catalog entries can be compared against it.
     */
    private data class Installation(val directory: File, val manifestJson: String)

    private val appContext = context.applicationContext
    /**
     * Each server gets its own storage directory, named by webV2Sha256 of the baseUrl bytes, so
     * catalogs and packages from different servers are kept apart.
     */
    private val root = File(appContext.noBackupFilesDir, "web-dashboards-v2/${webV2Sha256(baseUrl.toByteArray())}")
    private val packages = WebV2PackageStore(root)
    /**
     * SupervisorJob keeps one failed background launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val catalogMutex = Mutex()
    private val packageMutex = Mutex()
    private val mutableState = MutableStateFlow<List<WebV2Dashboard>>(emptyList())
    val state = mutableState.asStateFlow()
    /**
     * Same flow as state, exposed under a second name.
     */
    val dashboards: StateFlow<List<WebV2Dashboard>> = state
    private val mutableHasCatalog = MutableStateFlow(false)
    /**
     * Turns true once any catalog, cached or fetched, has been published, which tells "no catalog
     * yet" apart from an empty catalog.
     */
    val hasCatalogSnapshot = mutableHasCatalog.asStateFlow()
    private val mutableStatuses = MutableStateFlow<Map<WebV2PackageKey, WebThemePackageStatus>>(emptyMap())
    val statuses = mutableStatuses.asStateFlow()
    private val mutableError = MutableStateFlow<String?>(null)
    val error = mutableError.asStateFlow()
    /**
     * entryPoint reads this map without holding a mutex, so it needs a concurrent map.
     */
    private val installed = ConcurrentHashMap<WebV2PackageKey, Installation>()

    init {
        // Publish the cached catalog first, then fetch a fresh one.
        scope.launch {
            // The cache read holds catalogMutex so it cannot interleave with a refresh writing
            // catalog.json. A missing or undecodable file is swallowed by runCatching, and nothing
            // is published.
            catalogMutex.withLock {
                runCatching {
                    val body = File(root, "catalog.json").readText()
                    decodeWebV2Catalog(body, baseUrl)
                }.onSuccess(::publishCatalog)
            }
            // Called after the lock is released, because refresh takes catalogMutex itself and
            // Mutex is not reentrant.
            refresh()
        }
        val connectivity = appContext.getSystemService(ConnectivityManager::class.java)
        runCatching {
            connectivity?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Refreshes only while the selected server still equals this baseUrl, so an
                    // instance for a previously selected server stops fetching.
                    if (ApiServerSelection.coreBaseUrl(appContext) == baseUrl) scope.launch { refresh() }
                }
            })
        }
    }

    /**
     * On any failure the previously published catalog stays in place and error becomes non-null.
     * Cancellation is rethrown so it propagates.
     */
    suspend fun refresh() = withContext(Dispatchers.IO) {
        catalogMutex.withLock {
            try {
                // Without accepted consent, check throws before any request is made, and the
                // generic catch records the error.
                check(AndroidLegalConsentStore(appContext).hasAcceptedCurrentPolicy()) {
                    "privacy_consent_required"
                }
                // Values are URL-encoded, so the commas joining capabilities become %2C.
                // substringBefore('-') drops any suffix after a hyphen in the version string.
                val query = mapOf(
                    "platform" to "android",
                    "contractVersion" to "2",
                    "appVersion" to "1.5.0".substringBefore('-'),
                    "capabilities" to WebV2Capabilities.joinToString(","),
                ).entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
                // The catalog body is capped at 1,048,576 bytes.
                val body = readHttp("${baseUrl.trimEnd('/')}/speed/web-dashboards/v2/catalog?$query", 1_048_576)
                coroutineContext.ensureActive()
                val raw = body.toString(Charsets.UTF_8)
                // Decoding happens before writing, so a body that fails to decode never replaces
                // catalog.json.
                val dashboards = decodeWebV2Catalog(raw, baseUrl)
                root.mkdirs()
                // The text is written to a uniquely named file and then renamed, so catalog.json
                // is never left half written. After a successful rename the temporary name no
                // longer exists, so the finally delete only cleans up after failures.
                val temporary = File(root, ".catalog-${UUID.randomUUID()}")
                try {
                    temporary.writeText(raw)
                    // renameTo reports failure by returning false, and check turns that into an
                    // exception.
                    check(temporary.renameTo(File(root, "catalog.json"))) { "web_v2_catalog_write" }
                } finally {
                    temporary.delete()
                }
                publishCatalog(dashboards)
                mutableError.value = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                mutableError.value = ""
            }
        }
    }

    private fun publishCatalog(next: List<WebV2Dashboard>) {
        mutableState.value = next
        mutableHasCatalog.value = true
        // Statuses are rebuilt only for keys in the new catalog, so statuses of dashboards that
        // were removed are dropped.
        mutableStatuses.update { current ->
            next.associate { dashboard ->
                val key = dashboard.packageKey
                val ready = installed[key]?.let { matches(it, dashboard) } == true
                // An existing status is kept only if its READY-ness agrees with ready. For
                // example, DOWNLOADING with ready false is kept, while a READY whose installation
                // no longer matches becomes NOT_INSTALLED.
                key to (current[key]?.takeIf { (it.phase == WebThemePackagePhase.READY) == ready } ?: WebThemePackageStatus(
                    if (ready) WebThemePackagePhase.READY else WebThemePackagePhase.NOT_INSTALLED,
                ))
            }
        }
        // Pick up packages already verified on disk while this catalog is still current.
        scope.launch {
            if (!AndroidLegalConsentStore(appContext).hasAcceptedCurrentPolicy()) return@launch
            for (dashboard in next) {
                packageMutex.withLock {
                    // List equality against the current state stops adoption once a newer catalog
                    // has been published.
                    if (state.value != next) return@withLock
                    val active = installed[dashboard.packageKey]
                    if (active?.let { matches(it, dashboard) } == true) return@withLock
                    // Returns early when no verified copy exists on disk, leaving the status as it
                    // is.
                    val directory = packages.verifiedDirectory(dashboard) ?: return@withLock
                    // Checked again because verifying a directory on disk can take long enough for
                    // a newer catalog to arrive.
                    if (state.value != next) return@withLock
                    markInstalled(dashboard, directory)
                }
            }
        }
    }

    /**
     * Null when the theme has no web key or the current catalog has no matching entry.
     */
    fun dashboard(theme: DashboardTheme) = theme.webV2PackageKey?.let { key ->
        state.value.firstOrNull { it.packageKey == key }
    }

    fun entryPoint(theme: DashboardTheme): File? {
        val dashboard = dashboard(theme) ?: return null
        // An installation recorded for an older manifest yields null.
        val release = installed[dashboard.packageKey]?.takeIf { matches(it, dashboard) } ?: return null
        return File(release.directory, "index.html").takeIf(File::isFile)
    }

    /**
     * String equality is a fast path. Otherwise both manifests are parsed as JSON and compared
     * with webV2JsonEqual.
     */
    private fun matches(installation: Installation, descriptor: WebV2Dashboard) =
        installation.manifestJson == descriptor.manifestJson ||
            webV2JsonEqual(JSONObject(installation.manifestJson), JSONObject(descriptor.manifestJson))

    private fun markInstalled(descriptor: WebV2Dashboard, directory: File) {
        val key = descriptor.packageKey
        // Overwrites any previous installation recorded for the key.
        installed[key] = Installation(directory, descriptor.manifestJson)
        update(key, WebThemePackageStatus(WebThemePackagePhase.READY))
    }

    suspend fun verifiedInstallation(
        requested: WebV2Dashboard,
        direction: DashboardDirection? = null,
    ) = withContext(Dispatchers.IO) {
        // The gate is checked both before and after the disk verification, because server
        // selection or consent may change while verifying.
        if (!canReadInstalled(requested)) return@withContext null
        packages.verifiedInstallation(requested, direction)?.takeIf { canReadInstalled(requested) }
    }

    private fun canReadInstalled(descriptor: WebV2Dashboard) =
        descriptor.baseUrl == baseUrl.trimEnd('/') &&
            ApiServerSelection.coreBaseUrl(appContext) == baseUrl &&
            AndroidLegalConsentStore(appContext).hasAcceptedCurrentPolicy()

    suspend fun prepare(theme: DashboardTheme) = dashboard(theme)?.let { prepare(it) }

    suspend fun prepare(descriptor: WebV2Dashboard): File? = withContext(Dispatchers.IO) {
        // require sits outside the try, so a descriptor from another server throws to the caller
        // instead of becoming a FAILED status.
        require(descriptor.baseUrl == baseUrl.trimEnd('/'))
        packageMutex.withLock {
            val key = descriptor.packageKey
            var attempt: AnalyticsAttempt? = null
            try {
                check(AndroidLegalConsentStore(appContext).hasAcceptedCurrentPolicy()) {
                    "privacy_consent_required"
                }
                // A verified copy already on disk is reused without downloading.
                packages.verifiedDirectory(descriptor)?.also {
                    coroutineContext.ensureActive()
                    markInstalled(descriptor, it)
                } ?: run {
                    update(key, WebThemePackageStatus(WebThemePackagePhase.DOWNLOADING, 0f))
                    root.mkdirs()
                    val download = AnalyticsAttempt(
                        "dashboard_package_download",
                        mapOf("feature" to "dashboard_library", "theme_id" to "web-${descriptor.id}", "provider" to "web"),
                    )
                    // Assigned only once a download starts, so the catch blocks report analytics
                    // only for real download attempts.
                    attempt = download
                    val bytes = downloadPackage(descriptor) { fraction ->
                        update(key, WebThemePackageStatus(WebThemePackagePhase.DOWNLOADING, fraction))
                    }
                    coroutineContext.ensureActive()
                    download.step("package_received", mapOf("bytes" to bytes.size.toString()))
                    val directory = packages.install(descriptor, bytes)
                    markInstalled(descriptor, directory)
                    download.finish("success", "install")
                    directory
                }
            } catch (error: CancellationException) {
                // Cancellation resets the status to NOT_INSTALLED and is rethrown.
                attempt?.finish("cancelled", "download")
                update(key, WebThemePackageStatus(WebThemePackagePhase.NOT_INSTALLED))
                throw error
            } catch (error: Exception) {
                attempt?.finish("failed", "prepare")
                // remove(key, it) removes only that same matching installation, so entryPoint
                // stops serving it.
                installed[key]?.takeIf { matches(it, descriptor) }?.let { installed.remove(key, it) }
                update(key, WebThemePackageStatus(WebThemePackagePhase.FAILED, null, ""))
                null
            }
        }
    }

    private fun downloadPackage(descriptor: WebV2Dashboard, progress: (Float) -> Unit): ByteArray {
        var url = descriptor.packageUrl
        // Each pass either follows a redirect or returns or throws. At most six requests are made,
        // and a sixth redirect ends in web_v2_redirect_limit.
        repeat(6) {
            // Every hop, including the first URL, is checked by webV2RedirectAllowed before
            // connecting.
            check(webV2RedirectAllowed(descriptor, url)) { "web_v2_redirect_rejected" }
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 45_000
            try {
                val code = connection.responseCode
                if (code in setOf(301, 302, 303, 307, 308)) {
                    val location = connection.getHeaderField("Location") ?: error("web_v2_redirect_invalid")
                    url = URI(url).resolve(location).toString()
                    // Acts as continue, and the finally block disconnects first.
                    return@repeat
                }
                check(code == 200) { "web_v2_download_failed" }
                val expected = connection.contentLengthLong
                // A declared length above 20,971,520 bytes is rejected before reading. An unknown
                // length of -1 passes here, and boundedRead enforces the cap.
                if (expected > 20_971_520L) error("web_v2_package_size")
                return boundedRead(connection, 20_971_520) { received ->
                    if (expected > 0) progress((received.toDouble() / expected).toFloat().coerceIn(0f, 1f))
                }
            } finally {
                connection.disconnect()
            }
        }
        error("web_v2_redirect_limit")
    }

    private fun readHttp(url: String, maximum: Int): ByteArray {
        // Performs a single request with no redirects, and requires the URL to pass webV2HttpsUrl.
        require(webV2HttpsUrl(url))
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        try {
            // An unknown length of -1 passes this check, so boundedRead still enforces the
            // maximum.
            check(connection.responseCode == 200 && connection.contentLengthLong <= maximum) { "web_v2_catalog_http" }
            return boundedRead(connection, maximum)
        } finally {
            connection.disconnect()
        }
    }

    private fun boundedRead(
        connection: HttpURLConnection,
        maximum: Int,
        progress: (Int) -> Unit = {},
    ) =
        connection.inputStream.use { stream ->
            ByteArrayOutputStream().also { output ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val count = stream.read(buffer)
                    if (count < 0) break
                    // The check runs before writing, so the output never exceeds maximum. The Long
                    // sum avoids Int overflow.
                    check(output.size().toLong() + count <= maximum) { "web_v2_response_size" }
                    output.write(buffer, 0, count)
                    // Receives the cumulative byte count after each chunk.
                    progress(output.size())
                }
            }.toByteArray()
        }

    private fun update(key: WebV2PackageKey, status: WebThemePackageStatus) {
        // update retries on contention, so concurrent writes from progress callbacks and
        // publishCatalog are not lost.
        mutableStatuses.update { it + (key to status) }
    }
}
