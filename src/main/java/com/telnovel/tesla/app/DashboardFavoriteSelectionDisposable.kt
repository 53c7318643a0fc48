/*
 * On disposal, the lifecycle observer is detached and any pending selection is reset to null.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class DashboardFavoriteSelectionDisposable<T : Any>(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val selection: MutableState<T?>,
) : DisposableEffectResult {
        /**
         * The observer is removed first, so no later lifecycle event can act on the cleared
         * selection.
         */
        override fun dispose() {
        lifecycle.removeObserver(observer)
        cancelSelection(selection)
    }
}

internal fun <T : Any> cancelSelection(selection: MutableState<T?>) {
    selection.value = null
}
