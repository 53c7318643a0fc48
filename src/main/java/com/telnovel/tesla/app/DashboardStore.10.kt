package com.telnovel.tesla.app

import android.content.Context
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
import com.telnovel.tesla.data.PhoneAccountRepository
import com.telnovel.tesla.data.PhoneAccountSnapshot
import com.telnovel.tesla.network.DashboardLibraryAction
import com.telnovel.tesla.network.PhoneAccountException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * 8 MiB, which is 8,388,608 bytes; the poster limit below is 5,242,880 bytes.
 */
internal const val DashboardPreviewMaximumBytes = 8 * 1024 * 1024
internal const val DashboardPosterMaximumBytes = 5 * 1024 * 1024

/**
 * The "all" category is never shown as a choice.
 */
internal fun DashboardStoreTab?.visibleCategories(): List<DashboardStoreCategory> =
    this?.categories.orEmpty().filter { it.id != "all" }

/**
 * Precedence is the explicit category, then the tab default, then the first visible one, each used
 * only if visible. The result is null when no categories remain.
 */
internal fun DashboardStoreTab?.selectedCategory(explicitCategory: String?): String? {
    val categories = visibleCategories()
    return explicitCategory
        ?.takeIf { selected -> categories.any { it.id == selected } }
        ?: this?.defaultCategory?.takeIf { default -> categories.any { it.id == default } }
        ?: categories.firstOrNull()?.id
}

internal fun DashboardDirection.cardAspectRatio(
    poster: DashboardPoster?,
    homeLibrary: Boolean,
): Float {
    val portrait = this == DashboardDirection.PORTRAIT
    // Library cards use a fixed 201:437 shape; other cards use the poster's own shape, else
    // 375:812 (portrait ≈ 0.462).
    if (homeLibrary) return if (portrait) 201f / 437f else 437f / 201f
    poster?.let { return it.width.toFloat() / it.height.toFloat() }
    return if (portrait) 375f / 812f else 812f / 375f
}

internal fun List<DashboardStoreEntry>.findByRuntimeId(id: String): DashboardStoreEntry? =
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
 * Ensures the landscape tab offers the bundled "minimal" category. If any entry already lists it
 * for landscape, only the tab changes. Otherwise bundled entries are merged in: missing ids are
 * added, web entries and entries without landscape stay as they are, and native landscape entries
 * gain the category.
 */
internal fun DashboardStoreCatalog.withNativeMinimalFallback(bundled: DashboardStoreCatalog): DashboardStoreCatalog {
    val direction = DashboardDirection.LANDSCAPE
    val fallbackTab = bundled.tabs[direction] ?: return this
    val category = fallbackTab.categories
        .firstOrNull { it.id == "minimal" } ?: return this
    // With no landscape tab, a new one defaults to the "minimal" category, which is appended just
    // below.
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
    // Insertion order keeps current entries in place and appends new bundled ones at the end; a
    // repeated id keeps its last entry.
    val nextEntries = entries.associateByTo(linkedMapOf()) { it.id }
    for (bundledEntry in bundled.entries) {
        val id = bundledEntry.id
        val current = nextEntries[id]
        nextEntries[id] = when {
            current == null -> bundledEntry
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
 * The userId is null when logged out, when expiresAt is null, or when expiresAt is not after now.
 */
internal fun PhoneAccountSnapshot.dashboardLibrarySession(
    now: Instant = Instant.now(),
): DashboardLibrarySession = DashboardLibrarySession(
    userId = userId?.takeIf { loggedIn && expiresAt?.isAfter(now) == true },
    generation = sessionGeneration,
)

/**
 * Favorites loaded for a different session are hidden as an empty set.
 */
internal fun DashboardFavorites.visibleFor(
    session: DashboardLibrarySession,
): DashboardFavorites = if (this.session == session) this else DashboardFavorites()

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

/**
 * Web favorites run only when their package is READY or an installed release can stand in; that
 * release's package URL and sha256 replace the entry's own.
 */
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
    if (downloads[web.packageKey] == WebThemePackagePhase.READY) return@mapNotNull entry
    installedReleases[web.id]?.get(direction)
        ?.takeIf { installed -> installed.canRunInPlaceOf(web, direction) }
        ?.let { installed -> entry.copy(
            theme = entry.theme.copy(packageUrl = installed.packageUrl, packageHash = installed.sha256),
            web = installed,
        ) }
}

/**
 * For a published catalog, a web favorite, or any favorite when requirePublishedNative holds, must
 * match a current entry by id, web id and base URL. The current entry is returned, and null drops
 * a vanished favorite; otherwise the cached entry is kept.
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
 * Non-string elements are skipped, and a null array gives an empty list.
 */
private fun JSONArray?.strings(): List<String> =
    this?.let { array -> (0 until array.length()).mapNotNull { array.opt(it) as? String } }.orEmpty()

@Composable
fun rememberDashboardStore(otherVehicle: Boolean? = null): Pair<DashboardStore, PhoneAccountRepository> {
    val context = LocalContext.current.applicationContext
    val core = ApiServerSelection.coreBaseUrl(context)
    // A null selection counts as a Tesla, not as another vehicle.
    val other = otherVehicle ?: run {
        val repository = remember(context, core) { VehicleBrandRuntime.repository(context) }
        val selection by repository.selection.collectAsState()
        selection?.isTesla == false
    }
    val account = remember(context, core) { PhoneAccountRuntime.current(context).repository }
    // Changing the core server URL or the account yields a different store.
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
    // Kept separate from the refresh effect so a store or account change restarts only this block.
    // Both blocks stop below STARTED and start again on return.
    LaunchedEffect(store, account, owner, context) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            dashboardStoreSessionBlock(
                account = account,
                store = store,
                state = context.dashboardStoreStateStore(),
            )
        }
    }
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
private fun dashboardNetworkRecovery(context: Context): Flow<Unit> = callbackFlow {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            trySend(Unit)
        }
    }
    val registered = runCatching {
        connectivity.registerDefaultNetworkCallback(callback)
    }.isSuccess
    // Without this, a failed registration or a missing network would leave the flow silent.
    if (!registered || connectivity.activeNetwork == null) trySend(Unit)
    awaitClose {
        if (registered) connectivity.unregisterNetworkCallback(callback)
    }
}

@Composable
fun rememberInstalledDashboardRoute(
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

    // Any input change makes a fresh null state and relaunches resolution, so the route is null
    // until the new result arrives. It stays null while inactive.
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
        if (active) route.value = store.resolveInstalledDashboardRoute()
    }
    return route.value
}

@Composable
fun rememberManualDashboardEntry(
    visible: Boolean,
    sourceIdentity: Any?,
    otherVehicle: Boolean,
    onResolved: (AppRoute.DashboardRun) -> Unit,
): () -> Unit {
    val store = rememberDashboardStore(otherVehicle).first
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val callback by rememberUpdatedState(onResolved)
    // A new state is made whenever visibility or sourceIdentity changes, which drops any pending
    // request.
    val request = remember(store, lifecycle, visible, sourceIdentity) {
        mutableStateOf<Any?>(null)
    }
    DisposableEffect(lifecycle, request) {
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
        val token = activeRequest ?: return@LaunchedEffect
        try {
            val route = store.resolveInstalledDashboardRoute()
            // The token is compared by identity, so a result for a superseded or paused request is
            // discarded.
            if (request.value === token && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                callback(route)
            }
        } finally {
            // Clears only its own token, leaving a newer request untouched.
            if (request.value === token) request.value = null
        }
    }
    // Taps are ignored while hidden, not resumed, or while a request is still pending.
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

private val DashboardLibraryAction.readsBackAfterFailure: Boolean
    get() = this == DashboardLibraryAction.REMOVE || this == DashboardLibraryAction.EDIT

/**
 * When a remove or edit fails, reads the library back (if [ownsReadback] still holds) before
 * the failure is rethrown.
 */
suspend fun <T> runDashboardLibraryMutationWithReadback(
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
        val coroutineContext = currentCoroutineContext()
        coroutineContext.ensureActive()
        runDashboardStoreRequest {
            if (ownsReadback()) readback()
        }
        coroutineContext.ensureActive()
    }
    throw failure
}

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
 * Unknown codes and failures other than PhoneAccountException are all reported as save_failed.
 */
private fun dashboardLibraryAnalyticsError(failure: Exception): Map<String, String> = mapOf(
    "reason" to when ((failure as? PhoneAccountException)?.reasonCode) {
        "dashboard_library_conflict" -> "revision_conflict"
        "dashboard_last_favorite_required" -> "last_favorite_required"
        else -> "save_failed"
    },
)
