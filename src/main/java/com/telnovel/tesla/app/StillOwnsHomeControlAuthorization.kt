/*
 * Suspends until stillOwnsCommand holds, re-evaluating it after each account or vehicle-controls
 * emission.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * Returns only true: combine needs one value from each flow, then first waits for a true result.
 */
private suspend fun MainViewModel.stillOwnsHomeControlAuthorization(
    pending: PendingHomeControlAuthorization,
    modal: HomeAuthorizedOperation.Modal,
    generation: String,
    operation: HomeAuthorizedOperation,
): Boolean = combine(accountRepository.state, vehicleControlsState) { _, _ ->
    stillOwnsCommand(pending, modal, generation, operation)
}.first { allowed -> allowed }
