package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountRepositoryState

internal class AccountCheckFirst(
    private val viewModel: MainViewModel,
    private val account: AccountRepositoryState,
    private val phone: PhoneAccountRuntime,
    private val generation: Long,
) : () -> Boolean {
        /**
         * Holds the values captured at construction, and each call rechecks them through
         * isCurrent.
         */
        override fun invoke(): Boolean = viewModel.isCurrent(account, phone, generation)
    }

// True while the account state and the phone session generation are still the ones captured.
internal fun MainViewModel.isCurrent(account: AccountRepositoryState, phone: PhoneAccountRuntime, generation: Long): Boolean =
    accountRepository.state.value == account && phone.repository.state.value.sessionGeneration == generation
