/*
 * Calls the latest activation callback once, then suspends until the coroutine is cancelled, so it
 * never returns.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.State
import kotlinx.coroutines.awaitCancellation

internal class DashboardRuntimeActivationCoroutine(
    private val latestActivation: State<() -> Unit>,
) {
    suspend fun run(): Nothing {
        latestActivation.value()
        awaitCancellation()
    }
}
