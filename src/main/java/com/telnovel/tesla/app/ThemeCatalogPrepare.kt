/*
 * Asks the repository to prepare a theme and, on failure, writes an error message into shared
 * Compose state.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState

import com.telnovel.tesla.model.DashboardTheme

internal suspend fun prepareThemeCatalogTheme(
    repository: WebV2CatalogRepository,
    theme: DashboardTheme,
    applyErrorMessage: MutableState<String?>,
) {
    val dashboard = repository.prepare(theme)
    // A null from prepare only counts as a failure if dashboard(theme) is non-null; the package
    // status message is preferred over the fixed fallback.
    if (dashboard == null && repository.dashboard(theme) != null) {
        val packageKey = theme.webV2PackageKey
        val status = packageKey?.let { repository.statuses.value[it] }
        applyErrorMessage.value = status?.message ?: "主题下载失败"
    }
}
