/*
 * Holds the dashboard store's entries and tabs, and exposes entries only once the catalog is
 * published.
 */
package com.telnovel.tesla.app

internal data class DashboardStoreCatalog(
    val entries: List<DashboardStoreEntry> = emptyList(),
    val tabs: Map<DashboardDirection, DashboardStoreTab> = emptyMap(),
    val published: Boolean = false,
) {
    /**
     * Returns null when unpublished, and an empty list when published but nothing matches the
     * direction.
     */
    fun publishedEntriesForDriving(direction: DashboardDirection): List<DashboardStoreEntry>? =
        if (published) {
            entries.filter { direction in it.directions }
        } else {
            null
        }
}
