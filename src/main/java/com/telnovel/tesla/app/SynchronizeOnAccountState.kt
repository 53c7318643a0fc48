/*
 * Calls recovery.synchronize() on every emitted account state, null included; the value is never
 * read, so only the emission matters.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.CloudKeyRecoveryController
import com.telnovel.tesla.model.AccountRepositoryState

import kotlinx.coroutines.flow.FlowCollector

internal class SynchronizeOnAccountState(
    private val recovery: CloudKeyRecoveryController,
) : FlowCollector<AccountRepositoryState?> {
    override suspend fun emit(value: AccountRepositoryState?) {
        recovery.synchronize()
    }
}
