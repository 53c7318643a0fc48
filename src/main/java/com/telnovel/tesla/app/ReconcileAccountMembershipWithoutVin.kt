/*
 * Refreshes membership for the given account, or calls refresh(null) without one, ignoring every
 * failure except cancellation.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.AccountMembershipKey
import com.telnovel.tesla.data.MembershipRepository
import java.util.concurrent.CancellationException

internal suspend fun reconcileAccountMembershipWithoutVin(
    owner: AccountMembershipKey?,
    repository: MembershipRepository
) {
    val failure = runCatching {
        if (owner == null) {
            repository.refresh(null)
        } else {
            repository.refreshAccount(owner)
        }
        // Both branches yield Unit, so only the exception is kept.
        Unit
    }.exceptionOrNull()
    // Other failures are ignored; cancellation must still propagate.
    if (failure != null && failure is CancellationException) {
        throw failure
    }
}
