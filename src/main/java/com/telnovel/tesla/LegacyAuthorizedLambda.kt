package com.telnovel.tesla

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Suspending function that ignores its CoroutineScope argument and waits for the held Deferred,
 * returning its Boolean.
 */
internal class LegacyAuthorizedLambda(private val lookup: Deferred<Boolean>) : suspend (CoroutineScope) -> Boolean {
    /**
     * If the Deferred completed with an exception, await rethrows it to the caller.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean = lookup.await()
}
