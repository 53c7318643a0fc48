package com.telnovel.tesla.app

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class DashboardStore internal constructor(
    app: Context,
) {
    private val app = app.applicationContext
    private val baseUrl: String
    private val otherBrand: Boolean
    
    private val mutableCatalog: MutableStateFlow<DashboardStoreCatalog>
    private val mutableFavorites: MutableStateFlow<DashboardFavorites>
    private val mutablePublishedDefault = MutableStateFlow<DashboardStoreEntry?>(null)
    private val mutableInstalledReleases = MutableStateFlow<Map<String, Map<DashboardDirection, WebV2Dashboard>>>(emptyMap())
    private val mutableSelectionVersion = MutableStateFlow(0L)
    val catalog: StateFlow<DashboardStoreCatalog>
    val favorites: StateFlow<DashboardFavorites>
    private val selection: SharedPreferences
    private val legacyPreferences: SharedPreferences

    fun selectedDashboardRoute(requestedDirection: DashboardDirection?): AppRoute.DashboardRun? {
        val state = currentFavorites() ?: return null
        val ownerKey = state.owner?.let(::selectionKey)
        val directions = requestedDirection?.let(::listOf) ?: drivingDirections(ownerKey, mutableCatalog.value, state)
        for (direction in directions) {
            val ready = runnableDashboards(direction, state)
            // Falls back to the first ready dashboard; with none ready, the next direction is
            // tried.
            val selected = ready.findByRuntimeId(preferredThemeId(ownerKey, direction))
                ?: ready.firstOrNull()
                ?: continue
            return AppRoute.DashboardRun(
                id = selected.theme.id,
                portrait = direction == DashboardDirection.PORTRAIT,
                installedOnly = true,
            )
        }
        // Legacy preferences are consulted only while favorites have never been populated: no
        // items and revision 0.
        if (state.items.isEmpty() && state.revision == 0L) {
            val migrated = legacySelection(ownerKey, usesPublishedDefault = usesPublishedDashboardDefault(state))
            if (migrated != null) {
                val catalog = mutableCatalog.value.takeIf { it.published }
                val selected = catalog?.entries?.findByRuntimeId(migrated)
                DashboardThemeSelection.legacyDrivingRoute(app, migrated, selected)?.let { route ->
                    if (requestedDirection?.let { requested -> (route.portrait == (requested == DashboardDirection.PORTRAIT)) } == false) return null
                    return route
                }
            }
        }
        return null
    }

    private fun drivingDirections(
        selectionKey: String?, catalog: DashboardStoreCatalog, snapshot: DashboardFavorites,
    ): List<DashboardDirection> {
        val preferred = preferredDirection(selectionKey)
        return if (otherBrand) {
            // The other brand only ever gets a single direction.
            listOf(otherVehicleDashboardDirection(preferred, catalog, snapshot.items))
        } else {
            // Tries the preferred direction first, then the first other direction.
            listOf(preferred, DashboardDirection.entries.first { it != preferred })
        }
    }

    suspend fun resolveInstalledDashboardRoute(
        requestedDirection: DashboardDirection? = null,
    ): AppRoute.DashboardRun? {
        sessionChanged()
        val contractSnapshot = librarySession()
        val ownerKey = contractSnapshot.owner?.let(::selectionKey)
        // A changed library session or core base URL is raised as a CancellationException, so
        // callers treat a context switch like cancellation rather than getting a route for another
        // owner or server.
        fun checkOwner(expected: DashboardLibrarySession) {
            if (librarySession() != expected || ApiServerSelection.coreBaseUrl(app) != baseUrl) {
                throw CancellationException("dashboard context changed")
            }
        }
        // Each pass works on one snapshot of favorites, catalog and selection version, and starts
        // over whenever any of them moves during verification.
        resolve@ while (true) {
            currentCoroutineContext().ensureActive()
            checkOwner(contractSnapshot)
            val favoriteSnapshot = currentFavorites() ?: return null
            val catalogSnapshot = mutableCatalog.value
            val versionSnapshot = mutableSelectionVersion.value
            val entries = favoriteSnapshot.availableEntries(catalogSnapshot, otherBrand)
            val directions = requestedDirection?.let(::listOf) ?: drivingDirections(ownerKey, catalogSnapshot, favoriteSnapshot)
            for (direction in directions) {
                val preferredId = preferredThemeId(ownerKey, direction)
                val resolvedIds = runnableDashboards(direction, favoriteSnapshot).map { it.id }.toSet()
                // Entries matching the preferred theme are tried first.
                val candidates = entries
                    .filter { direction in it.directions }
                    .sortedByDescending { it.theme.id == preferredId }
                for (entry in candidates) {
                    // An entry that is already runnable needs no verification, so the normal
                    // selection path decides the route.
                    if (entry.id in resolvedIds) return selectedDashboardRoute(requestedDirection)
                    val web = entry.web?.takeIf { it.supports(direction) } ?: continue
                    val installed = getWebPackages().verifiedInstallation(web, direction)?.descriptor
                    currentCoroutineContext().ensureActive()
                    checkOwner(contractSnapshot)
                    // Start over when favorites, catalog or selection changed during verification.
                    if (currentFavorites() !== favoriteSnapshot || mutableCatalog.value !== catalogSnapshot
                        || mutableSelectionVersion.value != versionSnapshot
                    ) continue@resolve
                    if (installed != null) {
                        // Merges into the per-package map so a verified install for one direction
                        // keeps any existing one for the other.
                        mutableInstalledReleases.update { all ->
                            all + (web.id to ((all[web.id] ?: emptyMap()) + (direction to installed)))
                        }
                        return selectedDashboardRoute(requestedDirection)
                    }
                }
            }
            // Nothing new was verified; whatever was runnable before still decides the route,
            // possibly null.
            return selectedDashboardRoute(requestedDirection)
        }
    }

    fun saveSelection(
        themeId: String, portrait: Boolean,
        expectedSession: DashboardLibrarySession? = null,
    ): Boolean {
        val snapshot = currentFavorites() ?: return false
        val owner = snapshot.owner ?: return false
        if (expectedSession != null && snapshot.session != expectedSession) return false
        val direction = if (portrait) DashboardDirection.PORTRAIT else DashboardDirection.LANDSCAPE
        // Only a theme that is a ready favorite in that direction can be saved.
        if (readyFavorites(direction, snapshot).none { it.theme.id == themeId }) return false
        persistSelection(selectionKey(owner), direction, themeId)
        return true
    }

    private fun persistSelection(key: String, direction: DashboardDirection, themeId: String) {
        selection.edit()
            .putString("$key:preferred_direction", direction.wireName)
            .putString("$key:${direction.wireName}", themeId)
            .apply()
        // Bumping the version makes an in-flight resolveInstalledDashboardRoute restart instead of
        // acting on the old choice.
        mutableSelectionVersion.update { it + 1 }
    }

    /**
     * Favorites from a stale session are hidden, which makes every public lookup return null or
     * empty.
     */
    fun currentFavorites(): DashboardFavorites? =
        mutableFavorites.value.takeIf { it.session == librarySession() }

    /**
     * Hashing base URL, brand flag and owner together keeps selections separate per server, brand
     * and owner.
     */
    private fun selectionKey(owner: String): String =
        "$baseUrl:$otherBrand:$owner".toByteArray().webV2Sha256()

    private fun legacySelection(ownerKey: String?, usesPublishedDefault: Boolean): String? =
        if (otherBrand || usesPublishedDefault) null
        else DashboardThemeSelection.legacyThemeId(legacyPreferences, baseUrl, ownerKey)
            ?.let { selection -> mutableCatalog.value.entries.findByRuntimeId(selection)?.theme?.id ?: DashboardThemeSelection.resolve(app, selection) }

    fun runnableDashboards(direction: DashboardDirection): List<DashboardStoreEntry> =
        currentFavorites()?.let { runnableDashboards(direction, it) }.orEmpty()

    fun defaultWebPackageKey(direction: DashboardDirection): WebV2PackageKey? =
        mutablePublishedDefault.value?.web?.packageKey
            ?.takeIf { direction == DashboardDirection.LANDSCAPE && currentFavorites()?.let { canUsePublishedDefault(it) } == true }

    fun runnableFavorite(id: String, direction: DashboardDirection): DashboardStoreEntry? =
        currentFavorites()?.let { favorites -> readyFavorites(direction, favorites).firstOrNull { it.id == id } }

}
