/*
 * Rate-limits catalog refreshes: shouldRefresh only reads the time stored by completed(),
 * returning true when forced, never completed, or at least ttlMillis old.
 */
package com.telnovel.tesla.app

class VehicleModelCatalogRefreshGate(
    private val clockMillis: () -> Long = { System.nanoTime() / 1_000_000 },
    private val ttlMillis: Long = 30_000,
) {
    private var completedAt: Long? = null

    init {
        require(ttlMillis > 0)
    }

    fun shouldRefresh(force: Boolean = false): Boolean {
        if (force) return true
        val lastCompletedAt = completedAt ?: return true
        val now = clockMillis()
        val elapsed = now - lastCompletedAt
        // A clock reading earlier than the stored time also allows a refresh.
        return now < lastCompletedAt || elapsed >= ttlMillis
    }

    fun completed() {
        completedAt = clockMillis()
    }
}
