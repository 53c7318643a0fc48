/*
 * Refreshes the phone account while the user is signed in by phone and the library session has no
 * owner, re-checking on each session, sign-in or network-recovery signal.
 */
package com.telnovel.tesla.app

import android.content.Context
import com.telnovel.tesla.data.PhoneAccountRepository
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class DashboardSessionPhoneEffect(
    private val phone: PhoneAccountRepository,
    private val store: DashboardStore,
    private val context: Context,
) {
    /**
     * combine emits only after each input has produced a value; collectLatest then cancels a
     * running refresh when any input changes.
     */
    suspend operator fun invoke() {
        // Re-evaluated on library session changes, phone sign-in changes and network recovery.
        combine(
            store.librarySessions,
            phone.state.map { it.loggedIn }.distinctUntilChanged(),
            dashboardNetworkRecovery(context)
        ) { librarySession, signedIn, _ ->
            signedIn && librarySession.owner == null
        }.collectLatest { shouldRefresh ->
            if (shouldRefresh) runDashboardStoreRequest(phone::refresh)
        }

    }
}
