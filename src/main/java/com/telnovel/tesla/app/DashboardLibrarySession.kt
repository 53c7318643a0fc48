/*
 * Pairs an optional owner with a generation counter.
 */
package com.telnovel.tesla.app

data class DashboardLibrarySession(
    val owner: String?,
    val generation: Long,
)
