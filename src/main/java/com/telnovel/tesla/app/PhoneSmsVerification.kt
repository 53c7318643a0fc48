/*
 * Verifies an SMS code against the repository, logs the result as an analytics attempt, and on
 * success hands off to finish. Success handling runs only while the screen is active and no finish
 * is already running. The verified snapshot is passed on only while the owner is resumed, but
 * haptics and finish run either way. Cancellation is logged and rethrown, and other failures show
 * an error while the screen is active. The finally block clears localBusy and, unless finishing
 * has begun, clears smsSubmissionPending.
 */
package com.telnovel.tesla.app

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.telnovel.tesla.data.PhoneAccountRepository
import com.telnovel.tesla.data.PhoneAccountSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

// Verifies the SMS code and finishes the login while the screen is still active.
internal suspend fun verifySmsCode(
    binding: Boolean,
    parentAnalyticsFlow: String?,
    repository: PhoneAccountRepository,
    requestedPhone: String,
    requestedCode: String,
    requestedChallenge: String,
    owner: LifecycleOwner,
    onVerifiedSms: (PhoneAccountSnapshot) -> Unit,
    haptics: HapticFeedback,
    active: MutableState<Boolean>,
    finishing: MutableState<Boolean>,
    localBusy: MutableState<Boolean>,
    focus: FocusManager,
    form: PhoneLoginController,
    scope: CoroutineScope,
    onDismiss: (Boolean) -> Unit,
    interruptedWhileFinishing: MutableState<Boolean>,
    resources: Resources,
    error: MutableState<String?>,
    smsSubmissionPending: MutableState<Boolean>
) {
    val flow = AnalyticsAttempt(
        "app_account_login",
        mapOf(
            "feature" to "app_account",
            "provider" to "sms",
            "operation" to if (binding) "link_tesla" else "login"
        ),
        parentAnalyticsFlow
    )
    try {
        // Any exception thrown here goes to the catch block, so success is logged only after
        // verifyCode returns.
        repository.verifyCode(
            requestedPhone,
            requestedCode,
            requestedChallenge,
            binding
        )
        flow.finish("success", "verify")
        // The attempt is logged as success even when this check fails, for example on an inactive
        // screen, and nothing further happens.
        if (active.value && !finishing.value) {
            if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                // The repository's current state is read after verification. The callback is
                // skipped when the owner is below RESUMED, for example STARTED.
                onVerifiedSms(repository.state.value)
            }
            haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
            // localBusy is cleared before finish is called here, because the finally block would
            // otherwise clear it only after finish returns.
            localBusy.value = false
            finish(
                repository, focus, form, scope, finishing, localBusy, active,
                onDismiss, interruptedWhileFinishing, true
            )
        }
    } catch (failure: Exception) {
        flow.finish(
            when (failure) {
                is CancellationException -> "cancelled"
                else -> "failed"
            },
            "verify"
        )
        // Cancellation is rethrown after logging so it propagates, and the finally block still
        // runs.
        if (failure is CancellationException) throw failure
        if (active.value) showFailure(resources, error, failure.message)
    } finally {
        localBusy.value = false
        // While finishing is true the pending flag is left set, so the submission stays marked
        // pending during finish.
        if (!finishing.value) smsSubmissionPending.value = false
    }
}
