/*
 * Suspend function that clears the trip history profile cache when invoked; skipped without a
 * repository.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.CoroutineScope

internal class TripProfileCacheInvalidatorSecond(
    private val viewModel: MainViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.tripHistoryRepository?.invalidateProfileCache()
    }
}
