/*
 * Suspend predicate that returns true only for Ready or Error account repository states and false
 * for every other state.
 */
package com.telnovel.tesla

import com.telnovel.tesla.model.AccountRepositoryState

internal class AccountStateReadyOrErrorCheck : suspend (AccountRepositoryState) -> Boolean {
    override suspend fun invoke(state: AccountRepositoryState): Boolean = state is AccountRepositoryState.Ready || state is AccountRepositoryState.Error
}
