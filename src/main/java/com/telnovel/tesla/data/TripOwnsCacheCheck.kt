/*
 * Binds a disk cache, its access and a repository into a no-argument ownsCache check that runs
 * with the repository in scope.
 */
package com.telnovel.tesla.data

private class TripOwnsCacheCheck(
    private val cacheAccess: TripHistoryDiskCache.Access,
    private val diskCache: TripHistoryDiskCache,
    private val repository: NetworkTripHistoryRepository,
) : () -> Boolean {
    override fun invoke(): Boolean = with(repository) { diskCache.ownsCache(cacheAccess) }
}
