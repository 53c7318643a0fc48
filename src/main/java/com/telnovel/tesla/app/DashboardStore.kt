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

internal class DashboardStore(
    context: Context,
    private val baseUrl: String,
    private val otherBrand: Boolean,
    private val phoneAccount: PhoneAccountRepository,
    publicTransport: HttpTransport = UrlConnectionHttpTransport(
        readTimeoutMillis = 15_000,
        maxResponseBytes = 2_097_152,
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
    private val app = context.applicationContext
    private val transport = LegalConsentHttpTransport(app, publicTransport)
    private val parameters = mapOf(
        "platform" to "android",
        "dashboard_store_version" to "1",
        "appVersion" to "1.5.0".substringBefore('-'),
        "brand" to if (otherBrand) "other" else "tesla",
        "capabilities" to webV2Capabilities.joinToString(","),
    )
    private val catalogMutex = Mutex()
    private val libraryMutex = Mutex()
    private val defaultMutex = Mutex()
    private val cache = app.getSharedPreferences("dashboard_store_v1", Context.MODE_PRIVATE)
    // The brand flag is part of the hashed key, so cached catalogs for different servers or brands
    // never share an entry.
    private val catalogKey = webV2Sha256("$baseUrl:$otherBrand".toByteArray())
    private val bundledCatalog by lazy {
        bundledDashboardCatalog(app, parameters = parameters)
    }
    // Property initializers run in declaration order, so anything loadCachedCatalog reads must be
    // declared above this line.
    private val mutableCatalog = MutableStateFlow(loadCachedCatalog())
    private val mutableFavorites = MutableStateFlow(DashboardFavorites())
    private val mutableDownloads = MutableStateFlow<Map<WebV2PackageKey, WebThemePackagePhase>>(emptyMap())
    private val mutableInstalledReleases =
        MutableStateFlow<Map<String, Map<DashboardDirection, WebV2Dashboard>>>(emptyMap())
    private val mutablePublishedDefault = MutableStateFlow<DashboardStoreEntry?>(null)
    private val mutableSelectionVersion = MutableStateFlow(0L)
    val catalog: StateFlow<DashboardStoreCatalog> = mutableCatalog.asStateFlow()
    val favorites: StateFlow<DashboardFavorites> = mutableFavorites.asStateFlow()
    val downloads: StateFlow<Map<WebV2PackageKey, WebThemePackagePhase>> = mutableDownloads.asStateFlow()
    val installedReleases: StateFlow<Map<String, Map<DashboardDirection, WebV2Dashboard>>> =
        mutableInstalledReleases.asStateFlow()
    val publishedDefault: StateFlow<DashboardStoreEntry?> = mutablePublishedDefault.asStateFlow()
    val selectionVersion: StateFlow<Long> = mutableSelectionVersion.asStateFlow()
    private val webPackages by lazy {
        WebV2CatalogRuntime.repository(app, baseUrl)
    }
    private val selection = app.getSharedPreferences("dashboard_favorite_selection", Context.MODE_PRIVATE)
    private val legacyPreferences = DashboardThemeSelection.preferences(app)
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

    // Skips the Tesla owner check, so the owner may be one that librarySession would clear.
    fun rawLibrarySession(): DashboardLibrarySession = phoneAccount.state.value.dashboardLibrarySession()

    fun isSmsLibrarySession(session: DashboardLibrarySession): Boolean {
        val account = phoneAccount.state.value
        // Compares against the unfiltered session, not the one from librarySession.
        return account.provider == PhoneAccountProvider.SMS && account.dashboardLibrarySession() == session
    }

    fun previewFavoriteContext(owner: String): DashboardLibraryMutationContext? =
        libraryMutationContext(owner).takeIf {
            // The context is rejected unless it targets this store's base URL and its brand
            // agrees, with "Tesla" exactly when this is not the other-brand build.
            it.baseUrl == baseUrl && (it.vehicleBrand == "Tesla") == !otherBrand
        }

    private fun preferredDirection(owner: String?): DashboardDirection {
        // Without an owner no preferences are read and landscape is used.
        if (owner == null) return DashboardDirection.LANDSCAPE
        val settings = selection.all
        val preferred = settings["$owner:preferred_direction"] as? String
        // An explicit preferred direction wins. Otherwise the older portrait key selects portrait
        // when it is true or a non-blank string.
        return DashboardDirection.entries.firstOrNull { it.wireName == preferred }
            ?: settings["$owner:portrait"].let { portrait ->
                if (portrait == true || (portrait is String && portrait.isNotBlank())) {
                    DashboardDirection.PORTRAIT
                } else {
                    DashboardDirection.LANDSCAPE
                }
            }
    }

    private fun preferredThemeId(
        owner: String?,
        direction: DashboardDirection,
    ): String? = owner?.let { selection.all["$it:${direction.wireName}"] as? String }

    fun savedFavoriteThemeId(
        direction: DashboardDirection,
        session: DashboardLibrarySession,
    ): String? {
        // Returns null when the session has no owner or no longer equals the current filtered
        // session.
        val owner = session.owner?.takeIf { librarySession() == session } ?: return null
        return preferredThemeId(selectionKey(owner), direction)
    }

    /** Returns the direction and entry id of the theme currently chosen for the library session. */
    fun selectedCatalogTheme(): Pair<DashboardDirection, String>? {
        val account = phoneAccount.state.value
        val session = librarySession(account)
        val owner = session.owner?.let(::selectionKey)
        val current = mutableCatalog.value
        val direction = preferredDirection(owner).let {
            if (otherBrand) {
                otherVehicleDashboardDirection(it, current, currentFavorites()?.items.orEmpty())
            } else {
                // Tesla builds fall back to landscape when no catalog entry offers the preferred
                // direction.
                it.takeIf { direction -> current.entries.any { entry -> direction in entry.directions } }
                    ?: DashboardDirection.LANDSCAPE
            }
        }
        val themes = current.entries.filter { direction in it.directions }
        val savedId = preferredThemeId(owner, direction)
        val selectedId = savedId
            ?: legacySelection(
                owner,
                session.owner != null && account.usesPublishedDashboardDefault,
            )
        // The published default applies only when no id was saved, the direction is landscape and
        // the favorites allow it.
        val usePublishedEntry = savedId == null &&
            direction == DashboardDirection.LANDSCAPE &&
            currentFavorites()?.let { canUsePublishedDefault(it) } == true
        // Lookup order is the saved or legacy id, then the published default or the first entry
        // without web content, then the first theme. The result is null only when no entry offers
        // the direction.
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

}
