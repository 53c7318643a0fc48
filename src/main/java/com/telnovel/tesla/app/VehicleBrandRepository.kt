/*
 * Keeps the chosen vehicle brand and model, and the brand and model catalogs, for one environment,
 * optionally split by a storage scope. Choices live in SharedPreferences and are published through
 * selection. Catalogs are fetched from the core API, checked by VehicleBrandPolicy, written
 * atomically under the no-backup directory and published through state. Construction loads the
 * saved catalogs, falling back to bundled assets for brands. A one-off Tesla upgrade flag is set
 * by initializeLaunch and cleared by resolveTeslaUpgrade or select.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.network.HttpMethod
import com.telnovel.tesla.network.HttpRequest
import com.telnovel.tesla.network.HttpTransport
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal const val TeslaVehicleBrand = "Tesla"
internal const val VehicleArtworkCdn = "vehicle-artwork.cdn.example"
private const val PendingTeslaBrandUpgrade = "pending_tesla_brand_upgrade_v2"

/**
 * True only for a JSON record with a non-blank string version and an acceptedAt number that is
 * finite, positive and whole. For example, 42 passes and 42.5 fails, and null, blank or unparsable
 * input gives false.
 */
internal fun hasRecordedVehicleBrandUpgradeConsent(rawRecord: String?): Boolean = runCatching {
    if (rawRecord.isNullOrBlank()) false else JSONObject(rawRecord).run {
        val version = opt("version") as? String
        val acceptedAt = (opt("acceptedAt") as? Number)?.toDouble()
        !version.isNullOrBlank() && acceptedAt != null && acceptedAt.isFinite() &&
            acceptedAt > 0 && acceptedAt % 1.0 == 0.0
    }
}.getOrDefault(false)

/**
 * Null when the account state is not Ready. Otherwise true only for a connected account that is
 * not disconnecting, needs no device authorization and has a Tesla issuer.
 */
internal fun AccountRepositoryState.teslaBrandUpgradeAuthorization(): Boolean? =
    (this as? AccountRepositoryState.Ready)?.let { ready ->
        val account = ready.value.account
        !ready.disconnecting && account.status == AccountStatus.CONNECTED &&
            !account.requiresDeviceAuthorization && !account.teslaIssuer.isNullOrBlank()
    }

internal class VehicleBrandRepository(
    context: Context,
    storageScope: String? = null,
    transport: HttpTransport = UrlConnectionHttpTransport(
        readTimeoutMillis = 45_000,
        maximumResponseBytes = 16 * 1024 * 1024,
    ),
) {
    private val app = context.applicationContext
    private val environment = ApiServerSelection.environmentName(app)
    private val base = ApiServerSelection.coreBaseUrl(app)
    // 指定作用域时使用独立的存储空间。
    private val storageEnvironment = if (storageScope == null) environment else {
        // The scope becomes part of a preferences name and a directory path, so it is limited to 1
        // to 80 letters, digits, underscores or dashes.
        require("[a-zA-Z0-9_-]{1,80}".toRegex().matches(storageScope))
        "$environment-$storageScope"
    }
    private val preferences = app.getSharedPreferences("vehicle_brand_selection_$storageEnvironment", Context.MODE_PRIVATE)
    private val root = File(app.noBackupFilesDir, "vehicle-brands/$storageEnvironment").apply { mkdirs() }
    private val transport = LegalConsentHttpTransport(app, transport)
    private val refreshMutex = Mutex()
    private val modelsMutex = Mutex()
    private val modelsRefreshGate = VehicleModelCatalogRefreshGate()

    private val mutableSelection = MutableStateFlow(readSelection())
    val selection: StateFlow<VehicleBrandSelection?> = mutableSelection.asStateFlow()

    /**
     * A cache that cannot be read leaves models empty with hasModels false, which lets callers
     * tell no catalog apart from an empty one.
     */
    private val cachedModels = VehicleBrandPolicy.readCachedModels(File(root, "models.json"), environment)
    private val mutableState = MutableStateFlow(
        VehicleBrandCatalogState(readLocalBrands(), cachedModels.orEmpty(), hasModels = cachedModels != null),
    )
    val state: StateFlow<VehicleBrandCatalogState> = mutableState.asStateFlow()

    /**
     * 仅在首次调用时写入待处理的 Tesla 品牌升级标记：`hadPriorConsent` 为真、品牌选择尚未
     * 初始化且没有既有选择时标记为待处理；commit 失败时抛错。
     */
    fun initializeLaunch(hadPriorConsent: Boolean) {
        synchronized(preferences) {
            // Once the flag key exists, even as false, later calls leave it alone.
            if (preferences.contains(PENDING_TESLA_UPGRADE)) return
            val pending = hadPriorConsent && !preferences.getBoolean(INITIALIZED, false) &&
                readSelection() == null
            check(preferences.edit().putBoolean(PENDING_TESLA_UPGRADE, pending).commit()) { "品牌初始化保存失败，请重试" }
        }
    }

    fun hasPendingTeslaUpgrade(): Boolean = preferences.getBoolean(PENDING_TESLA_UPGRADE, false)

    /**
     * 只在存在待处理升级且没有既有选择时生效；存在既有选择时保持原值。
     */
    fun resolveTeslaUpgrade(authorized: Boolean) {
        synchronized(preferences) {
            // Does nothing when no upgrade is pending or a brand is already chosen. When
            // authorized, Tesla is saved with its model key removed, and selection is published
            // only after the commit succeeds.
            if (!hasPendingTeslaUpgrade() || readSelection() != null) return
            val edit = preferences.edit().putBoolean(PENDING_TESLA_UPGRADE, false)
            if (authorized) edit.putString(SELECTED_BRAND, "Tesla").remove("model.Tesla")
            check(edit.commit()) { "品牌初始化保存失败，请重试" }
            if (authorized) mutableSelection.value = VehicleBrandSelection("Tesla")
        }
    }

    private fun readSelection(): VehicleBrandSelection? {
        val brand = preferences.getString(SELECTED_BRAND, null)?.takeIf(String::isNotBlank) ?: return null
        return VehicleBrandSelection(brand, preferences.getString("model.$brand", null))
    }

    fun select(brand: String, modelIdentifier: String?) {
        val catalog = state.value
        // 非 Tesla 品牌必须选择目录中存在的款型。
        require(brand == "Tesla" || catalog.selectedModel(brand, modelIdentifier) != null)
        // Tesla never stores a model, and putString with null removes that brand's model key. The
        // new selection is published only after the commit succeeds.
        val resolvedModel = if (brand == "Tesla") null else modelIdentifier
        synchronized(preferences) {
            // 同一次提交清除待处理的 Tesla 升级标记。
            check(preferences.edit()
                .putString(SELECTED_BRAND, brand)
                .putString("model.$brand", resolvedModel)
                .putBoolean(PENDING_TESLA_UPGRADE, false)
                .commit())
            mutableSelection.value = VehicleBrandSelection(brand, resolvedModel)
        }
    }

    fun selectedModelForBrand(brand: String): String? = preferences.getString("model.$brand", null)

    /**
     * Out-of-range styles are clamped, so a stored 5 reads as 2.
     */
    fun homeStyle(brand: String): Int = preferences.getInt("style.$brand", 0).coerceIn(0, 2)

    fun saveHomeStyle(brand: String, style: Int) {
        // This write uses apply, so unlike the selection writes it is asynchronous and reports no
        // failure.
        preferences.edit().putInt("style.$brand", style.coerceIn(0, 2)).apply()
    }

    suspend fun refresh(): List<VehicleBrand>? {
        // 持锁串行刷新，避免并发请求交错覆盖目录和 Logo 缓存。
        return refreshMutex.withLock {
            // The error is cleared while loading and restored if the refresh is cancelled, so
            // cancellation neither hides nor invents a failure.
            val previousError = state.value.error
            mutableState.update { it.copy(isLoading = true, error = null) }
            try {
                val response = request("/speed/vehicle-brands")
                val brands = VehicleBrandPolicy.decodeBrands(response)
                // Every non-Tesla logo and every sport mark is downloaded before the catalog is
                // saved, which keeps readLocalBrands' logo check true for the saved catalog. A
                // single failed image fails the whole refresh.
                brands.forEach {
                    if (it.name != "Tesla") artwork(it.logo)
                    it.sport?.let { mark -> artwork(mark) }
                }
                // This stops a cancelled refresh from overwriting the saved catalog.
                currentCoroutineContext().ensureActive()
                atomicWrite(File(root, "catalog.json"), response.toString().toByteArray())
                mutableState.update { it.copy(brands = brands, isLoading = false) }
                brands
            } catch (error: Exception) {
                if (error is CancellationException) {
                    mutableState.update { it.copy(isLoading = false, error = previousError) }
                    throw error
                }
                // Other failures keep the brands already published and return null.
                mutableState.update { it.copy(isLoading = false, error = "加载失败，点击重试") }
                null
            }
        }
    }

    suspend fun loadModels(force: Boolean = false) {
        // 与品牌刷新同样串行；是否需要重新请求由 modelsRefreshGate 决定。
        modelsMutex.withLock {
            // Success and ordinary failure both call completed on the gate; cancellation does not.
            if (!modelsRefreshGate.shouldRefresh(force)) return
            val previousError = state.value.modelError
            mutableState.update { it.copy(isModelsLoading = true, modelError = null) }
            try {
                val models = withContext(Dispatchers.IO) {
                    val response = request("/speed/vehicle-library/catalog?platform=android")
                    VehicleBrandPolicy.decodeModels(response, environment).also {
                        currentCoroutineContext().ensureActive()
                        // The file is written only after decoding succeeds, so a rejected response
                        // never replaces a good cache.
                        atomicWrite(File(root, "models.json"), response.toString().toByteArray())
                    }
                }
                mutableState.update { it.copy(models = models, hasModels = true, isModelsLoading = false) }
                modelsRefreshGate.completed()
            } catch (error: Exception) {
                if (error is CancellationException) {
                    mutableState.update { it.copy(isModelsLoading = false, modelError = previousError) }
                    throw error
                }
                modelsRefreshGate.completed()
                mutableState.update { it.copy(isModelsLoading = false, modelError = "加载失败，点击重试") }
            }
        }
    }

    suspend fun artwork(url: String, expectedSha256: String? = null): File = withContext(Dispatchers.IO) {
        require(VehicleBrandPolicy.permittedArtwork(url, "/general-images/"))
        // The file name is the SHA-256 of the URL, so a given URL always maps to the same file,
        // and localArtworkPath finds it the same way.
        val destination = File(root, "${sha256(url.toByteArray())}.png")
        if (destination.isValidArtwork(expectedSha256)) return@withContext destination
        // When a base URL override is set, only the artwork URL's path is kept and appended to the
        // override.
        val response = transport.execute(HttpRequest(HttpMethod.GET, ApiServerSelection.baseUrlOverride()?.let { it + java.net.URI(url).path } ?: url))
        check(response.statusCode == 200 && response.body.size in 1..8_388_608)
        require(expectedSha256 == null || sha256(response.body) == expectedSha256)
        // Only the bounds are decoded: a body that is not an image leaves the width at -1 and is
        // rejected, as is a side over 8192 pixels, without building a bitmap.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(response.body, 0, response.body.size, bounds)
        require(bounds.outWidth in 1..8192 && bounds.outHeight in 1..8192)
        atomicWrite(destination, response.body)
        destination
    }

    // 本地文件需非空、不超过 8 MiB，且在给定摘要时与之一致。
    private fun File.isValidArtwork(expectedSha256: String?): Boolean =
        isFile && length() in 1..8_388_608 && (expectedSha256 == null || sha256(readBytes()) == expectedSha256)

    /**
     * Reports only that the file exists; unlike artwork, it does not check size or digest.
     */
    fun localArtworkPath(url: String): String? {
        val file = File(root, "${sha256(url.toByteArray())}.png")
        return file.takeIf(File::isFile)?.absolutePath
    }

    suspend fun logo(brand: VehicleBrand): Bitmap? = withContext(Dispatchers.IO) {
        // Tesla always uses the bundled logo. Other brands use the cached download first, then a
        // bundled logo named by id, and get null if neither exists.
        val path = if (brand.name == "Tesla") null else localArtworkPath(brand.logo)
        path?.let { return@withContext BitmapFactory.decodeFile(it) }
        runCatching {
            app.assets.open("vehicle_brands/VehicleBrandLogo-${brand.id}.png")
                .use(BitmapFactory::decodeStream)
        }.getOrNull()
    }

    private suspend fun request(path: String): JSONObject {
        val response = transport.execute(HttpRequest(HttpMethod.GET, "$base$path"))
        // Any status other than 200 throws, which refresh and loadModels report as a load failure.
        check(response.statusCode == 200)
        return JSONObject(response.bodyUtf8)
    }

    private fun readLocalBrands(): List<VehicleBrand> {
        runCatching {
            // The return inside runCatching leaves the function, so only a failed decode or a
            // missing logo falls through to the bundled catalog.
            val brands = VehicleBrandPolicy.decodeBrands(JSONObject(File(root, "catalog.json").readText()))
            // 缓存目录引用的 Logo 文件缺失时改用内置目录。
            require(brands.all { it.name == "Tesla" || localArtworkPath(it.logo) != null })
            return brands
        }
        // 内置目录；test 环境只保留 testEnabled 的品牌。
        val json = app.assets.open("vehicle_brands/VehicleBrandCatalog.json")
            .bufferedReader().use { JSONObject(it.readText()) }
        // After filtering, the bundled list must still hold at least two brands including Tesla,
        // or decodeBrands throws during construction.
        if (environment == "test") {
            val allBrands = json.getJSONArray("brands")
            json.put("brands", JSONArray().apply {
                (0 until allBrands.length())
                    .mapNotNull(allBrands::getJSONObject)
                    .filter { it.optBoolean("testEnabled") }
                    .forEach(::put)
            })
        }
        return VehicleBrandPolicy.decodeBrands(json)
    }

    private fun atomicWrite(file: File, bytes: ByteArray) {
        // Bytes go to a .pending sibling first and are then renamed over the target, so a reader
        // sees the old file or the complete new one. A failed rename throws.
        val pending = File(file.parentFile, "${file.name}.pending")
        FileOutputStream(pending).use { stream ->
            stream.write(bytes)
        }
        check(pending.renameTo(file))
    }

    /**
     * Produces 64 lowercase hex characters, the same form the model catalog requires for preview
     * digests.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private companion object {
        const val SELECTED_BRAND = "selected_brand"
        const val INITIALIZED = "brand_selection_initialized_v1"
        const val PENDING_TESLA_UPGRADE = "pending_tesla_brand_upgrade_v2"
    }
}
