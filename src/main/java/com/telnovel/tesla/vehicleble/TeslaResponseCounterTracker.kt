/*
 * Accepts each response counter in the unsigned 32-bit range only once; repeated or out-of-range
 * values return false, under synchronized access.
 */
package com.telnovel.tesla.vehicleble

internal class TeslaResponseCounterTracker {
    private val seen = mutableSetOf<Long>()

    @Synchronized
    fun accept(counter: Long): Boolean {
        if (counter !in 0..UINT32_MAX) return false
        return seen.add(counter)
    }

    private companion object {
        const val UINT32_MAX: Long = 0xFFFF_FFFFL
    }
}
