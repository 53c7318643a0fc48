/*
 * Runs when the phone login effect leaves composition. It marks the screen inactive, cancels any
 * Apple browser, and drops pending repository work unless finishing is flagged. It then stops
 * observing the lifecycle and closes the form only if no authorization is pending or returned.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.telnovel.tesla.data.PhoneAccountRepository

internal class PhoneLoginDisposeEffect(
    private val appleBrowser: PhoneAppleBrowser?,
    private val repository: PhoneAccountRepository,
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val form: PhoneLoginController,
    private val activeState: MutableState<Boolean>,
    private val finishingState: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        activeState.value = false
        appleBrowser?.cancel()
        // Pending work is invalidated only while finishingState is false.
        if (!finishingState.value) repository.invalidatePending()
        owner.lifecycle.removeObserver(observer)
        // A pending or already returned authorization keeps the form open.
        if (!form.authorizationPending.value && form.authorizationResult.value == null) {
            form.close()
        }
    }
}
