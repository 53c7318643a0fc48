package com.telnovel.tesla.app

/** Ignores the emitted value and triggers notifyWatch. */
private class WatchNotifierTwo(
    private val companion: WearPhoneCompanion,
) : suspend (Int) -> Unit {
    /**
     * Each emission causes exactly one notifyWatch call.
     */
    override suspend fun invoke(value: Int) = companion.notifyWatch()
}
