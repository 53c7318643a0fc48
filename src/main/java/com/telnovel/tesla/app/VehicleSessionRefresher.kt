/*
 * Pushes the current phone account state to the dashboard right away, and again just after the
 * session expires.
 */
package com.telnovel.tesla.app

import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * 将手机端供车会话同步到车端，并在会话到期后再同步一次。
 */
internal suspend fun MainViewModel.refreshVehicleSession(expiresAt: Instant?) {
    updateDashboardVehicleSession(accountRepository.state.value)
    val currentExpiresAt = expiresAt ?: return
    phoneSessionUserId() ?: return
    // Waits until one millisecond past expiry, or 1 ms if expiry has already passed; for example,
    // 5000 ms left gives a 5001 ms wait.
    val vehicleSessionDelay =
        Duration.between(Instant.now(), currentExpiresAt)
            .toMillis()
            .coerceAtLeast(0L) + 1L
    delay(vehicleSessionDelay)
    updateDashboardVehicleSession(accountRepository.state.value)
}

internal fun MainViewModel.phoneSessionUserId(): String? =
    PhoneAccountRuntime.current(getApplication()).sessionUserId()
