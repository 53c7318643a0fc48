/*
 * Resolves, stores and reads the selected dashboard theme id in a private preferences file. When
 * an id cannot be used, it falls back to the navigation dashboard. With a context, an id is
 * accepted if it is built in, present in the web catalog, or matched by a stored v2 selection for
 * the current server while no catalog snapshot exists. persist writes the resolved id, and for
 * catalog themes it also writes the v2 id, server base and orientation that resolve and
 * legacyDrivingRoute check later. legacyThemeId and claimLegacyTheme gate the stored theme by an
 * owner key and an environment.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.content.SharedPreferences

internal object DashboardThemeSelection {
    private const val PreferencesName = "maodou_android_dashboard"
    private const val SelectedThemeKey = "selected_theme_id"
    private const val LegacyLibraryOwnerKey = "legacy_library_owner"

    const val NavigationDashboardId = "navigation-dashboard"
    const val NativeMusicDashboardId = "native-music"
    const val BlueOrbitDashboardId = "blue-orbit-dashboard"
    const val RedRingDashboardId = "red-ring-dashboard"
    const val LunarRoverDashboardId = "lunar-rover"
    const val DualDialDashboardId = "dual-dial-dashboard"
    const val MusicDualDialDashboardId = "music-dual-dial-dashboard"
    const val NeonHorizonDashboardId = "neon-horizon"
    const val GoldenDunesDashboardId = "golden-dunes"
    const val NeonTerrainDashboardId = "neon-terrain"
    const val RavineDashboardId = "ravine"
    const val LightspeedDashboardId = "lightspeed"
    const val IvoryScaleDashboardId = "ivory-scale"
    const val SimpleDashboardId = "simple"

    /**
     * NativeMusicDashboardId is absent here, so "native-music" resolves to the navigation
     * dashboard unless the catalog lists it.
     */
    private val runtimeSupportedThemeIds = setOf(
        NavigationDashboardId,
        BlueOrbitDashboardId,
        RedRingDashboardId,
        LunarRoverDashboardId,
        DualDialDashboardId,
        MusicDualDialDashboardId,
        NeonHorizonDashboardId,
        GoldenDunesDashboardId,
        NeonTerrainDashboardId,
        RavineDashboardId,
        LightspeedDashboardId,
        IvoryScaleDashboardId,
        SimpleDashboardId,
    )

    /**
     * Context-free resolution accepts only built-in ids after trimming, so " ravine " gives
     * "ravine", while null or an unknown id gives "navigation-dashboard".
     */
    fun resolve(themeId: String?): String =
        themeId?.trim()?.takeIf { isNativeRuntimeSupported(it) } ?: NavigationDashboardId

    fun isNativeRuntimeSupported(themeId: String): Boolean = themeId in runtimeSupportedThemeIds

    /**
     * Consults only the built-in set, never the catalog.
     */
    fun isRuntimeSupported(themeId: String): Boolean = isNativeRuntimeSupported(themeId)

    fun resolve(context: Context, themeId: String?): String {
        val requested = themeId?.trim()
        // Rejects dual-dial only when the brand is known to be non-Tesla; a null brand selection
        // yields null, not false, so the request is kept.
        val accountAwareTeslaDefault = requested == DualDialDashboardId &&
            VehicleBrandRuntime.repository(context).selection.value?.isTesla == false
        return requested
            ?.takeIf {
                // The last branch lets a previously persisted catalog theme survive before the
                // catalog loads, but only if it was saved against the same core server.
                !accountAwareTeslaDefault &&
                    WebV2CatalogRuntime.repository(context).let { catalog ->
                        isNativeRuntimeSupported(it) ||
                            catalog.state.value.any { theme -> theme.id == it } ||
                            (!catalog.hasCatalogSnapshot.value &&
                                preferences(context).getString("v2_selection_id", null) == it &&
                                preferences(context).getString(
                                    "v2_selection_base",
                                    null,
                                ) == ApiServerSelection.coreBaseUrl(context))
                    }
            }
            ?: NavigationDashboardId
    }

    /**
     * Reads the stored id through the context-aware rules, so stale or unsupported ids read back
     * as the navigation dashboard.
     */
    fun read(context: Context): String = resolve(context, preferences(context).getString(SelectedThemeKey, null))

    fun legacyDrivingRoute(
        context: Context,
        themeId: String,
        publishedEntry: DashboardStoreEntry?,
    ): AppRoute.DashboardRun {
        // A published entry decides orientation by its default driving direction and skips the
        // catalog lookup.
        if (publishedEntry != null) {
            return AppRoute.DashboardRun(
                themeId = themeId,
                portrait = publishedEntry.defaultDrivingDirection == DashboardDirection.PORTRAIT,
            )
        }
        val repository = WebV2CatalogRuntime.repository(context)
        val preferences = preferences(context)
        // Falls back to the stored orientation only while no catalog snapshot covers the same server.
        val orientation = repository.state.value.firstOrNull { it.id == themeId }?.orientation
            ?: preferences.getString("v2_selection_orientation", null).takeIf {
                !repository.hasCatalogSnapshot.value &&
                    preferences.getString("v2_selection_id", null) == themeId &&
                    preferences.getString("v2_selection_base", null) == repository.baseUrl
            }
        // Only the exact string "portrait" gives portrait; a null or any other orientation runs in
        // landscape.
        return AppRoute.DashboardRun(
            themeId = themeId,
            portrait = orientation == "portrait",
        )
    }

    internal fun legacyThemeId(
        preferences: SharedPreferences,
        environment: String,
        ownerKey: String?,
    ): String? {
        // Rejects the theme only when both the caller's key and the stored owner exist and differ,
        // so an unclaimed library or a null ownerKey passes.
        val owner = preferences.getString(LegacyLibraryOwnerKey, null)
        if (
            ownerKey != null &&
            owner != null &&
            owner != ownerKey
        ) return null
        val theme = preferences.getString(SelectedThemeKey, null) ?: return null
        // A theme stored as a v2 selection for another environment is hidden; built-in themes
        // saved without a v2 id pass because the non-null theme cannot equal a missing id.
        if (
            theme == preferences.getString("v2_selection_id", null) &&
            preferences.getString("v2_selection_base", null) != environment
        ) return null
        return theme
    }

    internal fun claimLegacyTheme(
        preferences: SharedPreferences,
        environment: String,
        ownerKey: String,
        id: String,
    ): Boolean = synchronized(this) {
        // Holding the object lock makes check-then-claim atomic within the process; commit writes
        // synchronously and returns false on failure.
        legacyThemeId(preferences, environment, ownerKey) == id &&
            preferences.edit()
                .putString(LegacyLibraryOwnerKey, ownerKey)
                .commit()
    }

    fun persist(context: Context, themeId: String): String {
        val resolved = resolve(context, themeId)
        val selection = preferences(context).edit().putString(SelectedThemeKey, resolved)
        val dynamic = WebV2CatalogRuntime.repository(context).state.value.firstOrNull { it.id == resolved }
        // Catalog themes record the server and orientation so they can be validated and routed
        // later without a snapshot.
        if (dynamic !=  null)
            selection.putString("v2_selection_id", resolved)
                .putString("v2_selection_base", ApiServerSelection.coreBaseUrl(context))
                .putString("v2_selection_orientation", dynamic.orientation)
        else if (isNativeRuntimeSupported(resolved))
            // Built-in themes clear stale v2 keys; an id accepted only through the stored v2 match
            // leaves those keys untouched.
            selection.remove("v2_selection_id").remove("v2_selection_base").remove("v2_selection_orientation")
        // apply writes asynchronously, but change listeners still see the new selection key.
        selection.apply()
        return resolved
    }

    /**
     * Uses the application context so the same preferences file is shared regardless of the
     * caller.
     */
    internal fun preferences(context: Context): SharedPreferences = context.applicationContext.getSharedPreferences(
        PreferencesName,
        Context.MODE_PRIVATE,
    )

    /**
     * Without a context there is no catalog check, so only built-in ids survive.
     */
    internal fun read(preferences: SharedPreferences): String =
        preferences.getString(SelectedThemeKey, null).let(::resolve)

    internal fun isSelectionKey(key: String?): Boolean = key == SelectedThemeKey
}
