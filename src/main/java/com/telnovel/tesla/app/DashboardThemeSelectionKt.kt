/*
 * Exposes the selected dashboard theme id as Compose state. The id is re-read whenever catalog
 * themes or the snapshot flag change, and whenever the selection key changes in preferences.
 */
@file:JvmName("DashboardThemeSelectionKt")

package com.telnovel.tesla.app

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberSelectedDashboardThemeId(): String {
    val appContext = LocalContext.current.applicationContext
    val preferences = remember(appContext) { DashboardThemeSelection.preferences(appContext) }
    // The initial value is computed once per preferences instance and is then updated only by the
    // two effects below.
    val selectedTheme = remember(preferences) { mutableStateOf(DashboardThemeSelection.read(appContext)) }
    val themes = WebV2CatalogRuntime.repository(appContext).state.collectAsState().value
    val cataloPhase = WebV2CatalogRuntime.repository(appContext).hasCatalogSnapshot.collectAsState().value
    // Catalog updates can make a stored catalog theme valid or invalid, so the selection is
    // re-resolved.
    LaunchedEffect(themes, cataloPhase) {
        selectedTheme.value = DashboardThemeSelection.read(appContext)
    }
    DisposableEffect(preferences) {
        // Other keys, such as the v2 ones, are ignored; only the selection key triggers a re-read.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (DashboardThemeSelection.isSelectionKey(key)) {
                selectedTheme.value = DashboardThemeSelection.read(appContext)
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Unregisters when the composable leaves or preferences change, so no listener outlives
        // the composition.
        onDispose {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
    return selectedTheme.value
}
