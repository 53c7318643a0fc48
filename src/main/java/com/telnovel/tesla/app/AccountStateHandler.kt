package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountRepositoryState

/** Observes account state; tears down the previous VIN's home settings observer and starts a new one. */
private class AccountStateHandler(
    private val companion: WearPhoneCompanion,
) : suspend (AccountRepositoryState) -> Unit {
    override suspend fun invoke(state: AccountRepositoryState) {
        // The old observer is cleared before a new one starts, so the previous VIN's settings stop
        // notifying the watch.
        companion.homeSettingsCleanup?.let { it() }
        // This is null when there is no owner or VIN, which leaves no observer running.
        companion.homeSettingsCleanup = companion.owner()?.vin?.let { vin ->
            HomeControlSelectionStore(companion.app, vin).observe { companion.notifyWatch() }
        }
        companion.notifyWatch()
    }
}
