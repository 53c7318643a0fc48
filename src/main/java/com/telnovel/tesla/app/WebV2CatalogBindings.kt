/*
 * Builds the dashboard theme list by combining locally configured themes with a web catalog held
 * in a repository's state flow. The composable reads server and brand settings from the context
 * and collects both repositories' state. It asks for a catalog refresh except in preview mode, and
 * rebuilds the list whenever any input changes.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode

import com.telnovel.tesla.model.DashboardTheme

@Composable
internal fun rememberWebV2Catalog(
  configuredNativeThemes: List<DashboardTheme>,
  direction: DashboardDirection? = null,
): List<DashboardTheme> {
  val context = LocalContext.current
  val inspectionMode = LocalInspectionMode.current
  val baseUrl = ApiServerSelection.coreBaseUrl(context)
  // Fetched again from the runtime when the base URL changes, so a server switch can swap the
  // instance and rerun the refresh effect keyed on it.
  val repository = remember(context, baseUrl) { WebV2CatalogRuntime.repository(context) }
  val state by repository.state.collectAsState()
  val brandEnvironment = ApiServerSelection.environmentName(context)
  val vehicleBrandRepository = remember(context, brandEnvironment) {
    VehicleBrandRuntime.repository(context)
  }
  val brandSelection by vehicleBrandRepository.selection.collectAsState()
  LaunchedEffect(repository, inspectionMode) {
    if (!inspectionMode) repository.refresh()
  }
  return remember(configuredNativeThemes, state, brandSelection?.isTesla, direction) {
    // A null selection or a Tesla brand keeps the dual-dial theme, and only a known non-Tesla
    // brand drops it.
    val nativeCatalog = iosOrderedThemeCatalog(configuredNativeThemes).filter { theme ->
      brandSelection?.isTesla != false || theme.id != "dual-dial-dashboard"
    }
    // A null direction gives the full merged catalog; any other direction gives only the driving
    // themes for it.
    if (direction == null) mergeWebV2Themes(nativeCatalog, state) else webV2DrivingThemes(nativeCatalog, state, direction)
  }
}

/**
 * Themes without forcedOrder sort last via Int.MAX_VALUE, and because sortedBy is stable they keep
 * their given order among themselves.
 */
internal fun iosOrderedThemeCatalog(themes: List<DashboardTheme>): List<DashboardTheme> =
  themes.sortedBy { it.forcedOrder ?: Int.MAX_VALUE }

internal fun themeCatalogThemesFromAppConfig(config: AppConfigSnapshot): List<DashboardTheme> =
  com.telnovel.tesla.model.BuiltInDashboardThemes.all
