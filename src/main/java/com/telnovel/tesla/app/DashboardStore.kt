/*
 * Holds a dashboard theme catalog, a per-account favorites library, package download phases,
 * verified installed releases and a published default theme as StateFlows, and works out which
 * dashboard route to run. Catalog data comes from a bundled asset, a SharedPreferences cache and
 * the server's dashboard endpoints, while favorites go through the phone account repository under
 * a mutex. Most operations first call sessionChanged or currentFavorites so that state left from
 * another library session is reset or ignored. After each suspension they check the session and
 * server URL again. Composable helpers at the end drive session and refresh work while the
 * lifecycle is started, and resolve routes for the UI.
 */
package com.telnovel.tesla.app

import android.content.Context
import com.telnovel.tesla.data.PhoneAccountRepository
import com.telnovel.tesla.data.PhoneAccountSnapshot
import com.telnovel.tesla.network.HttpTransport
import com.telnovel.tesla.network.PhoneAccountProvider
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.sync.Mutex
import android.content.SharedPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import com.telnovel.tesla.network.DashboardLibraryAction
import org.json.JSONObject
import java.util.UUID
import org.json.JSONArray
import com.telnovel.tesla.network.PhoneAccountException
import org.json.JSONException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import android.net.Uri
import com.telnovel.tesla.model.BuiltInDashboardThemes
import com.telnovel.tesla.model.ThemeAccess
import com.telnovel.tesla.network.HttpMethod
import com.telnovel.tesla.network.HttpRequest
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.Instant
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * One store serves one server base URL and one brand, where otherBrand true means the non-Tesla
 * catalog and wire brand "other". prepareDefaultPackage, when given, replaces the package
 * repository's prepare step for the published default. libraryMutationContext builds the server
 * and brand context for an owner, and changeFavorites compares it against this store before a
 * remove or edit is sent.
 */
internal class DashboardStore(
    context: Context,
    private val baseUrl: String,
    private val otherBrand: Boolean,
    private val phoneAccount: PhoneAccountRepository,
    publicTransport: HttpTransport = UrlConnectionHttpTransport(
        readTimeoutMillis = 15_000,
        maximumResponseBytes = 2_097_152,
    ),
    private val prepareDefaultPackage: (suspend (WebV2Dashboard) -> Boolean)? = null,
    private val matchesTeslaOwner: (String) -> Boolean = ::defaultMatchesTeslaOwner,
    teslaProfileChanges: Flow<Unit> = flowOf(Unit),
    private val libraryMutationContext: (String) -> DashboardLibraryMutationContext = {
        DashboardLibraryMutationContext(
            baseUrl = baseUrl,
            vehicleBrand = if (otherBrand) "other" else "Tesla",
        )
    }
) {
    // Only the application context is kept, and it is used for preferences, assets and server
    // lookups.
    private val app = context.applicationContext

    // Every catalog GET made by get() goes through this wrapper around publicTransport.
    private val transport = LegalConsentHttpTransport(app, publicTransport)

    // These pairs are appended to every catalog query and seed every library request body.
    // substringBefore('-') keeps only the part before a suffix, so "1.5.0" stays "1.5.0" and
    // "1.5.0-rc" would become "1.5.0".
    private val parameters = mapOf(
        "platform" to "android",
        "dashboard_store_version" to "1",
        "appVersion" to "1.5.0".substringBefore('-'),
        "brand" to if (otherBrand) "other" else "tesla",
        "capabilities" to WebV2Capabilities.joinToString(","),
    )

    // Serializes refreshCatalog so that two fetches cannot interleave their catalog and cache
    // writes.
    private val catalogMutex = Mutex()

    // Serializes changeFavorites and migrateLegacySelection, so at most one library request of
    // either kind is in flight at a time.
    private val libraryMutex = Mutex()

    // Serializes refreshPublishedDefault runs.
    private val defaultMutex = Mutex()

    // Holds the raw catalog envelope under catalogKey, each owner's favorites under
    // "favorites:<selection key>", and the one-time "legacy_migration:<selection key>" markers.
    private val cache = app.getSharedPreferences("dashboard_store_v1", Context.MODE_PRIVATE)

    // The hash combines server and brand, so cached catalogs for different servers or brands never
    // overwrite each other.
    private val catalogKey = webV2Sha256("$baseUrl:$otherBrand".toByteArray())

    // This is declared above mutableCatalog because loadCachedCatalog reads it while the store is
    // still being constructed.
    private val bundledCatalog by lazy {
        loadBundledCatalog()
    }

    // Starts from the cached remote catalog merged with the bundled fallback, or from the bundled
    // catalog alone when no readable cache exists.
    private val mutableCatalog = MutableStateFlow(loadCachedCatalog())

    // Starts empty; sessionChanged replaces it with the cached list of the current session, and
    // requestFavorites replaces it with server results.
    private val mutableFavorites = MutableStateFlow(DashboardFavorites())

    // Download phase per web package key, cleared whenever the library session changes.
    private val mutableDownloads = MutableStateFlow<Map<WebV2PackageKey, WebThemePackagePhase>>(emptyMap())

    // Keyed by web dashboard id and then by direction, giving the verified installed descriptor
    // that runnable() may use instead of the catalog's descriptor.
    private val mutableInstalledReleases =
        MutableStateFlow<Map<String, Map<DashboardDirection, WebV2Dashboard>>>(emptyMap())

    // Landscape fallback entry for accounts without favorites or saved choices.
    // refreshPublishedDefault sets it, and both sessionChanged and installedReleaseMissing clear
    // it.
    private val mutablePublishedDefault = MutableStateFlow<DashboardStoreEntry?>(null)

    // The selection itself lives in SharedPreferences, which is not observable, so each
    // persistSelection bumps this counter to let collectors such as
    // rememberInstalledDashboardRoute notice a change.
    private val mutableSelectionVersion = MutableStateFlow(0L)

    val catalog: StateFlow<DashboardStoreCatalog> = mutableCatalog.asStateFlow()

    val favorites: StateFlow<DashboardFavorites> = mutableFavorites.asStateFlow()

    val downloads: StateFlow<Map<WebV2PackageKey, WebThemePackagePhase>> = mutableDownloads.asStateFlow()

    val installedReleases: StateFlow<Map<String, Map<DashboardDirection, WebV2Dashboard>>> =
        mutableInstalledReleases.asStateFlow()

    val publishedDefault: StateFlow<DashboardStoreEntry?> = mutablePublishedDefault.asStateFlow()

    val selectionVersion: StateFlow<Long> = mutableSelectionVersion.asStateFlow()

    // Created on first use, and every install check and package preparation in this store goes
    // through it.
    private val webPackages by lazy {
        WebV2CatalogRuntime.repository(app, baseUrl)
    }

    // Keys are "<selection key>:preferred_direction" plus "<selection key>:<direction wire name>"
    // holding the chosen theme id for that direction.
    private val selection = app.getSharedPreferences("dashboard_favorite_selection", Context.MODE_PRIVATE)

    // Older theme selection store, read only by legacySelection and migrateLegacySelection.
    private val legacyPreferences = DashboardThemeSelection.preferences(app)

    // Recomputed on each account state change and, on Tesla builds, on each profile change,
    // because the owner filter in librarySession depends on the profile; distinctUntilChanged
    // suppresses equal sessions.
    val librarySessions: Flow<DashboardLibrarySession> = combine(
        phoneAccount.state,
        if (otherBrand) flowOf(Unit) else teslaProfileChanges,
    ) { snapshot, _ ->
        librarySession(snapshot)
    }.distinctUntilChanged()

    /*
     * On Tesla builds, a session whose owner does not match the Tesla profile is exposed
     * without an owner.
     */
    fun librarySession(
        account: PhoneAccountSnapshot = phoneAccount.state.value,
    ): DashboardLibrarySession {
        val session = account.dashboardLibrarySession()
        return if (!otherBrand && session.owner != null && !matchesTeslaOwner(session.owner)) {
            session.copy(owner = null)
        } else {
            session
        }
    }

    // Unlike librarySession, this keeps an owner that fails the Tesla profile check.
    fun rawLibrarySession(): DashboardLibrarySession = phoneAccount.state.value.dashboardLibrarySession()

    // The given session is compared with the unfiltered session, so a Tesla session whose owner
    // was filtered out by librarySession does not match.
    fun isSmsLibrarySession(session: DashboardLibrarySession): Boolean {
        val account = phoneAccount.state.value
        return account.provider == PhoneAccountProvider.SMS && account.dashboardLibrarySession() == session
    }

    // Returns null when the owner's context points at another server or the other brand, for
    // example a context with vehicleBrand "Tesla" on an otherBrand store.
    fun previewFavoriteContext(owner: String): DashboardLibraryMutationContext? =
        libraryMutationContext(owner).takeIf {
            it.baseUrl == baseUrl && (it.vehicleBrand == "Tesla") == !otherBrand
        }

    // A null owner always yields landscape. Otherwise an explicit preferred_direction that matches
    // a wire name wins. Failing that, an older "<owner>:portrait" value of true or a non-blank
    // string means portrait, and anything else means landscape.
    private fun preferredDirection(owner: String?): DashboardDirection {
        if (owner == null) return DashboardDirection.LANDSCAPE
        // Read through the all map because the older portrait key may hold either a Boolean or a
        // String.
        val settings = selection.all
        val preferred = settings["$owner:preferred_direction"] as? String
        return DashboardDirection.entries.firstOrNull { it.wireName == preferred }
            ?: settings["$owner:portrait"].let { portrait ->
                if (portrait == true || (portrait is String && portrait.isNotBlank())) {
                    DashboardDirection.PORTRAIT
                } else {
                    DashboardDirection.LANDSCAPE
                }
            }
    }

    // The owner argument here is already a selection key, not a raw user id; a null key yields
    // null.
    private fun preferredThemeId(
        owner: String?,
        direction: DashboardDirection,
    ): String? = owner?.let { selection.all["$it:${direction.wireName}"] as? String }

    fun savedFavoriteThemeId(
        direction: DashboardDirection,
        session: DashboardLibrarySession,
    ): String? {
        // A session that is no longer the current filtered session, or one without an owner, has
        // no saved theme.
        val owner = session.owner?.takeIf { librarySession() == session } ?: return null
        return preferredThemeId(selectionKey(owner), direction)
    }

    /** Returns the direction and entry id of the theme currently chosen for the library session. */
    fun selectedCatalogTheme(): Pair<DashboardDirection, String>? {
        val account = phoneAccount.state.value
        val session = librarySession(account)
        val owner = session.owner?.let(::selectionKey)
        val current = mutableCatalog.value
        // Other-brand builds may downgrade portrait to landscape when nothing supports it, and
        // Tesla builds keep the preferred direction only if some catalog entry supports it.
        val direction = preferredDirection(owner).let {
            if (otherBrand) {
                otherVehicleDashboardDirection(it, current, currentFavorites()?.items.orEmpty())
            } else {
                it.takeIf { direction -> current.entries.any { entry -> direction in entry.directions } }
                    ?: DashboardDirection.LANDSCAPE
            }
        }
        val themes = current.entries.filter { direction in it.directions }
        val savedId = preferredThemeId(owner, direction)
        // With no saved choice the legacy selection is used, but it is skipped for signed-in
        // accounts that use the published default.
        val selectedId = savedId
            ?: legacySelection(
                owner,
                session.owner != null && account.usesPublishedDashboardDefault,
            )
        // The published default is only considered when nothing was saved, the direction is
        // landscape and the favorites state allows the default.
        val usePublishedEntry = savedId == null &&
            direction == DashboardDirection.LANDSCAPE &&
            currentFavorites()?.let { canUsePublishedDefault(it) } == true
        // The order of precedence is a saved or legacy theme matched by runtime theme id, then the
        // published default or the first native theme, then the first theme in the direction. For
        // example, with no saved id and a disallowed default, the first landscape entry is chosen.
        val selected = themes.findByRuntimeId(selectedId)
            ?: if (usePublishedEntry) {
                mutablePublishedDefault.value
                    ?: themes.firstOrNull { it.web == null }
            } else {
                null
            }
            ?: themes.firstOrNull()
        return selected?.let { direction to it.id }
    }

    // Returns null when the current session has no favorites. Otherwise each candidate direction
    // is tried in order, and in each the preferred theme wins over the first runnable dashboard.
    fun selectedDashboardRoute(requestedDirection: DashboardDirection?): AppRoute.DashboardRun? {
        val state = currentFavorites() ?: return null
        val ownerKey = state.owner?.let(::selectionKey)
        // An explicit requested direction restricts the search to that direction alone.
        val directions = requestedDirection?.let(::listOf) ?: drivingDirections(ownerKey, mutableCatalog.value, state)
        for (direction in directions) {
            val ready = runnableDashboards(direction, state)
            val selected = ready.findByRuntimeId(preferredThemeId(ownerKey, direction))
                ?: ready.firstOrNull()
                ?: continue
            return AppRoute.DashboardRun(
                themeId = selected.theme.id,
                portrait = direction == DashboardDirection.PORTRAIT,
                fromFavorites = true,
            )
        }
        // Only a library that was never loaded with items or revisions falls back to the legacy
        // route, so a user who emptied their library is not sent to an old theme.
        if (state.items.isEmpty() && state.revision == 0L) {
            val migrated = legacySelection(ownerKey, usesPublishedDefault = usesPublishedDashboardDefault(state))
            if (migrated != null) {
                val catalog = mutableCatalog.value.takeIf { it.published }
                val selected = catalog?.entries?.findByRuntimeId(migrated)
                // The legacy route resolves against the catalog only when the catalog is a
                // published one.
                DashboardThemeSelection.legacyDrivingRoute(app, migrated, selected)?.let { route ->
                    if (requestedDirection?.let { requested -> (route.portrait == (requested == DashboardDirection.PORTRAIT)) } == false) return null
                    return route
                }
            }
        }
        return null
    }

    // Tesla builds try the preferred direction and then the other one, so PORTRAIT gives
    // [PORTRAIT, LANDSCAPE]. Other-brand builds try a single direction.
    private fun drivingDirections(
        selectionKey: String?, catalog: DashboardStoreCatalog, snapshot: DashboardFavorites,
    ): List<DashboardDirection> {
        val preferred = preferredDirection(selectionKey)
        return if (otherBrand) {
            listOf(otherVehicleDashboardDirection(preferred, catalog, snapshot.items))
        } else {
            listOf(preferred, DashboardDirection.entries.first { it != preferred })
        }
    }

    // Before choosing a route, it verifies installed packages for favorites that are not yet
    // runnable, records each verified release, and then delegates the choice to
    // selectedDashboardRoute.
    suspend fun resolveInstalledDashboardRoute(
        requestedDirection: DashboardDirection? = null,
    ): AppRoute.DashboardRun? {
        // Aligns the favorites state with the current session before it is snapshotted.
        sessionChanged()
        val contractSnapshot = librarySession()
        val ownerKey = contractSnapshot.owner?.let(::selectionKey)
        // A session or server change is reported as a CancellationException, so callers treat it
        // like cancellation rather than a failure.
        fun checkOwner(expected: DashboardLibrarySession) {
            if (librarySession() != expected || ApiServerSelection.coreBaseUrl(app) != baseUrl) {
                throw CancellationException("dashboard context changed")
            }
        }
        resolve@ while (true) {
            currentCoroutineContext().ensureActive()
            checkOwner(contractSnapshot)
            val favoriteSnapshot = currentFavorites() ?: return null
            val catalogSnapshot = mutableCatalog.value
            val versionSnapshot = mutableSelectionVersion.value
            // For Tesla builds native favorites come from the cache and are not re-resolved,
            // because otherBrand is passed as requirePublishedNative.
            val entries = favoriteSnapshot.availableEntries(catalogSnapshot, otherBrand)
            val directions = requestedDirection?.let(::listOf) ?: drivingDirections(ownerKey, catalogSnapshot, favoriteSnapshot)
            for (direction in directions) {
                val preferredId = preferredThemeId(ownerKey, direction)
                // These dashboards are already runnable without any install check.
                val resolvedIds = runnableDashboards(direction, favoriteSnapshot).map { it.id }.toSet()
                // Entries matching the preferred theme are tried first.
                val candidates = entries
                    .filter { direction in it.directions }
                    .sortedByDescending { it.theme.id == preferredId }
                for (entry in candidates) {
                    // A candidate that is already runnable needs no verification, so selection is
                    // done right away.
                    if (entry.id in resolvedIds) return selectedDashboardRoute(requestedDirection)
                    // Native entries, and web entries that do not support this direction, are
                    // skipped here.
                    val web = entry.web?.takeIf { it.supports(direction) } ?: continue
                    // This may suspend, which is why the session, flows and version are all
                    // checked again right after it.
                    val installed = webPackages.verifiedInstallation(web, direction)?.descriptor
                    currentCoroutineContext().ensureActive()
                    checkOwner(contractSnapshot)
                    // Start over when favorites, catalog or selection changed during verification.
                    if (currentFavorites() !== favoriteSnapshot || mutableCatalog.value !== catalogSnapshot
                        || mutableSelectionVersion.value != versionSnapshot
                    ) continue@resolve
                    if (installed != null) {
                        // Recording the verified descriptor lets runnable() treat this favorite as
                        // runnable in this direction.
                        mutableInstalledReleases.update { all ->
                            all + (web.id to ((all[web.id] ?: emptyMap()) + (direction to installed)))
                        }
                        return selectedDashboardRoute(requestedDirection)
                    }
                }
            }
            // Reached when no candidate could be verified, and selection then runs over whatever
            // is already runnable.
            return selectedDashboardRoute(requestedDirection)
        }
    }

    // Returns false without writing when there are no current favorites, no owner, an unexpected
    // session, or when the theme is not among the ready favorites for that orientation.
    fun saveSelection(
        themeId: String, portrait: Boolean,
        expectedSession: DashboardLibrarySession? = null,
    ): Boolean {
        val snapshot = currentFavorites() ?: return false
        val owner = snapshot.owner ?: return false
        if (expectedSession != null && snapshot.session != expectedSession) return false
        val direction = if (portrait) DashboardDirection.PORTRAIT else DashboardDirection.LANDSCAPE
        if (readyFavorites(direction, snapshot).none { it.theme.id == themeId }) return false
        persistSelection(selectionKey(owner), direction, themeId)
        return true
    }

    // The preferred direction and that direction's theme are written together, and apply()
    // persists them asynchronously. The version bump comes after the in-memory edit, so readers
    // already see the new values.
    private fun persistSelection(key: String, direction: DashboardDirection, themeId: String) {
        selection.edit()
            .putString("$key:preferred_direction", direction.wireName)
            .putString("$key:${direction.wireName}", themeId)
            .apply()
        mutableSelectionVersion.update { it + 1 }
    }

    // Null whenever the held favorites belong to another session; callers that need fresh state
    // call sessionChanged first.
    fun currentFavorites(): DashboardFavorites? =
        mutableFavorites.value.takeIf { it.session == librarySession() }

    // The hash scopes every selection and favorites key to one server, brand and owner, and the
    // raw owner id does not appear in the key.
    private fun selectionKey(owner: String): String =
        webV2Sha256("$baseUrl:$otherBrand:$owner".toByteArray())

    // Other-brand builds and published-default accounts never use a legacy choice. Otherwise the
    // stored id is mapped to a catalog runtime theme id, or, failing that, through
    // DashboardThemeSelection.resolve.
    private fun legacySelection(ownerKey: String?, usesPublishedDefault: Boolean): String? =
        if (otherBrand || usesPublishedDefault) null
        else DashboardThemeSelection.legacyThemeId(legacyPreferences, baseUrl, ownerKey)
            ?.let { selection -> mutableCatalog.value.entries.findByRuntimeId(selection)?.theme?.id ?: DashboardThemeSelection.resolve(app, selection) }

    // Returns an empty list when the current session has no favorites.
    fun runnableDashboards(direction: DashboardDirection): List<DashboardStoreEntry> =
        currentFavorites()?.let { runnableDashboards(direction, it) }.orEmpty()

    // Only landscape can use the published default, so any other direction, or a state that
    // disallows the default, returns null.
    fun defaultWebPackageKey(direction: DashboardDirection): WebV2PackageKey? =
        mutablePublishedDefault.value?.web?.packageKey
            ?.takeIf { direction == DashboardDirection.LANDSCAPE && currentFavorites()?.let { canUsePublishedDefault(it) } == true }

    fun runnableFavorite(id: String, direction: DashboardDirection): DashboardStoreEntry? =
        currentFavorites()?.let { favorites -> readyFavorites(direction, favorites).firstOrNull { it.id == id } }

    // Combines catalog descriptors with verified installed ones, and distinct() drops equal
    // duplicates.
    fun webDashboards(): List<WebV2Dashboard> =
        (mutableCatalog.value.entries.mapNotNull { it.web } +
            mutableInstalledReleases.value.values.flatMap { it.values }).distinct()

    // The result is UNSUPPORTED when no catalog entry has the package, SIGN_IN_REQUIRED without an
    // owner, and ALREADY_SAVED when the entry is in the list. Otherwise the entry is added, with
    // any non-cancellation failure reported as UNSUPPORTED.
    suspend fun saveWebDashboard(dashboard: WebV2Dashboard): DashboardStoreMutationResult {
        val entry = mutableCatalog.value.entries.firstOrNull { it.web?.packageKey == dashboard.packageKey }
            ?: return DashboardStoreMutationResult.UNSUPPORTED
        val snapshot = currentFavorites()
        if (snapshot?.owner == null) return DashboardStoreMutationResult.SIGN_IN_REQUIRED
        if (snapshot.items.any { it.id == entry.id }) return DashboardStoreMutationResult.ALREADY_SAVED
        return try {
            setFavorite(entry.id, true, expectedSession = snapshot.session)
            DashboardStoreMutationResult.SAVED
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            DashboardStoreMutationResult.UNSUPPORTED
        }
    }

    // Does nothing without an owner or a catalog entry for the key, and does not require the entry
    // to be a favorite.
    fun setDefaultWebDashboard(key: WebV2PackageKey, direction: DashboardDirection) {
        val owner = currentFavorites()?.owner ?: return
        val entry = mutableCatalog.value.entries.firstOrNull { it.web?.packageKey == key } ?: return
        persistSelection(selectionKey(owner), direction, entry.theme.id)
    }

    // The selection is written only when an entry and an owner both exist and the stored theme
    // differs. The third field reports whether the entry id differs from its theme id.
    fun savePublishedDefaultAsDefault(direction: DashboardDirection): DashboardPublishedDefaultSave {
        val entry = mutablePublishedDefault.value
        val owner = currentFavorites()?.owner
        val changed = entry != null && owner != null && preferredThemeId(selectionKey(owner), direction) != entry.theme.id
        if (changed) persistSelection(selectionKey(owner!!), direction, entry!!.theme.id)
        return DashboardPublishedDefaultSave(entry?.theme?.id, changed, entry != null && entry.id != entry.theme.id)
    }

    fun favoriteEntry(cached: DashboardStoreEntry, catalog: DashboardStoreCatalog): DashboardStoreEntry? =

        catalog.favoriteEntry(cached, otherBrand)

    // Returns false right away when the descriptor or the active server differs from this store.
    // Each of the three compare-and-set loops recomputes from the latest value, so concurrent
    // updates made between read and write are not lost.
    fun installedReleaseMissing(descriptor: WebV2Dashboard): Boolean {
        if (descriptor.baseUrl != baseUrl || ApiServerSelection.coreBaseUrl(app) != baseUrl) {
            return false
        }

        var previousDefault: DashboardStoreEntry?
        do {
            previousDefault = mutablePublishedDefault.value
            // After the loop, previousDefault holds the value that was actually replaced, which is
            // what the check below relies on.
            val nextDefault = previousDefault?.takeIf { it.web?.packageKey != descriptor.packageKey }
        } while (!mutablePublishedDefault.compareAndSet(previousDefault, nextDefault))

        do {
            val previousReleases = mutableInstalledReleases.value
            val cached = previousReleases[descriptor.id].orEmpty()
            // Only releases of this package are removed, and an id left with no directions is
            // removed entirely.
            val filtered = cached.filterValues { it.packageKey != descriptor.packageKey }
            val nextReleases = if (filtered.isEmpty()) {
                previousReleases - descriptor.id
            } else {
                previousReleases + (descriptor.id to filtered)
            }
        } while (!mutableInstalledReleases.compareAndSet(previousReleases, nextReleases))

        do {
            val previousDownloads = mutableDownloads.value
            // A package marked READY is demoted to FAILED so that runnable() no longer accepts it.
            val next = if (previousDownloads[descriptor.packageKey] == WebThemePackagePhase.READY) {
                previousDownloads + (descriptor.packageKey to WebThemePackagePhase.FAILED)
            } else {
                previousDownloads
            }
        } while (!mutableDownloads.compareAndSet(previousDownloads, next))

        // Returns true only when the dropped default was this package and a landscape dashboard
        // can still run through the default path.
        if (previousDefault?.web?.packageKey != descriptor.packageKey) return false
        val snapshot = currentFavorites() ?: return false
        return canUsePublishedDefault(snapshot) &&
            runnableDashboards(DashboardDirection.LANDSCAPE, snapshot).isNotEmpty()
    }

    private fun readyFavorites(
        direction: DashboardDirection,
        snapshot: DashboardFavorites,
    ): List<DashboardStoreEntry> =
        snapshot.runnable(
            direction,
            mutableDownloads.value,
            mutableInstalledReleases.value,
            mutableCatalog.value,
            otherBrand,
        )

    // When the default is allowed, the explicit list is empty anyway. In that case the result is
    // one landscape entry: the published default, else the first native catalog entry, else the
    // first bundled entry.
    private fun runnableDashboards(
        direction: DashboardDirection,
        snapshot: DashboardFavorites,
    ): List<DashboardStoreEntry> {
        val explicit = readyFavorites(direction, snapshot)
        if (direction != DashboardDirection.LANDSCAPE || !canUsePublishedDefault(snapshot)) return explicit
        val published = mutablePublishedDefault.value
            ?: mutableCatalog.value.entries.firstOrNull { entry ->
                entry.web == null && direction in entry.directions
            }
            ?: bundledCatalog.entries.firstOrNull { direction in it.directions }
        return listOfNotNull(published)
    }

    private fun canUsePublishedDefault(snapshot: DashboardFavorites): Boolean {
        // Any item, any nonzero revision, or an owned list that has not loaded yet blocks the
        // default. For example, a signed-in user whose list is still loading gets false.
        if (snapshot.items.isNotEmpty() || snapshot.revision != 0L || snapshot.owner != null && !snapshot.loaded) {
            return false
        }
        val key = snapshot.owner?.let(::selectionKey)
        // A theme saved for any direction, or a legacy choice, also blocks the default.
        return DashboardDirection.entries.all { direction -> preferredThemeId(key, direction) == null } &&
            legacySelection(key, usesPublishedDashboardDefault(snapshot)) == null
    }

    private fun usesPublishedDashboardDefault(snapshot: DashboardFavorites): Boolean =
        snapshot.owner != null && phoneAccount.state.value.usesPublishedDashboardDefault

    // Fetches only the server's default theme and publishes it when it is native, or when its web
    // package could be prepared, while the same session can still use the default.
    suspend fun refreshPublishedDefault() {
        defaultMutex.withLock {
            // Checks the server first, and stops if the store no longer belongs to the active one.
            if (ApiServerSelection.coreBaseUrl(app) != baseUrl) return
            sessionChanged()
            val snapshot = currentFavorites() ?: return
            if (!canUsePublishedDefault(snapshot)) return
            // This is a network call, so ownership is checked again after it returns.
            val json = get("dashboard-catalog", mapOf("default_only" to "1"))
            currentCoroutineContext().ensureActive()
            // A response without defaultTheme leaves the current value untouched.
            if (!ownsDefault(snapshot) || !json.has("defaultTheme")) return
            // A decoded entry without landscape becomes null and so clears the default in the next
            // branch.
            val entry = json.optJSONObject("defaultTheme")?.let { it.decode() }
                ?.takeIf { DashboardDirection.LANDSCAPE in it.directions }
            val web = entry?.web
            // A native entry, or a null one, is published immediately because there is no package
            // to prepare.
            if (web == null) {
                mutablePublishedDefault.value = entry
                return
            }
            if (!web.supports(DashboardDirection.LANDSCAPE)) {
                mutablePublishedDefault.value = null
                return
            }
            // An existing default is kept during preparation only if it is the same package, so
            // the old theme is not shown as a different package.
            do {
                val previous = mutablePublishedDefault.value
                val next = previous?.takeIf { it.web?.packageKey == web.packageKey }
            } while (!mutablePublishedDefault.compareAndSet(previous, next))
            // A null result from the repository's prepare counts as failure.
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

    // Each pass fetches tabs and then the catalog. return@repeat starts the next pass on a
    // revision mismatch, and return@withLock leaves the lock after a successful pass. Two
    // mismatches throw and keep the old catalog.
    suspend fun refreshCatalog() {
        catalogMutex.withLock {
            // Tabs and catalog are fetched separately; retry once if their revisions disagree.
            repeat(2) {
                val meta = get("dashboard-tabs") as JSONObject
                val catalog = get("dashboard-catalog") as JSONObject
                val revision = meta.opt("catalogRevision") as? String
                // A missing or blank revision counts as a mismatch.
                if (revision.isNullOrBlank() || revision != catalog.opt("catalogRevision")) return@repeat
                val entries = catalog.getJSONArray("themes")
                val tabs = meta.getJSONArray("orientations")
                val publicCatalog = decodeCatalog(entries, tabs)
                // A catalog with no themes and no category besides "all" is rejected rather than
                // replacing the current one.
                if (
                    publicCatalog.entries.isEmpty() &&
                    !publicCatalog.tabs.values.any { tab -> tab.categories.any { it.id != "all" } }
                ) throw IllegalStateException("dashboard_android_catalog_unavailable")
                mutableCatalog.value = publicCatalog.withNativeMinimalFallback(bundledCatalog)
                // The raw arrays are cached, not the decoded catalog, so loadCachedCatalog decodes
                // them again with the current rules and brand.
                cache.edit().putString(catalogKey, JSONObject().put("themes", entries).put("orientations", tabs).toString()).apply()
                return@withLock
            }
            throw IllegalStateException("dashboard_catalog_revision_mismatch")
        }
        // Runs after the catalog lock is released and only when the refresh did not throw.
        migrateLegacySelection()
    }

    // Does nothing while the session is unchanged. On a change it drops downloads, releases and
    // the default, then loads that owner's cached favorites; a cache that fails to decode falls
    // back to the empty list.
    fun sessionChanged() {
        val session = librarySession()
        if (mutableFavorites.value.session == session) return
        val empty = DashboardFavorites(session.owner, session.generation)
        mutableDownloads.value = emptyMap()
        mutableInstalledReleases.value = emptyMap()
        mutablePublishedDefault.value = null
        val favorites =
            session.owner?.let {
                runCatching { cache.getString("favorites:" + selectionKey(it), null)?.let { cached -> decodeFavorites(JSONObject(cached), empty) } ?: empty }.getOrDefault(empty)
            } ?: empty
        mutableFavorites.value = favorites
    }

    // Lists the library from the server, then tries the legacy migration against the fresh list.
    suspend fun refreshFavorites() {
        changeFavorites(DashboardLibraryAction.LIST)
        migrateLegacySelection()
    }

    // Tesla builds only. Failures are swallowed by runDashboardStoreRequest, and the marker is
    // left unset so a later refresh can try again.
    private suspend fun migrateLegacySelection() {
        if (otherBrand) return
        runDashboardStoreRequest { libraryMutex.withLock {
            // Requires a loaded list and an account that does not use the published default.
            val current = currentFavorites()?.takeIf { it.loaded && !usesPublishedDashboardDefault(it) } ?: return@withLock
            val owner = current.owner ?: return@withLock
            val key = selectionKey(owner)
            val marker = "legacy_migration:$key"
            // The marker makes the import happen once per selection key, and a server switch stops
            // it.
            if (cache.getBoolean(marker, false) || ApiServerSelection.coreBaseUrl(app) != baseUrl) return@withLock
            val legacyThemeId = DashboardThemeSelection.legacyThemeId(legacyPreferences, baseUrl, key) ?: return@withLock
            // The legacy theme must exist in the current catalog, matched by runtime theme id.
            val legacy = catalog.value.entries.findByRuntimeId(legacyThemeId) ?: return@withLock
            // A failed claim stops the migration, and it is skipped for that call.
            if (!DashboardThemeSelection.claimLegacyTheme(legacyPreferences, baseUrl, key, legacyThemeId)) return@withLock
            val body = JSONObject(parameters)
                .put("library_resource_version", 1)
                .put("migrationId", "legacy-v1")
                .put("items", JSONArray())
                .put("selectedThemeId", legacy.id)
                .put("requestId", UUID.nameUUIDFromBytes("legacy-v1:$key:${legacy.id}".toByteArray()).toString())
            // Only a native legacy theme may fall back to the older client format.
            val saved = requestFavorites(DashboardLibraryAction.IMPORT, body, current, legacy.web == null)
            // A session or server change during the import leaves the marker unset.
            if (!owns(saved) || ApiServerSelection.coreBaseUrl(app) != baseUrl) return@withLock
            // The legacy theme is only applied when the import kept it and no direction has a choice yet.
            if (saved.items.any { it.available && it.id == legacy.id } &&
                DashboardThemeSelection.legacyThemeId(legacyPreferences, baseUrl, key) == legacyThemeId &&
                DashboardDirection.entries.all { preferredThemeId(key, it) == null }
            ) persistSelection(key, legacy.defaultDrivingDirection, legacy.theme.id)
            // The marker is set even when the import dropped the theme or a choice already
            // existed.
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
        // Without a supplied attempt, a new analytics attempt named for add or remove is created.
        val analytics = attempt ?: dashboardFavoriteAttempt(id, favorite, "dashboard_library")
        analytics.step("save")
        try {
            // Cancellation is reported as "cancelled" and rethrown; other failures are reported
            // with a mapped reason and rethrown.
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
        // The count field records how many themes are being removed.
        val analytics = AnalyticsAttempt(
            "dashboard_library_edit",
            mapOf("feature" to "dashboard_library", "source" to "dashboard_library", "count" to removedIds.size.toString()),
        )
        try {
            // The server receives the full new order, the removed ids and the revision the edit
            // was based on.
            changeFavorites(
                DashboardLibraryAction.EDIT,
                edit = JSONObject()
                    .put("orderedThemeIds", JSONArray(orderedIds))
                    .put("removedThemeIds", JSONArray(removedIds))
                    .put("expectedRevision", original.revision)
                    .put("requestId", requestId),
                expectedSession = original.session,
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

    /**
     * Changes the favorites list under the library mutex, checking the session and the
     * ownership of the library before the edit is sent.
     */
    private suspend fun changeFavorites(
        action: DashboardLibraryAction,
        id: String? = null,
        expectedSession: DashboardLibrarySession? = null,
        edit: JSONObject? = null,
        ownsRequest: () -> Boolean = { true }
    ) {
        // The context is captured before the mutex is taken, and only for REMOVE and EDIT with an
        // owned expected session, so a context change while waiting makes ownsContext fail.
        val mutationContext = when {
            action.readsBackAfterFailure && expectedSession != null ->
                expectedSession.owner?.let(libraryMutationContext)

            else -> null
        }
        libraryMutex.withLock {
            // The request still owns the library and, if a mutation context was taken,
            // that context still matches this store and the owner.
            fun ownsContext(owner: String): Boolean =
                ownsRequest() && (mutationContext == null ||
                    mutationContext.baseUrl == baseUrl &&
                    (mutationContext.vehicleBrand != "Tesla") == otherBrand &&
                    libraryMutationContext(owner) == mutationContext)

            /** Requires: ownership is checked while the serialized library mutex is held. */
            if (!ownsRequest()) throw CancellationException("dashboard_preview_changed")
            // Syncs the favorites state with the session before it is compared against the
            // expected session.
            sessionChanged()
            val current = currentFavorites() ?: throw PhoneAccountException("dashboard_library_conflict", 409)
            if (expectedSession != null && current.session != expectedSession) {
                throw PhoneAccountException("dashboard_library_conflict", 409)
            }
            val owner = current.owner
            // Without an owner, LIST returns quietly. Other actions fail with 409 when the raw
            // account has an owner that the Tesla filter removed, and with 401 otherwise.
            if (owner == null) {
                if (action != DashboardLibraryAction.LIST) {
                    if (phoneAccount.state.value.dashboardLibrarySession().owner != null) {
                        throw PhoneAccountException("dashboard_tesla_account_mismatch", 409)
                    }
                    throw PhoneAccountException("phone_session_required", 401)
                }
                return
            }
            if (!ownsContext(owner)) {
                throw PhoneAccountException("dashboard_library_conflict", 409)
            }
            val body = JSONObject(parameters).put("library_resource_version", 1)
            if (id != null) {
                // Each single-theme request gets a fresh random request id.
                body.put("themeId", id).put("requestId", UUID.randomUUID().toString())
            }
            // Edit fields are copied last and replace any base fields with the same key.
            edit?.keys()?.forEach { key -> body.put(key, edit.get(key)) }
            if (action == DashboardLibraryAction.REMOVE) {
                body.put("expectedRevision", current.revision)
            }
            val catalog = mutableCatalog.value
            // Only ADD of a web theme is denied the older-client retry, and adding a native
            // catalog entry still allows it.
            val allowOlderClient = action != DashboardLibraryAction.ADD ||
                catalog.entries.any { it.id == id && it.web == null }
            runDashboardLibraryMutationWithReadback(
                action,
                { ownsContext(owner) && currentFavorites()?.session == current.session },
                {
                    val latest = currentFavorites()?.takeIf { it.session == current.session }
                        ?: error("dashboard_account_changed")
                    val readBack = JSONObject(parameters)
                    // requestFavorites may remove the version field during the mutation, so the
                    // read-back only sends it if the mutation did not fall back.
                    if (body.has("library_resource_version")) {
                        readBack.put("library_resource_version", 1)
                    }
                    // The read-back is a plain LIST against the latest favorites, with no
                    // older-client retry.
                    requestFavorites(
                        action = DashboardLibraryAction.LIST,
                        body = readBack,
                        current = latest,
                        allowOlderClient = false,
                        ownsContext = { ownsContext(owner) }
                    )
                },
                {
                    requestFavorites(
                        action = action,
                        body = body,
                        current = current,
                        allowOlderClient = allowOlderClient,
                        ownsContext = { ownsContext(owner) }
                    )
                }
            )
        }
    }

    // The owner must be non-null, and requireNotNull throws otherwise. The returned favorites are
    // written to the flow and the cache only when they differ from current.
    private suspend fun requestFavorites(
        action: DashboardLibraryAction,
        body: JSONObject,
        current: DashboardFavorites,
        allowOlderClient: Boolean,
        ownsContext: () -> Boolean = { true },
    ): DashboardFavorites {
        // Fails when the coroutine was cancelled or the caller no longer owns the request.
        fun checkContext(context: CoroutineContext, ownsContext: () -> Boolean) {
            context.ensureActive()
            check(ownsContext()) { "dashboard_account_changed" }
        }

        val context = coroutineContext
        checkContext(context, ownsContext)
        val owner = requireNotNull(current.owner)
        // A body sent without the version field is already treated as native-only.
        var androidNativeOnly = !body.has("library_resource_version")
        val result = try {
            phoneAccount.dashboardLibrary(action, body, owner, current.generation)
        } catch (error: PhoneAccountException) {
            // Only a dashboard_client_invalid failure with the retry allowed is retried; every
            // other failure is rethrown.
            if (
                error.reasonCode != "dashboard_client_invalid" ||
                !allowOlderClient
            ) {
                throw error
            }
            checkContext(context, ownsContext)
            check(owns(current)) { "dashboard_account_changed" }
            // Retry as an older client that does not know the resource version field.
            body.remove("library_resource_version")
            androidNativeOnly = true
            phoneAccount.dashboardLibrary(action, body, owner, current.generation)
        }
        checkContext(context, ownsContext)
        // The flag travels with the result so that decodeFavorites drops web themes from a
        // native-only response.
        result.put("androidNativeOnly", androidNativeOnly)
        // The session is synced before the ownership check, so a session change during the request
        // fails here instead of overwriting another account's list.
        sessionChanged()
        check(owns(current)) { "dashboard_account_changed" }
        val favorites = decodeFavorites(result, current)
        // An identical instance means the response was older than the held revision, so nothing is
        // written.
        if (favorites === current) {
            return current
        }
        mutableFavorites.value = favorites
        // Only the fields decodeFavorites reads are cached, so sessionChanged can decode them
        // later.
        val cachedResult = JSONObject()
            .put("libraryRevision", favorites.revision)
            .put("libraryItems", result.getJSONArray("libraryItems"))
            .put("androidNativeOnly", androidNativeOnly)
        cache
            .edit()
            .putString("favorites:${selectionKey(owner)}", cachedResult.toString())
            .apply()
        return favorites
    }

    // A revision that is missing, not a number, or negative is rejected. An older revision returns
    // current unchanged; for example, held 5 and received 4 keeps the current list. An equal or
    // newer revision replaces the items and marks the list loaded.
    @Throws(JSONException::class)
    private fun decodeFavorites(
        result: JSONObject,
        current: DashboardFavorites,
    ): DashboardFavorites {
        val revision = result.opt("libraryRevision") as? Number
            ?: error("dashboard_library_invalid")
        val nextRevision = revision.toLong()
        if (nextRevision < 0) {
            error("dashboard_library_invalid")
        }
        if (nextRevision < current.revision) {
            return current
        }
        val entries = result.getJSONArray("libraryItems")
        val items = entries.objects().mapNotNull { item ->
            val id = item.optString("themeId").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Only a JSON true counts as available.
            val available = item.opt("available") == true
            val themePayload = item.optJSONObject("theme")
            val decodedIdentity = themePayload
                ?.let { it.decode() }
                ?.takeIf { entry -> entry.id == id }
            val decoded = decodedIdentity?.takeIf { entry ->
                !result.optBoolean("androidNativeOnly") || entry.web == null
            }
            // Keep the previously known entry when the server sent no usable theme.
            val cached = decoded
                ?: current.items.find { it.id == id }?.entry
            // An item whose theme could not be decoded this time stays listed with its older entry
            // but is marked unavailable.
            DashboardFavorite(
                id = id,
                entry = cached,
                available = available && decoded != null,
            )
        }.distinctBy { it.id }
        return current.copy(
            revision = nextRevision,
            items = items,
            loaded = true,
        )
    }

    /*
     * Downloads and verifies the web package of an available favorite, records the verified
     * releases per direction and updates the download status. A cancelled run resets the
     * status to NOT_INSTALLED while the favorites snapshot is still current.
     */
    suspend fun prepareFavorite(id: String, retry: Boolean, expectedSession: DashboardLibrarySession?) {
        val favorites = currentFavorites() ?: return
        if (expectedSession != null && favorites.session != expectedSession) return
        val entry = favorites.items
            .firstOrNull { it.id == id && it.available }
            ?.entry
            ?.let { favoriteEntry(it, mutableCatalog.value) }
            ?: return
        val descriptor = entry.web ?: return
        // A package that is downloading, ready, or failed without a retry request is left alone.
        val phase = mutableDownloads.value[descriptor.packageKey]
        if (phase == WebThemePackagePhase.DOWNLOADING ||
            phase == WebThemePackagePhase.READY ||
            (phase == WebThemePackagePhase.FAILED && !retry)
        ) return

        // True while the server, the session and the favorite's package still match this run.
        fun isCurrentRelease(): Boolean =
            ApiServerSelection.coreBaseUrl(app) == baseUrl && owns(favorites) &&
                mutableFavorites.value.items.any { favorite ->
                    favorite.id == id && favorite.available &&
                        favorite.entry?.let { favoriteEntry(it, mutableCatalog.value) }?.web?.packageKey == descriptor.packageKey
                }

        setDownloadStatus(descriptor, WebThemePackagePhase.DOWNLOADING)
        // Only directions the descriptor supports are checked and recorded.
        val directions = DashboardDirection.entries.filter { descriptor.supports(it) }
        val prepared: Boolean
        try {
            // Existing verified installs are collected before deciding whether a download is
            // needed.
            val installed = directions.mapNotNull { direction ->
                webPackages.verifiedInstallation(descriptor, direction)?.descriptor?.let { direction to it }
            }.toMap()
            // A release that is no longer current counts as unprepared, and the final step removes
            // its phase.
            prepared = if (!isCurrentRelease()) {
                false
            } else {
                mutableInstalledReleases.update {
                    // An empty result removes the id, so stale releases are not used.
                    if (installed.isEmpty()) it - descriptor.id else it + (descriptor.id to installed)
                }
                // No download happens when an installed release already equals this descriptor.
                installed.values.contains(descriptor) || webPackages.prepare(descriptor) != null
            }
        } catch (e: CancellationException) {
            // The phase is reset only while the same session still owns the favorites.
            if (owns(favorites)) {
                setDownloadStatus(descriptor, WebThemePackagePhase.NOT_INSTALLED)
            }
            throw e
        }

        // Syncs the session first, so a session change during the download is detected before
        // state is written.
        sessionChanged()
        if (owns(favorites)) {
            if (isCurrentRelease()) {
                if (prepared) {
                    // Success maps every supported direction to this descriptor.
                    val releases = directions.associateWith { descriptor }
                    mutableInstalledReleases.update { it + (descriptor.id to releases) }
                }
                setDownloadStatus(
                    descriptor,
                    if (prepared) WebThemePackagePhase.READY else WebThemePackagePhase.FAILED
                )
            } else {
                // The phase is dropped when the favorite's package changed or was removed.
                mutableDownloads.update { it - descriptor.packageKey }
            }
        }
    }

    private fun setDownloadStatus(descriptor: WebV2Dashboard, phase: WebThemePackagePhase) {
        mutableDownloads.update { it + (descriptor.packageKey to phase) }
    }

    // True when the current session's favorites have the same session as the snapshot.
    private fun owns(snapshot: DashboardFavorites): Boolean =
        currentFavorites()?.session == snapshot.session

    // The path is resolved under "/speed/" of the base URL, and the shared parameters and the
    // query are all appended as query parameters.
    private suspend fun get(path: String, query: Map<String, String> = emptyMap()): JSONObject {
        val target = Uri.parse("$baseUrl/speed/$path").buildUpon()
        (parameters + query).forEach { (key, value) -> target.appendQueryParameter(key, value) }
        val response = transport.execute(HttpRequest(HttpMethod.GET, target.build().toString()))
        // A body that is not JSON throws JSONException here, before the status is checked.
        val data = JSONObject(response.bodyUtf8)
        // A non-200 status, an ok value other than true, or a contractVersion other than 1 all
        // fail with IllegalStateException.
        if (response.statusCode != 200 || data.opt("ok") != true || data.opt("contractVersion") != 1) throw IllegalStateException("Check failed.")
        return data
    }

    // Any missing or malformed cache falls back to the bundled catalog alone.
    private fun loadCachedCatalog(): DashboardStoreCatalog {
        val cached = runCatching {
            val stored = cache.getString(catalogKey, null) ?: return@runCatching null
            val envelope = JSONObject(stored)
            decodeCatalog(envelope.getJSONArray("themes"), envelope.getJSONArray("orientations"))
        }.getOrNull()
        return cached?.withNativeMinimalFallback(bundledCatalog) ?: bundledCatalog
    }

    // The asset entries decode with seed set, so their image URLs are rebased onto baseUrl. A
    // missing or broken asset yields an empty catalog.
    private fun loadBundledCatalog(): DashboardStoreCatalog = runCatching {
        app.assets.open("dashboard_store_native_catalog.json").bufferedReader().use { reader ->
            val manifest = JSONArray(reader.readText())
            val entries = manifest.objects().mapNotNull { it.decode(seed = true) }
            val categories = DashboardStoreCategory("all", "全部")
            // Landscape gets "all" plus "minimal" and portrait gets only "all", which is where
            // withNativeMinimalFallback finds its category.
            DashboardStoreCatalog(entries, mapOf(
                DashboardDirection.LANDSCAPE to DashboardStoreTab("all", listOf(categories, DashboardStoreCategory("minimal", "极简"))),
                DashboardDirection.PORTRAIT to DashboardStoreTab("all", listOf(categories))
            ))
        }
    }.getOrDefault(DashboardStoreCatalog())

    // Orientations without a known wire name are skipped, and a later tab for the same direction
    // replaces an earlier one in toMap.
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
            // A default category id that is missing from the category list becomes "all".
            val defaultId = raw.optString("defaultCategoryId").takeIf { value -> categories.any { it.id == value } } ?: "all"
            direction to DashboardStoreTab(defaultId, categories)
        }.toMap()
        // When theme ids repeat, the first one is kept.
        val remoteEntries = themes.objects().mapNotNull { it.decode() }.distinctBy { it.id }
        val entries = remoteEntries
        return DashboardStoreCatalog(entries, tabs, true)
    }

    private fun JSONObject.decode(seed: Boolean = false): DashboardStoreEntry? {
        val id = optString("themeId")
        // The id must start with a lowercase letter or digit and have 1 to 80 characters of
        // lowercase letters, digits or hyphens.
        if (!id.matches(Regex("^[a-z0-9][a-z0-9-]{0,79}$"))) return null
        // The entry must list this store's wire brand.
        if ((optJSONArray("brands").strings()).contains(if (otherBrand) "other" else "tesla").not()) return null
        val supported = DashboardDirection.entries.filterTo(LinkedHashSet()) { direction ->
            optJSONArray("orientations").strings().contains(direction.wireName) && (id != "navigation-dashboard" || direction == DashboardDirection.LANDSCAPE)
        }
        // An entry that supports no direction is dropped.
        if (supported.isEmpty()) return null
        val web = optJSONObject("webDashboard")?.let { decodeWebV2Descriptor(it, baseUrl) }
        val theme = when (opt("renderType")) {
            "web" -> web?.takeIf { id == "web-${it.id}" }?.toTheme()
            "native" -> BuiltInDashboardThemes.all.firstOrNull { it.id == id && it.id == opt("nativeSubtype") }?.takeUnless { otherBrand && it.id == "dual-dial-dashboard" }
            else -> null
        } ?: return null
        val displayName = optString("name").takeIf(String::isNotBlank) ?: theme.displayName
        val categories = optJSONObject("categoryIdsByOrientation")
        return DashboardStoreEntry(
            id = id,
            name = displayName,
            directions = supported,
            categories = supported.associateWith { categories?.optJSONArray(it.wireName).strings() },
            posters = posterMap(optJSONObject("posters"), seed, 5 * 1024 * 1024),
            previews = posterMap(optJSONObject("previewImages"), seed, 8 * 1024 * 1024),
            theme = theme.copy(displayName = displayName, access = ThemeAccess.FREE),
            web = web,
        )
    }

    // Directions without an object are skipped. An image is kept only if its URL passes
    // webV2HttpsUrl, its sha256 is 64 lowercase hex characters, and both sides are in 1..8192.
    private fun posterMap(value: JSONObject?, seed: Boolean, maximum: Int): Map<DashboardDirection, DashboardPoster> = DashboardDirection.entries.mapNotNull { direction ->
        val item = value?.optJSONObject(direction.wireName) ?: return@mapNotNull null
        val rawUrl = item.optString("url")
        // Seed entries keep only the path of their URL, resolved against baseUrl.
        val url = if (seed) Uri.parse(rawUrl).encodedPath.orEmpty().let { baseUrl + it } else rawUrl
        val sha = item.optString("sha256"); val width = item.optInt("width"); val height = item.optInt("height")
        if (!webV2HttpsUrl(url) ||
 !sha.matches(Regex("^[a-f0-9]{64}$")) || width !in 1..8192 || height !in 1..8192) null else direction to DashboardPoster(url, sha, width, height, maximum)
    }.toMap()
}

/**
 * Same value as the preview limit that decode passes inline.
 */
internal const val DashboardPreviewMaximumBytes = 8 * 1024 * 1024

/**
 * Same value as the poster limit that decode passes inline.
 */
internal const val DashboardPosterMaximumBytes = 5 * 1024 * 1024

/**
 * A null tab yields an empty list, and "all" is never shown.
 */
internal fun DashboardStoreTab?.visibleCategories(): List<DashboardStoreCategory> =
    this?.categories.orEmpty().filter { it.id != "all" }

/**
 * An explicit category is used when visible, then the tab default, then the first visible one. A
 * default of "all" is never visible, so it falls through to the first visible category, and null
 * comes back when none exist.
 */
internal fun DashboardStoreTab?.selectedCategory(explicitCategory: String?): String? {
    val categories = visibleCategories()
    return explicitCategory
        ?.takeIf { selected -> categories.any { it.id == selected } }
        ?: this?.defaultCategory?.takeIf { default -> categories.any { it.id == default } }
        ?: categories.firstOrNull()?.id
}

/**
 * Home library cards use a fixed 201 by 437 shape, so landscape gives 437/201 ≈ 2.17. Other cards
 * use the poster's own ratio, and 375 by 812 when there is no poster.
 */
internal fun DashboardDirection.cardAspectRatio(
    poster: DashboardPoster?,
    homeLibrary: Boolean,
): Float {
    val portrait = this == DashboardDirection.PORTRAIT
    if (homeLibrary) return if (portrait) 201f / 437f else 437f / 201f
    poster?.let { return it.width.toFloat() / it.height.toFloat() }
    return if (portrait) 375f / 812f else 812f / 375f
}

/**
 * Matches on the runtime theme id, not on the entry id.
 */
internal fun List<DashboardStoreEntry>.findByRuntimeId(id: String?): DashboardStoreEntry? =
    firstOrNull { it.theme.id == id }

/**
 * Portrait stays only when a catalog entry supports it, or, for an unpublished catalog, an
 * available favorite does; otherwise portrait falls back to landscape.
 */
internal fun otherVehicleDashboardDirection(
    preferred: DashboardDirection,
    catalog: DashboardStoreCatalog,
    favorites: List<DashboardFavorite>,
): DashboardDirection {
    // Landscape is always returned unchanged.
    if (preferred == DashboardDirection.PORTRAIT) {
        if (catalog.entries.any { preferred in it.directions }) return preferred
        if (!catalog.published) {
            val canRestoreFavorite = favorites.any { favorite ->
                favorite.available && favorite.entry?.directions?.contains(preferred) == true
            }
            if (canRestoreFavorite) return preferred
        }
        return DashboardDirection.LANDSCAPE
    }
    return preferred
}

/**
 * Makes sure the landscape tab offers the bundled "minimal" category. The bundled entries are
 * merged in only when no current entry is tagged with it.
 */
internal fun DashboardStoreCatalog.withNativeMinimalFallback(bundled: DashboardStoreCatalog): DashboardStoreCatalog {
    val direction = DashboardDirection.LANDSCAPE
    val fallbackTab = bundled.tabs[direction] ?: return this
    val category = fallbackTab.categories
        .firstOrNull { it.id == "minimal" } ?: return this
    // Without a landscape tab, a new one is created with "minimal" as its default and no
    // categories yet.
    val currentTab = tabs[direction] ?: DashboardStoreTab(category.id, emptyList())
    val nativeTab = if (currentTab.categories.any { it.id == category.id }) {
        currentTab
    } else {
        currentTab.copy(categories = currentTab.categories + category)
    }
    val nextTabs = tabs + (direction to nativeTab)
    if (entries.any { entry -> entry.categories[direction].orEmpty().contains(category.id) }) {
        return copy(tabs = nextTabs)
    }
    // The linked map keeps the catalog order, and bundled entries that are new are appended at the
    // end.
    val nextEntries = entries.associateByTo(linkedMapOf()) { it.id }
    for (bundledEntry in bundled.entries) {
        val id = bundledEntry.id
        val current = nextEntries[id]
        nextEntries[id] = when {
            current == null -> bundledEntry
            // Web entries, and entries without landscape, are left as they are. A native landscape
            // entry gains the "minimal" tag instead.
            current.web != null || direction !in current.directions -> current
            else -> current.copy(
                categories = current.categories + (
                    direction to (current.categories[direction].orEmpty() + category.id)),
            )
        }
    }
    return copy(
        entries = nextEntries.values.toList(),
        tabs = nextTabs,
    )
}

/**
 * The owner is kept only while logged in with an expiry after now, so an expired or unknown expiry
 * gives a null owner but keeps the generation.
 */
internal fun PhoneAccountSnapshot.dashboardLibrarySession(
    now: Instant = Instant.now(),
): DashboardLibrarySession = DashboardLibrarySession(
    owner = userId?.takeIf { loggedIn && expiresAt?.isAfter(now) == true },
    generation = sessionGeneration,
)

/**
 * Favorites from another session are replaced by an empty list.
 */
internal fun DashboardFavorites.visibleFor(
    session: DashboardLibrarySession,
): DashboardFavorites = if (this.session == session) this else DashboardFavorites()

/**
 * Only available items with an entry are used. With a catalog, each entry is re-resolved through
 * favoriteEntry and dropped if unresolved; without one, the cached entries are used as they are.
 */
private fun DashboardFavorites.availableEntries(
    catalog: DashboardStoreCatalog?,
    requirePublishedNative: Boolean,
): List<DashboardStoreEntry> {
    val cached = items
        .filter { it.available }
        .mapNotNull { it.entry }
    return catalog?.let { current ->
        cached.mapNotNull { current.favoriteEntry(it, requirePublishedNative) }
    } ?: cached
}

internal fun DashboardFavorites.runnable(
    direction: DashboardDirection,
    downloads: Map<WebV2PackageKey, WebThemePackagePhase>,
    installedReleases: Map<String, Map<DashboardDirection, WebV2Dashboard>>,
    catalog: DashboardStoreCatalog?,
    requirePublishedNative: Boolean = true,
): List<DashboardStoreEntry> = availableEntries(catalog, requirePublishedNative).mapNotNull { entry ->
    if (direction !in entry.directions) return@mapNotNull null
    val web = entry.web
    if (web == null) return@mapNotNull entry
    if (!web.supports(direction)) return@mapNotNull null
    // A READY download makes the catalog entry runnable.
    if (downloads[web.packageKey] == WebThemePackagePhase.READY) return@mapNotNull entry
    // Otherwise a verified installed release that canRunInPlaceOf accepts is used, with the
    // theme's package URL and hash swapped to the installed ones.
    installedReleases[web.id]?.get(direction)
        ?.takeIf { installed -> installed.canRunInPlaceOf(web, direction) }
        ?.let { installed -> entry.copy(
            theme = entry.theme.copy(packageUrl = installed.packageUrl, packageHash = installed.sha256),
            web = installed,
        ) }
}

/**
 * For a published catalog, a web entry, or any entry when requirePublishedNative is set, must
 * match a current entry by id, web id and web base URL, or it yields null. In every other case the
 * cached entry is returned unchanged.
 */
internal fun DashboardStoreCatalog.favoriteEntry(
    cached: DashboardStoreEntry,
    requirePublishedNative: Boolean,
): DashboardStoreEntry? = if (published && (cached.web != null || requirePublishedNative))
    entries.firstOrNull { current ->
        current.id == cached.id &&
            current.web?.id == cached.web?.id &&
            current.web?.baseUrl == cached.web?.baseUrl
    }

else cached

/**
 * Elements that are not objects are skipped.
 */
private fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * A null array gives an empty list, and non-string elements are skipped.
 */
private fun JSONArray?.strings(): List<String> =
    this?.let { array -> (0 until array.length()).mapNotNull { array.opt(it) as? String } }.orEmpty()

@Composable
internal fun rememberDashboardStore(otherVehicle: Boolean? = null): Pair<DashboardStore, PhoneAccountRepository> {
    val context = LocalContext.current.applicationContext
    val core = ApiServerSelection.coreBaseUrl(context)
    val other = otherVehicle ?: run {
        val repository = remember(context, core) { VehicleBrandRuntime.repository(context) }
        val selection by repository.selection.collectAsState()
        selection?.isTesla == false
    }
    val account = remember(context, core) { PhoneAccountRuntime.current(context).repository }
    return remember(context, core, other, account) {
        DashboardStores.get(context, other, account) to account
    }
}

/** Runs the store's session and refresh work while the lifecycle is at least started. */
@Composable
fun DashboardStoreSessionEffect(otherVehicle: Boolean) {
    val (store, account) = rememberDashboardStore(otherVehicle)
    val owner = LocalLifecycleOwner.current
    val context = LocalContext.current.applicationContext
    // repeatOnLifecycle cancels the session work on stop and restarts it on start.
    LaunchedEffect(store, account, owner, context) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            dashboardStoreSessionBlock(
                account = account,
                store = store,
                context = context,
            )
        }
    }
    // The refresh work runs separately, so its failures and restarts do not affect the session
    // work.
    LaunchedEffect(store, owner) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            dashboardStoreRefreshBlock(store)
        }
    }
}

/**
 * Emits when the default network becomes available, and once at start when the callback
 * cannot be registered or no network is active.
 */
private suspend fun dashboardStoreSessionBlock(account: PhoneAccountRepository, store: DashboardStore, context: Context) =
    kotlinx.coroutines.coroutineScope {
        // Both effects run in parallel, and coroutineScope returns only when both finish or are
        // cancelled.
        launch { DashboardSessionPhoneEffect(account, store, context)() }
        launch { DashboardSessionFavoritesEffect(store)() }
    }

// Each library session change refreshes the catalog, the session's favorites and the published default.
private suspend fun dashboardStoreRefreshBlock(store: DashboardStore) {
    // collectLatest cancels an unfinished refresh as soon as a newer session arrives.
    store.librarySessions.collectLatest { session ->
        store.sessionChanged()
        kotlinx.coroutines.coroutineScope {
            // The catalog refresh runs in parallel with the favorites work.
            launch { runDashboardStoreRequest(store::refreshCatalog) }
            // Favorites are prepared one after another, and only after the favorites refresh
            // succeeded for an owned session; retry is set so that failed packages are tried
            // again.
            if (session.owner != null && runDashboardStoreRequest(store::refreshFavorites) == null) {
                store.favorites.value.items
                    .filter { it.available }
                    .forEach { favorite -> store.prepareFavorite(favorite.id, true, session) }
            }
            // Waits for the favorites work above, so the default sees the loaded list.
            runDashboardStoreRequest(store::refreshPublishedDefault)
        }
    }
}

/**
 * Emits Unit each time a default network becomes available, and closing the flow unregisters the
 * callback.
 */
internal fun dashboardNetworkRecovery(context: Context): Flow<Unit> = callbackFlow {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            trySend(Unit)
        }
    }
    val registered = runCatching {
        checkNotNull(connectivity).registerDefaultNetworkCallback(callback)
    }.isSuccess
    // An extra start signal is sent when registration failed or no network is active.
    if (!registered || connectivity?.activeNetwork == null) trySend(Unit)
    awaitClose {
        // Only a callback that was actually registered is unregistered.
        if (registered) connectivity?.unregisterNetworkCallback(callback)

    }
}

@Composable
internal fun rememberInstalledDashboardRoute(
    active: Boolean,
    store: DashboardStore,
    phone: PhoneAccountRepository,
): AppRoute.DashboardRun? {
    val context = LocalContext.current.applicationContext
    val core = ApiServerSelection.coreBaseUrl(context)
    val webCatalog = remember(context, core) { WebV2CatalogRuntime.repository(context) }
    val catalogDashboards by webCatalog.dashboards.collectAsState()
    val catalogReady by webCatalog.hasCatalogSnapshot.collectAsState()
    val favorites by store.favorites.collectAsState()
    val downloads by store.downloads.collectAsState()
    val installedReleases by store.installedReleases.collectAsState()
    val published by store.publishedDefault.collectAsState()
    val catalog by store.catalog.collectAsState()
    val selectionVersion by store.selectionVersion.collectAsState()
    val accountState by phone.state.collectAsState()
    val librarySession by store.librarySessions.collectAsState(initial = store.librarySession())
    val usesPublishedFallback = accountState.usesPublishedDashboardDefault

    // A change to any input creates a new state holder with a null route, which restarts the
    // effect below.
    val route = remember(
        active,
        store,
        favorites,
        downloads,
        installedReleases,
        published,
        catalog,
        selectionVersion,
        librarySession,
        usesPublishedFallback,
        catalogDashboards,
        catalogReady,
    ) { mutableStateOf<AppRoute.DashboardRun?>(null) }
    LaunchedEffect(route) {
        // When inactive, the route stays null.
        if (active) route.value = store.resolveInstalledDashboardRoute()
    }
    return route.value
}

@Composable
internal fun rememberManualDashboardEntry(
    visible: Boolean,
    sourceIdentity: Any?,
    otherVehicle: Boolean,
    onResolved: (AppRoute.DashboardRun) -> Unit,
): () -> Unit {
    val store = rememberDashboardStore(otherVehicle).first
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val callback by rememberUpdatedState(onResolved)
    // A new holder is created when visibility or the source changes, dropping any pending request.
    val request = remember(store, lifecycle, visible, sourceIdentity) {
        mutableStateOf<Any?>(null)
    }
    DisposableEffect(lifecycle, request) {
        // Pausing abandons a pending request.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) request.value = null
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            request.value = null
        }
    }
    val activeRequest = request.value
    LaunchedEffect(request, activeRequest) {
        // Each request is a fresh token object, so a result is delivered only for the token that
        // started it.
        val token = activeRequest ?: return@LaunchedEffect
        try {
            val route = store.resolveInstalledDashboardRoute()
            // The callback runs only if the request is still current and the lifecycle is resumed.
            if (route != null && request.value === token && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                callback(route)

            }
        } finally {
            // The request is cleared only if it was not replaced meanwhile.
            if (request.value === token) request.value = null
        }
    }
    // The trigger starts a request only when visible, idle and resumed, so repeated taps while
    // resolving are ignored.
    return remember(request, visible, lifecycle) {
        {
            if (
                visible &&
                request.value == null &&
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) request.value = Any()
        }
    }
}

/**
 * Runs [block] and returns its failure instead of throwing it; cancellation is rethrown.
 */
suspend fun runDashboardStoreRequest(block: suspend () -> Unit): Exception? =
    try { block(); null } catch (failure: CancellationException) { throw failure } catch (failure: Exception) { failure }

/**
 * Only remove and edit read the library back after a failure.
 */
private val DashboardLibraryAction.readsBackAfterFailure: Boolean
    get() = this == DashboardLibraryAction.REMOVE || this == DashboardLibraryAction.EDIT

/**
 * When a remove or edit fails, reads the library back (if [ownsReadback] still holds) before
 * the failure is rethrown.
 */
internal suspend fun <T> runDashboardLibraryMutationWithReadback(
    action: DashboardLibraryAction,
    ownsReadback: () -> Boolean,
    readback: suspend () -> Unit,
    mutation: suspend () -> T,
): T = try {
    mutation()
} catch (failure: CancellationException) {
    throw failure
} catch (failure: Exception) {
    if (action.readsBackAfterFailure) {
        // Cancellation is checked before and after the read-back; the read-back's own failure is
        // discarded, and the original failure is thrown.
        val coroutineContext = currentCoroutineContext()
        coroutineContext.ensureActive()
        runDashboardStoreRequest {
            if (ownsReadback()) readback()
        }
        coroutineContext.ensureActive()
    }
    throw failure
}

/**
 * The event name depends on add versus remove, and the theme id is recorded.
 */
internal fun dashboardFavoriteAttempt(
    id: String,
    add: Boolean,
    source: String,
): AnalyticsAttempt = AnalyticsAttempt(
    if (add) "dashboard_favorite_add" else "dashboard_favorite_remove",
    mapOf(
        "feature" to "dashboard_library",
        "source" to source,
        "theme_id" to id,
    ),
)

/**
 * Maps known reason codes to analytics reasons, and any other failure becomes "save_failed".
 */
private fun dashboardLibraryAnalyticsError(failure: Exception): Map<String, String> = mapOf(
    "reason" to when ((failure as? PhoneAccountException)?.reasonCode) {
        "dashboard_library_conflict" -> "revision_conflict"
        "dashboard_last_favorite_required" -> "last_favorite_required"
        else -> "save_failed"
    },
)

internal enum class DashboardStoreMutationResult { SAVED, ALREADY_SAVED, API_V1_FAVORITE_RETIRED, UNSUPPORTED, SIGN_IN_REQUIRED }

/**
 * Returned by savePublishedDefaultAsDefault; the id is null when no published default exists.
 */
internal data class DashboardPublishedDefaultSave(
    val defaultEntryId: String?,
    val changed: Boolean,
    val usedDeduplicatedIdentity: Boolean,
)

// Without a Tesla profile matcher every library owner is accepted.
private fun defaultMatchesTeslaOwner(owner: String): Boolean = owner.isNotEmpty()
