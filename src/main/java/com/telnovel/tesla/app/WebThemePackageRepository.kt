/*
 * A store of downloaded web theme packages, with per-theme status as a StateFlow, plus size, entry
 * and redirect limits for archives. A theme maps to a package descriptor only when it is complete
 * and passes the policy.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.DashboardTheme
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import com.telnovel.tesla.model.ThemeRenderer

interface WebThemePackageRepository {
    val statuses: StateFlow<Map<String, WebThemePackageStatus>>

    suspend fun reconcile(themes: List<DashboardTheme>)

    suspend fun install(theme: DashboardTheme, force: Boolean = false): Boolean

    fun entryPoint(theme: DashboardTheme): File?
}

private const val ThemePackageManifest = ".package-version"

/**
 * 25 × 1024 × 1024 = 26,214,400 bytes.
 */
private const val MaximumThemeArchiveBytes = 25L * 1024L * 1024L

private const val MaximumThemeFileBytes = 16L * 1024L * 1024L

private const val MaximumThemeExpandedBytes = 64L * 1024L * 1024L

private const val MaximumThemeEntries = 256

private const val MaximumRedirects = 5

/**
 * Returns null unless the theme uses the web renderer, has both a package URL and hash, and the
 * resulting descriptor passes WebThemePackagePolicy.isValidDescriptor.
 */
internal fun DashboardTheme.webPackageDescriptorOrNull(): WebThemePackageDescriptor? {
    if (renderer != ThemeRenderer.WEB) return null
    val url = packageUrl ?: return null
    val hash = packageHash ?: return null
    val descriptor = WebThemePackageDescriptor(id = id, archiveUrl = url, expectedHash = hash)
    return descriptor.takeIf(WebThemePackagePolicy::isValidDescriptor)
}
