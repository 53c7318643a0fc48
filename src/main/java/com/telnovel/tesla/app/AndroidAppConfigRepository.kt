/*
 * Keeps the app configuration as a StateFlow snapshot. At construction it is seeded from the
 * host-keyed SharedPreferences cache, then the legacy "app_config" entry, then the bundled asset,
 * and otherwise an empty snapshot. refreshIfNeeded fetches remote JSON, decodes it, caches it and
 * publishes a REMOTE snapshot, while clearCachedConfig wipes the cache and publishes an empty one.
 * Both lock on the preferences object and bump a generation counter, so a fetch started before a
 * later refresh or clear is discarded. Every published snapshot passes through
 * launchMapCredential.applyTo.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.content.SharedPreferences
import com.telnovel.tesla.network.AppConfigJsonCodec
import com.telnovel.tesla.network.HttpMethod
import com.telnovel.tesla.network.HttpRequest
import com.telnovel.tesla.network.HttpTransport
import com.telnovel.tesla.network.JsonDecodeResult
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * 本地 config.json 初始化，拉取 `coreBaseUrl + /speed/config.json`，
 * 并把结果缓存到 SharedPreferences。
 */
internal class AndroidAppConfigRepository constructor(
    private val preferences: SharedPreferences,
    private val bundledConfigJson: () -> String?,
    private val configurationUrl: String,
    private val transport: HttpTransport,
    private val isDebugBuild: Boolean,
    private val nowEpochMilliseconds: () -> Long,
) : AppConfigRepository {

    /**
     * Supplies Android defaults. The default URL trims trailing slashes from coreBaseUrl before
     * appending "/speed/config.json", so a base ending in "/" does not produce a doubled slash.
     */
    constructor(
        context: Context,
        configurationUrl: String =
            ApiServerSelection.coreBaseUrl(context).trimEnd('/') + "/speed/config.json",
        transport: HttpTransport = UrlConnectionHttpTransport(15000, 15000, true, false),
        isDebugBuild: Boolean = false,
        nowEpochMilliseconds: () -> Long = System::currentTimeMillis,
    ) : this(
        preferences = context.applicationContext.getSharedPreferences(
            "maodou_app_config",
            Context.MODE_PRIVATE,
        ),
        bundledConfigJson = {
            kotlin.runCatching {
                // Any failure opening or reading the asset becomes null, which loadBundledConfig
                // treats as having no bundled config.
                context.applicationContext.assets
                    .open("config.json")
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
            }.getOrNull()
        },
        configurationUrl = configurationUrl,
        transport = transport,
        isDebugBuild = isDebugBuild,
        nowEpochMilliseconds = nowEpochMilliseconds,
    )

    /**
     * The key varies with the host of configurationUrl, so configs fetched from different hosts
     * are cached under separate entries.
     */
    private val cacheKey = "app_config.${configurationHost(configurationUrl)}"
    private val launchMapCredential = LaunchBaiduMapCredential()
    /**
     * Properties initialise in declaration order, and loadInitialConfig reads cacheKey, so
     * cacheKey and launchMapCredential must stay declared above this line.
     */
    private val mutableConfig = MutableStateFlow(launchMapCredential.applyTo(loadInitialConfig()))
    override val config: StateFlow<AppConfigSnapshot> = mutableConfig.asStateFlow()
    /**
     * Incremented under the preferences lock by each refresh that passes the throttle and by
     * clearCachedConfig. A fetched response is applied only if the value is unchanged.
     */
    private var generation: Long = 0
    /**
     * Held only in memory and starts as null, so the first call after construction always fetches.
     */
    private var lastSuccessfulRefreshEpochMilliseconds: Long? = null

    /**
     * 拉取服务端 config.json。debug 构建或 force=true 时跳过 15 分钟节流。
     *
     * 响应中没有 `baidu_map_android_ak` 时沿用缓存里的值。
     */
    override suspend fun refreshIfNeeded(force: Boolean): Boolean {
        // 900_000 ms is 15 minutes. For example, a last success at 1_000_000 with now at 1_500_000
        // gives 500_000, which is below the limit, so the call returns true without fetching. The
        // return exits the whole function and releases the lock.
        val requestGeneration = synchronized(preferences) {
            val last = lastSuccessfulRefreshEpochMilliseconds
            if (
                !force &&
                !isDebugBuild &&
                last != null &&
                nowEpochMilliseconds() - last < 900_000L
            ) {
                return true
            }
            generation += 1
            generation
        }
        // The request runs outside the lock, so slow I/O does not block clearCachedConfig or other
        // refreshes.
        val response = try {
            transport.execute(
                HttpRequest(
                    method = HttpMethod.GET,
                    url = configurationUrl,
                    headers = mapOf(
                        "Cache-Control" to "no-cache",
                        "X-App-Version" to "1.5.0".substringBefore('-'),
                        "X-Build-Number" to "10505",
                        "X-Platform" to "android",
                    ),
                )
            )
        } catch (cancellation: CancellationException) {
            // Rethrown so coroutine cancellation propagates. Any other failure reports false and
            // leaves the cache and snapshot untouched.
            throw cancellation
        } catch (_: Exception) {
            return false
        }
        // A non-2xx status, an empty body or a failed decode all return false and keep the current
        // state.
        if (response.statusCode !in 200..299 || response.body.isEmpty()) return false
        val responseBody = response.bodyUtf8
        val result = AppConfigJsonCodec.decode(responseBody)
        if (result !is JsonDecodeResult.Success) return false
        var refreshedValues = result.value
        val selfCoroutine = coroutineContext
        return synchronized(preferences) {
            // Cancellation that arrives during the fetch stops the call here, before anything is
            // written.
            selfCoroutine.ensureActive()
            // A newer refresh or a clear happened meanwhile, so this response is dropped.
            if (requestGeneration != generation) return@synchronized false
            // When the response has no string AK, the value is taken from the current cache entry.
            // It stays null if that entry is missing, undecodable or lacks the key.
            val rememberedBaiduAK = if (refreshedValues["baidu_map_android_ak"] is String) {
                null
            } else {
                preferences.getString(cacheKey, null)
                    ?.let { decodeSnapshot(it, AppConfigSource.CACHE) }
                    ?.value("baidu_map_android_ak") as? String
            }
            // The remembered AK is merged into the stored body so the next cold start still sees
            // it.
            val cachedBody = if (rememberedBaiduAK == null) {
                responseBody
            } else {
                var jsonObject = JSONObject(responseBody)
                jsonObject.put(
                    "baidu_map_android_ak",
                    rememberedBaiduAK,
                )
                jsonObject.toString()
            }
            val refreshedAt = nowEpochMilliseconds()
            lastSuccessfulRefreshEpochMilliseconds = refreshedAt
            // Also removes the legacy key, so loadInitialConfig never falls back to it again. The
            // apply() call writes asynchronously.
            preferences.edit()
                .putString(cacheKey, cachedBody)
                .remove("app_config")
                .apply()
            if (rememberedBaiduAK != null) {
                // Keeps the published values consistent with the cached body.
                refreshedValues = refreshedValues + (
                    "baidu_map_android_ak" to rememberedBaiduAK
                )
            }
            mutableConfig.value = launchMapCredential.applyTo(
                AppConfigSnapshot(
                    values = refreshedValues,
                    source = AppConfigSource.REMOTE,
                    lastSuccessfulRefreshEpochMilliseconds = refreshedAt,
                )
            )
            true
        }
    }

    /**
     * Bumping generation makes any in-flight refresh discard its response. Clearing the timestamp
     * lifts the throttle for the next refresh.
     */
    override fun clearCachedConfig() {
        synchronized(preferences) {
            generation += 1
            lastSuccessfulRefreshEpochMilliseconds = null
            preferences.edit()
                .remove(cacheKey)
                .remove("app_config")
                .apply()
            mutableConfig.value = launchMapCredential.applyTo(AppConfigSnapshot())
        }
    }

    private fun loadInitialConfig(): AppConfigSnapshot {
        preferences.getString(cacheKey, null)?.let {
            // A present but undecodable host-keyed entry goes straight to the bundled config and
            // skips the legacy cache.
            return decodeSnapshot(it, AppConfigSource.CACHE) ?: loadBundledConfig()
        }
        val legacyCache = preferences.getString("app_config", null)
        if (legacyCache != null) {
            // The AK is stripped from legacy snapshots, so it is kept only when it comes from the
            // host-keyed cache or the server.
            decodeSnapshot(legacyCache, AppConfigSource.LEGACY_CACHE)?.let { snapshot ->
                return snapshot.copy(
                    values = snapshot.values - "baidu_map_android_ak"
                )
            }
        }
        return loadBundledConfig()
    }

    private fun loadBundledConfig(): AppConfigSnapshot =
        bundledConfigJson()
            ?.let { decodeSnapshot(it, AppConfigSource.BUNDLED) }
            ?: AppConfigSnapshot()

    /**
     * Returns null whenever the codec does not report Success.
     */
    private fun decodeSnapshot(
        rawJson: String,
        source: AppConfigSource,
    ): AppConfigSnapshot? =
        (AppConfigJsonCodec.decode(rawJson) as? JsonDecodeResult.Success)
            ?.let { AppConfigSnapshot(it.value, source) }
}
