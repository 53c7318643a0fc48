/*
 * Repeatedly calls refresh and turns any non-cancellation failure into loadError. Once a
 * successful refresh leaves no active job and nothing pending, it suspends until cancelled.
 */
package com.telnovel.tesla.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

private suspend fun refreshLoop(
    state: AiWrapScreenState,
    refreshMutex: Mutex,
    repository: AiWrapRepository,
    generationAttempts: MutableMap<String, AnalyticsAttempt>,
) {
    while (true) {
        val refreshed = try {
            refresh(refreshMutex, repository, state, generationAttempts)
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            state.loading = false
            state.loadError = error.message ?: "连接失败，请重试"
            false
        }
        // Stop polling once a successful refresh shows nothing in progress; failures keep retrying.
        val idle = refreshed && !(state.jobs.any(AiWrapTask::active) || state.pending != null)
        if (idle) awaitCancellation()
        // A success with nothing pending but jobs still active waits 3000 ms. A failure, or a
        // success with a pending item, waits 10000 ms.
        delay(if (refreshed && state.pending == null) 3000L else 10000L)
    }
}
