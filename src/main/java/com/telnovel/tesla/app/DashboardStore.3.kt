package com.telnovel.tesla.app

import android.content.Context
import android.content.SharedPreferences
import com.telnovel.tesla.data.PhoneAccountRepository
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DashboardStore internal constructor(
    context: Context,
    coreBaseUrl: String,
    preferences: SharedPreferences,
    private val otherBrand: Boolean,
    private val phoneAccount: PhoneAccountRepository,
    private val prepareDefaultPackage: (suspend (WebV2Dashboard) -> Boolean)?,
    brand: DashboardBrand?,
) {
    private val app = context.applicationContext
    private val baseUrl = DashboardSyncPath.canonicalBase(coreBaseUrl)
    private val selection = app.getSharedPreferences(
        DashboardSelectionPreferences.FILE,
        Context.MODE_PRIVATE,
    )
    private val mutableCatalog = MutableStateFlow(
        sanitizeCatalog(bundledCatalog.takeIf { otherBrand && brand != null }),
    )
    private val mutableDownloads = MutableStateFlow(initialDownloads())
    private val mutableInstalledReleases =
        MutableStateFlow<Map<String, Map<DashboardDirection, WebV2Dashboard>>>(emptyMap())
    private val mutablePublishedDefault = MutableStateFlow<DashboardStoreEntry?>(null)
    private val defaultMutex = Mutex()
    private val favorites: StateFlow<DashboardFavorites> = DashboardFavoritesCache(app, baseUrl, preferences).snapshot

    fun favoriteEntry(cached: DashboardStoreEntry, catalog: DashboardStoreCatalog): DashboardStoreEntry? =
        favoriteEntry(catalog, cached, otherBrand)

    fun installedReleaseMissing(descriptor: WebV2Dashboard): Boolean {
        // Descriptors from another server, or any call made after the selected server changed, are
        // ignored and leave all state untouched.
        if (descriptor.baseUrl != baseUrl || ApiServerSelection.coreBaseUrl(app) != baseUrl) {
            return false
        }

        // The value read in the last loop pass is kept so the check further down sees the default
        // as it was just before being cleared.
        var previousDefault: DashboardStoreEntry?
        do {
            previousDefault = mutablePublishedDefault.value
            val nextDefault = previousDefault?.takeIf { it.web?.packageKey != descriptor.packageKey }
        } while (!mutablePublishedDefault.compareAndSet(previousDefault, nextDefault))

        // Retries until no concurrent writer changed the map; an id left with no releases is
        // removed rather than kept as an empty map.
        do {
            val previousReleases = mutableInstalledReleases.value
            val cached = previousReleases[descriptor.id].orEmpty()
            val filtered = cached.filterValues { it.packageKey != descriptor.packageKey }
            val nextReleases = if (filtered.isEmpty()) {
                previousReleases - descriptor.id
            } else {
                previousReleases + (descriptor.id to filtered)
            }
        } while (!mutableInstalledReleases.compareAndSet(previousReleases, nextReleases))

        do {
            val previousDownloads = mutableDownloads.value
            // Only a READY package is downgraded to FAILED; other phases are left as they are.
            val next = if (previousDownloads[descriptor.packageKey] == WebThemePackagePhase.READY) {
                previousDownloads + (descriptor.packageKey to WebThemePackagePhase.FAILED)
            } else {
                previousDownloads
            }
        } while (!mutableDownloads.compareAndSet(previousDownloads, next))

        // True only when the cleared default used this package and a landscape dashboard can still
        // be offered without it.
        if (previousDefault?.web?.packageKey != descriptor.packageKey) return false
        val snapshot = currentFavorites() ?: return false
        return canUsePublishedDefault(snapshot) &&
            runnableDashboards(DashboardDirection.LANDSCAPE, snapshot).isNotEmpty()
    }

    private fun readyFavorites(
        direction: DashboardDirection,
        snapshot: DashboardFavorites,
    ): List<DashboardStoreEntry> =
        runnable(
            snapshot,
            direction,
            mutableDownloads.value,
            mutableInstalledReleases.value,
            mutableCatalog.value,
            otherBrand,
        )

    private fun runnableDashboards(
        direction: DashboardDirection,
        snapshot: DashboardFavorites,
    ): List<DashboardStoreEntry> {
        val explicit = readyFavorites(direction, snapshot)
        if (direction != DashboardDirection.LANDSCAPE || !canUsePublishedDefault(snapshot)) return explicit
        // Fallback order is the published default, then a catalog entry without web content, then
        // the bundled catalog.
        val published = mutablePublishedDefault.value
            ?: mutableCatalog.value.entries.firstOrNull { entry ->
                entry.web == null && direction in entry.directions
            }
            ?: bundledCatalog.entries.firstOrNull { direction in it.directions }
        return listOfNotNull(published)
    }

    private fun canUsePublishedDefault(snapshot: DashboardFavorites): Boolean {
        // The published default applies only to untouched favourites: no items, revision 0, and a
        // signed-in owner's favourites already loaded.
        if (snapshot.items.isNotEmpty() || snapshot.revision != 0L || snapshot.owner != null && !snapshot.loaded) {
            return false
        }
        val key = snapshot.owner?.let(::selectionKey)
        return DashboardDirection.entries.all { direction -> preferredThemeId(key, direction) == null } &&
            legacySelection(key, usesPublishedDashboardDefault(snapshot)) == null
    }

    private fun usesPublishedDashboardDefault(snapshot: DashboardFavorites): Boolean =
        snapshot.owner != null && phoneAccount.state.value.usesPublishedDashboardDefault

    suspend fun refreshPublishedDefault() {
        defaultMutex.withLock {
            if (ApiServerSelection.coreBaseUrl(app) != baseUrl) return
            sessionChanged()
            val snapshot = currentFavorites() ?: return
            if (!canUsePublishedDefault(snapshot)) return
            val json = get("dashboard-catalog", mapOf("default_only" to "1"))
            currentCoroutineContext().ensureActive()
            // Re-checked after the network call because the server or session may have changed
            // meanwhile; a response without the key keeps the current default.
            if (!ownsDefault(snapshot) || !json.has("defaultTheme")) return
            // A present but unreadable or portrait-only default becomes null and clears the
            // published default.
            val entry = json.optJSONObject("defaultTheme")?.let { decode(it) }
                ?.takeIf { DashboardDirection.LANDSCAPE in it.directions }
            val web = entry?.web
            if (web == null) {
                mutablePublishedDefault.value = entry
                return
            }
            if (!supports(web, DashboardDirection.LANDSCAPE)) {
                mutablePublishedDefault.value = null
                return
            }
            // Keeps the old default only if it uses the same package, so a different stale package
            // is not offered while this one is prepared.
            do {
                val previous = mutablePublishedDefault.value
                val next = previous?.takeIf { it.web?.packageKey == web.packageKey }
            } while (!mutablePublishedDefault.compareAndSet(previous, next))
            // An injected preparer replaces the built-in package preparation.
            val prepared = prepareDefaultPackage?.invoke(web) ?: (webPackages.prepare(web) != null)
            currentCoroutineContext().ensureActive()
            if (!ownsDefault(snapshot)) return
            // A failed preparation clears the default.
            mutablePublishedDefault.value = entry.takeIf { prepared }
        }
    }

    // The published default still belongs to the same server and favourites session.
    private fun ownsDefault(snapshot: DashboardFavorites): Boolean =
        ApiServerSelection.coreBaseUrl(app) == baseUrl &&
            currentFavorites()?.let { it.session == snapshot.session && canUsePublishedDefault(it) } == true
}
