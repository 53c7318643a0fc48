/*
 * Collects navigation data every two seconds, a fixed pause unlike the owner's polling interval.
 */
package com.telnovel.tesla.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pollNavigation(owner: LiveThemeDataRepository) {
    while (isActive) {
        owner.collectNavigation()
        delay(2000L)
    }
}
