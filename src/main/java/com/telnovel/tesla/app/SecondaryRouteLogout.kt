/*
 * Logs the given user out through the phone repository, navigates back only if the screen is still
 * resumed, records non-cancellation failures and always clears the logging-out flag.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import java.util.concurrent.CancellationException

private suspend fun logoutFromSecondaryRoute(
    phone: PhoneAccountRuntime,
    authenticatedUserId: String,
    requestGeneration: Long,
    lifecycleOwner: LifecycleOwner,
    onBack: () -> Unit,
    logoutError: MutableState<Boolean>,
    loggingOut: MutableState<Boolean>,
) {
    try {
        phone.repository.logout(authenticatedUserId, requestGeneration)
        // If the user left the screen while logout was pending, the lifecycle is below RESUMED, so
        // onBack is skipped.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) onBack()
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of showing up as a logout
        // error.
        throw error
    } catch (_: Exception) {
        logoutError.value = true
    } finally {
        // Runs on success, failure and cancellation alike.
        loggingOut.value = false
    }
}
