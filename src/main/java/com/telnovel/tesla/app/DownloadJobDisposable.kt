/*
 * Cancels whatever download job the shared state holds when the owning disposable effect leaves
 * composition.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

private class DownloadJobDisposable(
    private val downloadJobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        downloadJobState.value?.cancel()
    }
}
