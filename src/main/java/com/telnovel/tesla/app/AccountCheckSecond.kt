/*
 * Zero-argument predicate that reports, through isCurrent, whether the captured account state and
 * phone session generation are both still current.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountRepositoryState

internal class AccountCheckSecond(
    private val viewModel: MainViewModel,
    private val account: AccountRepositoryState,
    private val phone: PhoneAccountRuntime,
    private val generation: Long,
) : () -> Boolean {
        override fun invoke(): Boolean = viewModel.isCurrent(account, phone, generation)
    }
