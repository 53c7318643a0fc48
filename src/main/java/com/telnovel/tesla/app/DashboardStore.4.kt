package com.telnovel.tesla.app

import android.content.Context
import com.telnovel.tesla.network.DashboardLibraryAction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class DashboardStore(
    private val context: Context,
    private val bundledEntries: List<DashboardStoreEntry> = emptyList(),
) {
    private val cache = context.getSharedPreferences("dashboard-store-cache-v2", Context.MODE_PRIVATE)
    private val catalogKey = "catalog"
    private val catalogMutex = Mutex()
    private val mutableCatalog = MutableStateFlow(DashboardStoreCatalog.Empty)
    private val mutableFavorites = MutableStateFlow(DashboardFavorites())
    private val mutableDownloads = MutableStateFlow<Map<WebV2PackageKey, WebThemePackagePhase>>(emptyMap())
    private val mutableInstalledReleases = MutableStateFlow<Map<String, Map<DashboardDirection, WebV2Dashboard>>>(emptyMap())
    private val mutablePublishedDefault = MutableStateFlow<DashboardStoreEntry?>(null)

    val catalog: StateFlow<DashboardStoreCatalog> = mutableCatalog
    val favorites: StateFlow<DashboardFavorites> = mutableFavorites

    suspend fun refreshCatalog() {
        catalogMutex.withLock {
            // Tabs and catalog are fetched separately; retry once if their revisions disagree.
            repeat(2) {
                val meta = get("dashboard-tabs") as JSONObject
                val catalog = get("dashboard-catalog") as JSONObject
                val revision = meta.opt("catalogRevision") as? String
                // A blank or absent revision also counts as a mismatch. return@repeat moves on to
                // the next attempt, and after two failures the loop falls through to the throw
                // below.
                if (revision.isNullOrBlank() || revision != catalog.opt("catalogRevision")) return@repeat
                val entries = catalog.getJSONArray("themes")
                val tabs = meta.getJSONArray("orientations")
                val publicCatalog = decodeCatalog(entries, tabs)
                // Rejects a catalog with no themes whose tabs offer no category besides "all".
                if (
                    publicCatalog.entries.isEmpty() &&
                    !publicCatalog.tabs.values.any { tab -> tab.categories.any { it.id != "all" } }
                ) throw IllegalStateException("dashboard_android_catalog_unavailable")
                mutableCatalog.value = withNativeMinimalFallback(publicCatalog, getBundledCatalog())
                // The cache is written only after the revision and emptiness checks pass.
                cache.edit().putString(catalogKey, JSONObject().put("themes", entries).put("orientations", tabs).toString()).apply()
                // Leaves the lock at once and skips the mismatch throw, so migrateLegacySelection
                // runs outside the lock.
                return@withLock
            }
            throw IllegalStateException("dashboard_catalog_revision_mismatch")
        }
        migrateLegacySelection()
    }

    fun sessionChanged() {
        val session = librarySession()
        if (mutableFavorites.value.session == session) return
        val empty = DashboardFavorites(session.owner, session.key)
        // Per-session state is cleared before the new favorites are published.
        mutableDownloads.value = emptyMap()
        mutableInstalledReleases.value = emptyMap()
        mutablePublishedDefault.value = null
        val favorites =
            session.owner?.let {
                // A missing or undecodable cached entry yields the empty favorites for this
                // session.
                runCatching { cache.getString("favorites:" + selectionKey(it), null)?.let { cached -> decodeFavorites(JSONObject(cached), empty) } ?: empty }.getOrDefault(empty)
            } ?: empty
        mutableFavorites.value = favorites
    }

    suspend fun refreshFavorites() {
        changeFavorites(DashboardLibraryAction.LIST)
        migrateLegacySelection()
    }

}
