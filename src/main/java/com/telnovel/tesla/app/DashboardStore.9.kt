package com.telnovel.tesla.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.telnovel.tesla.model.BuiltInDashboardThemes
import com.telnovel.tesla.model.ThemeAccess
import com.telnovel.tesla.network.HttpMethod
import com.telnovel.tesla.network.HttpRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

internal class DashboardStore(
    private val appContext: Context,
    private val baseUrl: String,
    private val thinBrand: Boolean,
    private val httpTransport: LegalConsentHttpTransport,
    private val parameters: Map<String, String>,
    private val cachePrefs: SharedPreferences,
    private val cacheKey: String,
) {
    /**
     * Filled synchronously at construction from prefs or the bundled asset, so construction does
     * disk I/O.
     */
    val catalog: StateFlow<DashboardStoreCatalog> = MutableStateFlow(loadCachedCatalog())

    private suspend fun get(path: String, query: Map<String, String> = emptyMap()): JSONObject {
        val target = Uri.parse("$baseUrl/speed/$path").buildUpon()
        (parameters + query).forEach { (key, value) -> target.appendQueryParameter(key, value) }
        val response = httpTransport.execute(HttpRequest(HttpMethod.GET, target.build().toString()))
        val data = JSONObject(response.bodyUtf8)
        // The body is parsed before the status check, so a non-JSON error body throws a
        // JSONException rather than this one. contractVersion must be exactly 1.
        if (response.statusCode != 200 || data.opt("ok") != true || data.opt("contractVersion") != 1) throw IllegalStateException("Check failed.")
        return data
    }

    private fun loadCachedCatalog(): DashboardStoreCatalog {
        val cached = runCatching {
            val stored = cachePrefs.getString(cacheKey, null) ?: return@runCatching null
            val envelope = JSONObject(stored)
            decodeCatalog(envelope.getJSONArray("themes"), envelope.getJSONArray("orientations"))
        }.getOrNull()
        // Without a stored entry, or if it fails to parse, the bundled catalog is used instead.
        return cached?.withNativeMinimalFallback(getBundledCatalog()) ?: getBundledCatalog()
    }

    private fun loadBundledCatalog(): DashboardStoreCatalog = runCatching {
        appContext.assets.open("dashboard_store_native_catalog.json").bufferedReader().use { reader ->
            val manifest = JSONArray(reader.readText())
            val entries = manifest.objects().mapNotNull { it.decode(seed = true) }
            val categories = DashboardStoreCategory("all", "全部")
            DashboardStoreCatalog(entries, mapOf(
                DashboardDirection.LANDSCAPE to DashboardStoreTab("all", listOf(categories, DashboardStoreCategory("minimal", "极简"))),
                DashboardDirection.PORTRAIT to DashboardStoreTab("all", listOf(categories))
            ))
        }
    }.getOrDefault(DashboardStoreCatalog())

    private fun decodeCatalog(themes: JSONArray, orientations: JSONArray): DashboardStoreCatalog {
        val tabs = orientations.objects().mapNotNull { raw ->
            val direction = DashboardDirection.entries.firstOrNull { it.wireName == raw.opt("orientation") } ?: return@mapNotNull null
            val categories = raw.getJSONArray("categories").objects().mapNotNull { category ->
                val id = category.optString("id").takeIf(String::isNotBlank) ?: return@mapNotNull null
                val localizedNames = category.optJSONObject("localizedNames")?.let { names ->
                    names.keys().asSequence()
                        .mapNotNull { key -> (names.opt(key) as? String)?.takeIf(String::isNotBlank)?.let { key to it } }.toMap()
                }.orEmpty()
                DashboardStoreCategory(id, localizedNames = localizedNames)
            }.distinctBy { it.id }
            // Falls back to "all" whenever the default is missing or not listed, even if "all" is
            // not listed either.
            val defaultId = raw.optString("defaultCategoryId").takeIf { value -> categories.any { it.id == value } } ?: "all"
            direction to DashboardStoreTab(defaultId, categories)
        }.toMap()
        val remoteEntries = themes.objects().mapNotNull { it.decode() }.distinctBy { it.id }
        val entries = remoteEntries
        return DashboardStoreCatalog(entries, tabs, true)
    }
    private fun JSONObject.decode(seed: Boolean = false): DashboardStoreEntry? {
        val id = optString("themeId")
        // Ids are 1 to 80 chars, starting with a lowercase letter or digit.
        if (!id.matches(Regex("^[a-z0-9][a-z0-9-]{0,79}$"))) return null
        // Thin-brand builds show only "other" themes, the others only "tesla" ones.
        if ((optJSONArray("brands").strings()).contains(if (thinBrand) "other" else "tesla").not()) return null
        val supported = DashboardDirection.entries.filterTo(LinkedHashSet()) { direction ->
            optJSONArray("orientations").strings().contains(direction.wireName) && (id != "navigation-dashboard" || direction == DashboardDirection.LANDSCAPE)
        }
        if (supported.isEmpty()) return null
        val web = optJSONObject("webDashboard")?.let { decodeWebV2Descriptor(it, baseUrl) }
        // A web entry needs id "web-" plus the descriptor id. A native entry must match a built-in
        // theme and its nativeSubtype. Any other renderType drops the entry.
        val theme = when (opt("renderType")) {
            "web" -> web?.takeIf { id == "web-${it.id}" }?.toTheme()
            "native" -> BuiltInDashboardThemes.all.firstOrNull { it.id == id && it.id == opt("nativeSubtype") }?.takeUnless { thinBrand && it.id == "dual-dial-dashboard" }
            else -> null
        } ?: return null
        val displayName = optString("name").takeIf(String::isNotBlank) ?: theme.displayName
        val categories = optJSONObject("categoryIdsByOrientation")
        return DashboardStoreEntry(
            id = id,
            displayName = displayName,
            supportedDirections = supported,
            categoryIdsByDirection = supported.associateWith { categories?.optJSONArray(it.wireName).strings() },
            posters = posterMap(optJSONObject("posters"), seed, 5 * 1024 * 1024),
            previewImages = posterMap(optJSONObject("previewImages"), seed, 8 * 1024 * 1024),
            installableTheme = theme.copy(displayName = displayName, access = ThemeAccess.FREE),
            webDashboard = web,
        )
    }
    private fun posterMap(value: JSONObject?, seed: Boolean, maximum: Int): Map<DashboardDirection, DashboardPoster> = DashboardDirection.entries.mapNotNull { direction ->
        val item = value?.optJSONObject(direction.wireName) ?: return@mapNotNull null
        val rawUrl = item.optString("url")
        // Seed entries keep only the path of their URL, resolved against baseUrl.
        val url = if (seed) Uri.parse(rawUrl).encodedPath.orEmpty().let { baseUrl + it } else rawUrl
        val sha = item.optString("sha256"); val width = item.optInt("width"); val height = item.optInt("height")
        // A missing width or height reads as 0 and rejects the poster.
        if (!url.webV2HttpsUrl() || !sha.matches(Regex("^[a-f0-9]{64}$")) || width !in 1..8192 || height !in 1..8192) null else direction to DashboardPoster(url, sha, width, height, maximum)
    }.toMap()
}
