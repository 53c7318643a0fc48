/*
 * Immutable favorites list plus owner, generation, revision and loaded flag, defaulting to empty
 * and unloaded.
 */
package com.telnovel.tesla.app

internal data class DashboardFavorites(
    val owner: String? = null,
    val generation: Long = 0,
    val revision: Long = 0,
    val items: List<DashboardFavorite> = emptyList(),
    val loaded: Boolean = false
) {
    val session: DashboardLibrarySession
        get() = DashboardLibrarySession(owner, generation)
}
