/*
 * Holds a reorderable copy of dashboard favorites next to the untouched original and starting id
 * order. Each effective move returns a copy with a fresh request id.
 */
package com.telnovel.tesla.app

import java.util.UUID

internal data class DashboardLibraryDraft(
    val original: DashboardFavorites,
    val items: List<DashboardFavorite>,
    val originalIds: List<String> = items.map { it.id },
    val removedIds: List<String> = emptyList(),
    val requestId: String = UUID.randomUUID().toString(),
) {
    fun move(from: Int, to: Int): DashboardLibraryDraft {
        if (from == to || from !in items.indices || to !in items.indices) return this
        val nextItems = items.toMutableList().apply {
            // Removing before inserting shifts later items, so moving 0 to 2 in [a,b,c] gives
            // [b,c,a].
            add(to, removeAt(from))
        }
        return copy(items = nextItems, requestId = UUID.randomUUID().toString())
    }
}
