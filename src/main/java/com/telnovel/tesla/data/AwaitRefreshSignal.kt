/*
 * Suspends on the owner's refresh-request receive, then returns true.
 */
package com.telnovel.tesla.data

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.awaitRefreshSignal(owner: LiveThemeDataRepository): Boolean {
    owner.signalRefreshRequests.receive()
    return true
}
