/*
 * Repeatedly collects battery data, pausing the owner's polling interval between passes, until the
 * coroutine is cancelled.
 */
package com.telnovel.tesla.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pollBattery(owner: LiveThemeDataRepository) {
    while (isActive) {
        owner.collectBattery()
        delay(owner.pollingIntervalMilliseconds)
    }
}
