/*
 * Defines account state as a StateFlow, with suspend calls to refresh it, select a vehicle,
 * disconnect, configure telemetry and delete the account.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.AccountRepositoryState
import kotlinx.coroutines.flow.StateFlow

interface TeslaAccountRepository {
    val state: StateFlow<AccountRepositoryState>
    suspend fun refresh(): AccountRepositoryState
    /**
     * By default a cloud key refresh is simply a full refresh.
     */
    suspend fun refreshCloudKeyStatus(): AccountRepositoryState = refresh()
    suspend fun selectVehicle(vin: String)
    suspend fun disconnect()

    /**
     * The default ignores both arguments and always throws, so callers must handle
     * IllegalStateException unless the implementation overrides this.
     */
    suspend fun configureTelemetry(vin: String, isCurrent: () -> Boolean) {
        throw IllegalStateException("telemetry_configuration_unavailable")
    }

    /**
     * This also throws by default, and the retry flag and beforeSend callback are never used here.
     */
    suspend fun deleteAccount(
        target: TeslaAccountDeletionTarget,
        retryPendingDeletion: Boolean = false,
        beforeSend: () -> Unit = {},
    ) {
        throw IllegalStateException("account_deletion_unavailable")
    }
}
