/*
 * Tracks the newest session key: advance takes the first key, an equal key or a higher generation,
 * and accepts matches only that key.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.SessionKey

class SessionGenerationGate {
    private var current: SessionKey? = null

    @Synchronized
    fun advance(key: SessionKey): Boolean {
        val previous = current
        // With generation 3 current, a different key at generation 3 or lower is refused.
        if (previous == null ||
            key == previous ||
            key.generation > previous.generation
        ) {
            current = key
            return true
        }
        return false
    }

    @Synchronized
    fun accepts(key: SessionKey): Boolean =
        key == current
}
