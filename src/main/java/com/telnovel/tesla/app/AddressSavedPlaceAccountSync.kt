/*
 * Runs saved-place account actions one at a time under a mutex. An action runs only if its session
 * still equals the current one once the lock is held; otherwise the result is false.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AddressSavedPlaceAccountSync(
    private val currentSession: () -> AddressSavedPlaceSession?,
) {
    private val mutex = Mutex()

    suspend fun run(
        session: AddressSavedPlaceSession?,
        action: suspend () -> Boolean,
    ): Boolean = mutex.withLock {
        if (currentSession() != session) {
            false
        } else {
            action()
        }
    }
}
