package com.telnovel.tesla.app

import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.staticCompositionLocalOf

/** The saveable state of the dashboard catalog, reset with the main content's capture key. */
internal val localDashboardCatalogStateHolder = staticCompositionLocalOf<SaveableStateHolder?> { null }
