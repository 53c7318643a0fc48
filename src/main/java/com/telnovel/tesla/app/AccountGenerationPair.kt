/*
 * Pairs an account state with a session generation, state first.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountRepositoryState

internal fun accountGenerationPair(
    state: AccountRepositoryState,
    generation: Long,
): Pair<AccountRepositoryState, Long> = state to generation
