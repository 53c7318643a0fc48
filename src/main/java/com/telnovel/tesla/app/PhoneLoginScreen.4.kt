package com.telnovel.tesla.app

import android.content.res.Resources
import android.os.SystemClock
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.telnovel.tesla.data.PhoneAccountRepository
import com.telnovel.tesla.data.PhoneAccountSnapshot
import com.telnovel.tesla.network.PhoneAccountInputPolicy
import com.telnovel.tesla.ui.parity.IosToastCenter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// PhoneLoginScreen helpers: the small state accessors and setters, the failure toast,
// the finish flow that dismisses the screen, the lifecycle observer that cancels pending
// work on stop, and the send-code flow.
// Members used here but declared elsewhere in the file:
//   private fun phoneAccountErrorMessageResource(code: String?): Int
//   private fun writeText61(state: MutableState<String?>, s: String?)
//   private fun writeText63(state: MutableState<String?>, s: String?)
//   private fun writeText84(state: MutableState<String?>, s: String?)
//   private fun writeConfirmation87(state: MutableState<PhoneAccountConfirmation?>, confirmation: PhoneAccountConfirmation?)

internal fun dismissWithFalse(onResult: (Boolean) -> Unit) {
    onResult(false)
}

internal fun ignoreSnapshot(it: PhoneAccountSnapshot) {
}

private fun readFlag45(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag46(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag52(state: MutableState<Boolean?>): Boolean? = state.value

private fun readFlag54(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag55(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText56(state: MutableState<String>): String = state.value

private fun readText58(state: MutableState<String>): String = state.value

private fun readText60(state: MutableState<String?>): String? = state.value

private fun readText62(state: MutableState<String?>): String? = state.value

private fun readLong64(state: MutableState<Long>): Long = state.value

private fun writeLong65(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readInt67(state: MutableIntState): Int = state.intValue

private fun readFlag69(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag70(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readFlag72(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag73(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readFlag75(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag76(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag78(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag79(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag81(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag82(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText83(state: MutableState<String?>): String? = state.value

private fun readConfirmation86(state: MutableState<PhoneAccountConfirmation?>): PhoneAccountConfirmation? = state.value

private fun readFlag89(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag90(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// The challenge only applies while the phone it was requested for is still entered.
private fun challengeForCurrentPhone(
    challengeId: MutableState<String?>,
    requestedPhone: MutableState<String?>,
    phone: MutableState<String>
): String =
    readText60(challengeId)?.takeIf { readText62(requestedPhone) == readText56(phone) } ?: ""

internal fun showFailure(resources: Resources, error: MutableState<String?>, message: String?) {
    // The raw message is only a key for picking a string resource. The same localized text goes
    // into the error state and the toast.
    val text = resources.getString(phoneAccountErrorMessageResource(message))
    writeText84(error, text)
    IosToastCenter.show(text)
}

internal fun finish(
    repository: PhoneAccountRepository,
    focusManager: FocusManager,
    controller: PhoneLoginController,
    coroutineScope: CoroutineScope,
    finishing: MutableState<Boolean>,
    localBusy: MutableState<Boolean>,
    active: MutableState<Boolean>,
    onDismiss: (Boolean) -> Unit,
    interruptedWhileFinishing: MutableState<Boolean>,
    signedIn: Boolean
) {
    val value = repository.state.value
    // Do nothing if already finishing or a code send is in flight. While signed out, also wait
    // until the repository is idle; a signed-in finish ignores repository busy.
    if (readFlag75(finishing) || readFlag69(localBusy) || !signedIn && value.busy) return
    writeFlag76(finishing, true)
    writeFlag73(active, false)
    focusManager.clearFocus()
    // Only a signed-out exit drops pending repository work; a signed-in exit leaves it alone.
    if (!signedIn) repository.invalidatePending()
    controller.close()
    // The state read before the delay is kept so that a sign-out or new session during the 280 ms
    // wait turns the result into false.
    val completedSession = value
    coroutineScope.launch {
        delay(280L)
        val current = repository.state.value
        // Reports true only for a signed-in finish that no ON_STOP interrupted, whose user id is
        // non-null and whose user and session generation are unchanged.
        onDismiss(
            signedIn &&
                !readFlag78(interruptedWhileFinishing) &&
                completedSession.userId != null &&
                current.userId == completedSession.userId &&
                current.sessionGeneration == completedSession.sessionGeneration
        )
    }
}

private fun DisposableEffectScope.lifecycleEffect(
    repository: PhoneAccountRepository,
    lifecycleOwner: LifecycleOwner,
    phoneAppleBrowser: PhoneAppleBrowser?,
    controller: PhoneLoginController,
    confirmation: MutableState<PhoneAccountConfirmation?>,
    finishing: MutableState<Boolean>,
    interruptedWhileFinishing: MutableState<Boolean>,
    awaitingDismiss: MutableState<Boolean>
): DisposableEffectResult {
    repository.refreshLocal()
    val observer = LifecycleEventObserver { _, event ->
        if (event != Lifecycle.Event.ON_STOP) return@LifecycleEventObserver
        writeConfirmation87(confirmation, null)
        // A stop during the finish delay forces the pending dismiss result to false.
        if (readFlag75(finishing)) writeFlag79(interruptedWhileFinishing, true)
        // While the Apple browser is expected to return, authorization and pending work survive
        // the stop.
        if (phoneAppleBrowser?.awaitingReturn == true) return@LifecycleEventObserver
        controller.cancelAuthorization()
        repository.invalidatePending()
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose {
        if (phoneAppleBrowser?.awaitingReturn != true) repository.invalidatePending()
        lifecycleOwner.lifecycle.removeObserver(observer)
        controller.close()
        // The flag is reset only when no finish is running, so a finishing screen keeps it set.
        if (!readFlag75(finishing)) awaitingDismiss.value = false
    }
}

private fun sendCode(
    repository: PhoneAccountRepository,
    binding: Boolean,
    resendBypassesVerification: Boolean,
    controller: PhoneLoginController,
    onAuthorization: ((Boolean) -> Unit) -> Unit,
    haptic: HapticFeedback,
    coroutineScope: CoroutineScope,
    active: MutableState<Boolean>,
    localBusy: MutableState<Boolean>,
    phone: MutableState<String>,
    nextSendAt: MutableState<Long>,
    challengeId: MutableState<String?>,
    requestedPhoneState: MutableState<String?>,
    error: MutableState<String?>,
    analyticsFlowName: String?,
    focusCodeAfterSend: MutableState<Boolean>,
    resources: Resources,
    authorized: Boolean = false
) {
    if (!readFlag72(active) || readFlag69(localBusy) || repository.state.value.busy) return
    // The elapsedRealtime clock keeps the resend throttle correct when the wall clock changes.
    if (!PhoneAccountInputPolicy.validPhone(readText56(phone)) || SystemClock.elapsedRealtime() < readLong64(nextSendAt)) return
    // Binding has to go through authorization first; the code is only sent once it has been granted.
    if (binding && !resendBypassesVerification && !authorized) {
        // If this returns null, no code is sent and nothing else happens.
        controller.beginAuthorization()?.let {
            onAuthorization(it)
            return
        }
    } else {
        // The phone is captured now so the response can be matched against whatever is entered
        // when it arrives.
        val requestedPhone = readText56(phone)
        haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
        // The old challenge is cleared before the request, so a stale id never pairs with the new
        // phone.
        writeText61(challengeId, null)
        writeText63(requestedPhoneState, requestedPhone)
        writeFlag70(localBusy, true)
        writeText84(error, null)
        coroutineScope.launch {
            val attempt = AnalyticsAttempt(
                "app_account_sms",
                mapOf(
                    "feature" to "app_account",
                    "provider" to "sms",
                    "operation" to if (binding) "link_tesla" else "login"
                ),
                analyticsFlowName
            )
            try {
                val challenge = repository.sendCode(requestedPhone, binding)
                // A response is applied only if the screen is still active and the phone was not
                // edited. Otherwise it is dropped, though analytics still records success.
                if (readFlag72(active) && readText56(phone) == requestedPhone) {
                    writeText61(challengeId, challenge.id)
                    // The server's delay is never taken below 60 seconds. For example, 30 gives
                    // 60,000 ms and 90 gives 90,000 ms.
                    writeLong65(nextSendAt, SystemClock.elapsedRealtime() + challenge.retryAfterSeconds.coerceAtLeast(60) * 1_000L)
                    writeFlag90(focusCodeAfterSend, true)
                }
                attempt.finish("success", "challenge")
            } catch (e: Exception) {
                attempt.finish(if (e is CancellationException) "cancelled" else "failed", "challenge")
                // Cancellation is recorded, then rethrown so the coroutine really cancels; it is
                // never shown as an error.
                if (e is CancellationException) throw e
                if (readFlag72(active)) showFailure(resources, error, e.message)
            } finally {
                // The busy flag clears on success, failure and cancellation alike.
                writeFlag70(localBusy, false)
            }
        }
    }
}
