/*
 * Wraps a CoroutineContext as a no-argument callback that throws CancellationException once that
 * context is cancelled.
 */
package com.telnovel.tesla.data

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

private class DashboardRoutePlannerPlanAttemptRequestEnsureActive(
private val context: CoroutineContext
) : () -> Unit {
override fun invoke() {
        context.ensureActive()
    }
}
