/*
 * Zero-argument predicate that stays true only while the account state and session generation
 * captured at construction still match the live ones.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountRepositoryState

internal class AccountCheckThird(
    private val viewModel: MainViewModel,
    private val account: AccountRepositoryState,
    private val phone: PhoneAccountRuntime,
    private val generation: Long,
) : () -> Boolean {
        override fun invoke(): Boolean = viewModel.isCurrent(account, phone, generation)
    }
