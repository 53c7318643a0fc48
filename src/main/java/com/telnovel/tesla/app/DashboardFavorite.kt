/*
 * Pairs a favorite id with an optional store entry and an availability flag.
 */
package com.telnovel.tesla.app

internal data class DashboardFavorite(
    val id: String,
    val entry: DashboardStoreEntry?,
    val available: Boolean
)
