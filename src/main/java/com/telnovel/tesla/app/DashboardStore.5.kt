package com.telnovel.tesla.app

import android.content.Context
import com.telnovel.tesla.network.DashboardLibraryAction
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class DashboardStore(
    private val app: Context,
    private val parameters: Map<String, String>,
    private val baseUrl: String = ApiServerSelection.coreBaseUrl(app),
    private val otherBrand: Boolean = BuildConfig.APPLICATION_ID != TeslaFlavor.applicationId,
) {
    private val cache = app.getSharedPreferences("tesla_dashboard_store_v1", Context.MODE_PRIVATE)
    /**
     * Keying by base URL keeps catalogs cached from different servers apart.
     */
    private val cacheKey = "catalog:v1:$baseUrl"

    private val catalog = MutableStateFlow(cache.string(cacheKey)?.let {
        // A cached catalog is shown as not yet fetched and without an error. Any decode failure
        // falls back to the bundled catalog.
        runCatching { decodeDashboardStoreCatalog(JSONObject(it), deviceEffects()).copy(fetched = false, error = null) }.getOrNull()
    } ?: dashboardStoreBundledCatalog(deviceEffects()))

    private val favorites: StateFlow<DashboardFavorites> = MutableStateFlow(DashboardFavoritesCache(cache, baseUrl).read())
    private val selection = app.getSharedPreferences("tesla_dashboard_selection_v1", Context.MODE_PRIVATE)
    private val libraryMutex = Mutex()

    private val legacyPreferences = app.getSharedPreferences("tesla_dashboard_theme", Context.MODE_PRIVATE)

    private suspend fun migrateLegacySelection() {
        if (otherBrand) return
        runDashboardStoreRequest { libraryMutex.withLock {
            // Runs only once favorites are loaded and not on the published default.
            val current = currentFavorites()?.takeIf { it.loaded && !usesPublishedDashboardDefault(it) } ?: return@withLock
            val owner = current.owner ?: return@withLock
            val key = selectionKey(owner)
            val marker = "legacy_migration:$key"
            // The server may have been switched since this store was built. Migrating then would
            // write under the wrong base URL.
            if (cache.getBoolean(marker, false) || ApiServerSelection.coreBaseUrl(app) != baseUrl) return@withLock
            val legacyThemeId = DashboardThemeSelection.legacyThemeId(legacyPreferences, baseUrl, key) ?: return@withLock
            val legacy = findByRuntimeId(catalog.value.entries, legacyThemeId) ?: return@withLock
            // If the legacy theme cannot be claimed, nothing is sent.
            if (!DashboardThemeSelection.claimLegacyTheme(legacyPreferences, baseUrl, key, legacyThemeId)) return@withLock
            val body = JSONObject(parameters)
                .put("library_resource_version", 1)
                .put("migrationId", "legacy-v1")
                .put("items", JSONArray())
                .put("selectedThemeId", legacy.id)
                .put("requestId", UUID.nameUUIDFromBytes("legacy-v1:$key:${legacy.id}".toByteArray()).toString())
            val saved = requestFavorites(DashboardLibraryAction.IMPORT, body, current, legacy.web == null)
            // Checked again because ownership or the server may have changed while the request was
            // suspended.
            if (!owns(saved) || ApiServerSelection.coreBaseUrl(app) != baseUrl) return@withLock
            // The legacy theme is only applied when the import kept it and no direction has a choice yet.
            if (saved.items.any { it.available && it.id == legacy.id } &&
                DashboardThemeSelection.legacyThemeId(legacyPreferences, baseUrl, key) == legacyThemeId &&
                DashboardDirection.entries.all { preferredThemeId(key, it) == null }
            ) persistSelection(key, legacy.defaultDrivingDirection, legacy.theme.id)
            // Set even when no selection was persisted, so each key migrates at most once.
            cache.edit().putBoolean(marker, true).apply()
        } }
    }

    suspend fun setFavorite(
        id: String,
        favorite: Boolean,
        attempt: AnalyticsAttempt? = null,
        expectedSession: DashboardLibrarySession = librarySession(),
        ownsRequest: () -> Boolean = { true },
    ) {
        val analytics = attempt ?: dashboardFavoriteAttempt(id, favorite, "dashboard_library")
        analytics.step("save")
        try {
            changeFavorites(if (favorite) DashboardLibraryAction.ADD else DashboardLibraryAction.REMOVE, id, expectedSession, ownsRequest = ownsRequest)
            analytics.finish("success", "save")
        } catch (e: CancellationException) {
            analytics.finish("cancelled", "save")
            throw e
        } catch (e: Exception) {
            analytics.finish("failed", "save", dashboardLibraryAnalyticsError(e))
            throw e
        }
    }

    /** Sends one complete list transaction. */
    suspend fun editFavorites(original: DashboardFavorites, orderedIds: List<String>, removedIds: List<String>, requestId: String) {
        val analytics = AnalyticsAttempt(
            "dashboard_library_edit",
            mapOf("feature" to "dashboard_library", "source" to "dashboard_library", "count" to removedIds.size.toString()),
        )
        try {
            changeFavorites(
                DashboardLibraryAction.EDIT,
                body = JSONObject()
                    .put("orderedThemeIds", JSONArray(orderedIds))
                    .put("removedThemeIds", JSONArray(removedIds))
                    .put("expectedRevision", original.revision)
                    .put("requestId", requestId),
                session = original.session,
            )
            analytics.finish("success", "save")
        } catch (e: CancellationException) {
            analytics.finish("cancelled", "save")
            throw e
        } catch (e: Exception) {
            analytics.finish("failed", "save", dashboardLibraryAnalyticsError(e))
            throw e
        }
    }

}
