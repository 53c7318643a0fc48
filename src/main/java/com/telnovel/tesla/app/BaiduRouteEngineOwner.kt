/*
 * Holds shared state for route-engine work: a mutex, a guidance flag, a result token and the
 * latest pending operation, whose completion signals completedOperations.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex

internal object BaiduRouteEngineOwner {
    val mutex = Mutex()
    val completedOperations = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    var guidanceActive = false

    var pending: CompletableDeferred<Unit>? = null
    var resultToken = 0L

    /**
     * Replaces pending with a new deferred and emits on completedOperations however it completes.
     */
    fun operation(): CompletableDeferred<Unit> =
        CompletableDeferred<Unit>().also { operation ->
            pending = operation
            operation.invokeOnCompletion { completedOperations.tryEmit(Unit) }
        }
}
