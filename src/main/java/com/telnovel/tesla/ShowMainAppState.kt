/*
 * Suspends until the account repository leaves its Loading and NotLoaded states and returns the
 * first state after that. It does not return while the state stays in either of them.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainAppDependencies
import com.telnovel.tesla.model.AccountRepositoryState
import kotlinx.coroutines.flow.first

internal suspend fun showMainAppState(
    graph: MainAppDependencies,
): AccountRepositoryState =
    graph.accountRepository.state.first { state ->
        state !is AccountRepositoryState.Loading && state !is AccountRepositoryState.NotLoaded
    }
