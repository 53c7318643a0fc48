package com.telnovel.tesla.app

import com.telnovel.tesla.model.DashboardTheme

import java.io.File

import kotlinx.coroutines.flow.StateFlow

/**
 * Statuses are exposed as a StateFlow so collectors always see the latest map.
 */
interface WebThemePackageRepository {
    val statuses: StateFlow<Map<String, WebThemePackageStatus>>

    suspend fun reconcile(themes: List<DashboardTheme>)

    suspend fun install(theme: DashboardTheme, force: Boolean = false): Boolean

    fun entryPoint(theme: DashboardTheme): File
}
