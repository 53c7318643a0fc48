/*
 * Reports a fixed account error. State starts as Error built from null and the reason code, and
 * nothing changes it: refresh returns that current value, while selectVehicle and disconnect do
 * nothing.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.AccountRepositoryState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UnavailableTeslaAccountRepository(
    reasonCode: String
) : TeslaAccountRepository {
    private val mutableState = MutableStateFlow<AccountRepositoryState>(AccountRepositoryState.Error(null, reasonCode))
    override val state: StateFlow<AccountRepositoryState> = mutableState.asStateFlow()

    override suspend fun refresh(): AccountRepositoryState = mutableState.value

    override suspend fun selectVehicle(vin: String) = Unit

    override suspend fun disconnect() = Unit
}
