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
