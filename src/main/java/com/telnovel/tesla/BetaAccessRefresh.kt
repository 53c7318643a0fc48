/*
 * Keeps beta access current for as long as the caller's scope runs. A child coroutine watches the
 * repository state and locks the app the first time access is reported as denied, while the parent
 * loop refreshes the state on a fixed interval. Both run inside one coroutineScope, so cancelling
 * the caller stops them together.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.TodayTripWidgetStore
import com.telnovel.tesla.data.NetworkAndroidBetaAccessRepository
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 300,000 ms is five minutes between refresh calls.
 */
private const val BETA_ACCESS_REFRESH_INTERVAL_MILLIS = 300_000L

// Locks the app behind the beta gate once access is revoked, and re-checks access periodically.
internal suspend fun refreshBetaAccess(
    repository: NetworkAndroidBetaAccessRepository,
    activity: MainActivity,
) {
    coroutineScope {
        launch {
            // Each state emission is checked. The lockdown needs a finished, denied result while
            // access is still marked allowed.
            repository.state.collect { betaAccessState ->
                if (!betaAccessState.loading &&
                    !betaAccessState.allowed &&
                    activity.betaAccessAllowed
                ) {
                    // Clearing the flag first means later denied emissions skip the teardown until
                    // showMainApp allows access again.
                    activity.betaAccessAllowed = false
                    activity.closeWearPhoneCompanion()
                    TodayTripWidgetStore.selectScope(activity.application, null)
                    activity.viewModel.pauseHomeCards()
                    activity.showBetaGate(true)
                }
            }
        }
        // refresh runs right away and then after each delay. Cancellation during the delay ends
        // the loop.
        while (isActive) {
            repository.refresh()
            delay(BETA_ACCESS_REFRESH_INTERVAL_MILLIS)
        }
    }
}
