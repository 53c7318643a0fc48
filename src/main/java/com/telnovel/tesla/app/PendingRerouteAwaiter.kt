package com.telnovel.tesla.app

// Returns null when no reroute is pending, Unit once the pending one completes.
private suspend fun awaitPendingReroute(): Unit? {
    // Reads the shared pending reroute once, so a later reset does not change what is awaited.
    val pending = BaiduRouteEngineOwner.pending ?: return null
    pending.await()
    return Unit
}
