package com.telnovel.tesla.app

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DashboardStore {
    private val baseUrl: String
    private val app: Context
    private val mutableFavorites: MutableStateFlow<DashboardFavorites>
    private val mutableDownloads: MutableStateFlow<Map<WebV2PackageKey, WebThemePackagePhase>>
    private val mutableInstalledReleases: MutableStateFlow<Map<String, Map<DashboardDirection, WebV2Dashboard>>>

    /*
     * Downloads and verifies the web package of an available favorite, records the verified
     * releases per direction and updates the download status. A cancelled run resets the
     * status to NOT_INSTALLED while the favorites snapshot is still current.
     */
    suspend fun prepareFavorite(id: String, retry: Boolean, expectedSession: DashboardLibrarySession?) {
        val favorites = currentFavorites() ?: return
        // A null session accepts whichever session is current.
        if (expectedSession != null && favorites.session != expectedSession) return
        val entry = favorites.items
            .firstOrNull { it.id == id && it.available }
            ?.entry
            ?.let { favoriteEntry(it) }
            ?: return
        val descriptor = entry.web ?: return
        val phase = mutableDownloads.value[descriptor.packageKey]
        // A run already in progress or finished is not restarted; a failed package is retried only
        // when asked.
        if (phase == WebThemePackagePhase.DOWNLOADING ||
            phase == WebThemePackagePhase.READY ||
            (phase == WebThemePackagePhase.FAILED && !retry)
        ) return

        // True while the server, the session and the favorite's package still match this run.
        fun isCurrentRelease(): Boolean =
            ApiServerSelection.coreBaseUrl(app) == baseUrl && owns(favorites) &&
                mutableFavorites.value.items.any { favorite ->
                    favorite.id == id && favorite.available &&
                        favorite.entry?.let { favoriteEntry(it) }?.web?.packageKey == descriptor.packageKey
                }

        setDownloadStatus(descriptor, WebThemePackagePhase.DOWNLOADING)
        val directions = DashboardDirection.entries.filter { descriptor.supports(it) }
        val prepared: Boolean
        try {
            val installed = directions.mapNotNull { direction ->
                getWebPackages().verifiedInstallation(descriptor, direction)?.descriptor?.let { direction to it }
            }.toMap()
            // If the server, session or package changed while verifying, nothing is recorded and
            // the run counts as not prepared.
            prepared = if (!isCurrentRelease()) {
                false
            } else {
                mutableInstalledReleases.update {
                    // An empty result drops the package's entry rather than storing an empty map.
                    if (installed.isEmpty()) it - descriptor.id else it + (descriptor.id to installed)
                }
                // Downloads only when no supported direction already holds this exact descriptor.
                installed.values.contains(descriptor) || getWebPackages().prepare(descriptor) != null
            }
        } catch (e: CancellationException) {
            if (owns(favorites)) {
                setDownloadStatus(descriptor, WebThemePackagePhase.NOT_INSTALLED)
            }
            // Rethrown so cancellation still reaches the caller after the status reset.
            throw e
        }

        sessionChanged()
        if (owns(favorites)) {
            if (isCurrentRelease()) {
                if (prepared) {
                    // After a successful prepare, every supported direction points at this
                    // descriptor, replacing the verified releases recorded above.
                    val releases = directions.associateWith { descriptor }
                    mutableInstalledReleases.update { it + (descriptor.id to releases) }
                }
                setDownloadStatus(
                    descriptor,
                    if (prepared) WebThemePackagePhase.READY else WebThemePackagePhase.FAILED
                )
            } else {
                // A stale run removes its status entry instead of marking the package FAILED.
                mutableDownloads.update { it - descriptor.packageKey }
            }
        }
    }

    private fun setDownloadStatus(descriptor: WebV2Dashboard, phase: WebThemePackagePhase) {
        mutableDownloads.update { it + (descriptor.packageKey to phase) }
    }

    private fun owns(snapshot: DashboardFavorites): Boolean =
        currentFavorites()?.session == snapshot.session
}
