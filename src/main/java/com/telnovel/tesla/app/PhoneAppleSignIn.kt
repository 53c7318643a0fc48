/*
 * Runs an Apple web sign-in through the repository, which is given a callback that opens each URL
 * in the browser tied to the owner's lifecycle, and logs the outcome as an analytics attempt. The
 * busy flag is cleared in every case. Cancellation is logged and rethrown, and other failures show
 * an error only while the screen is active. A successful sign-in on an active screen then hands
 * off to finish.
 */
package com.telnovel.tesla.app

import android.app.Activity
import android.content.res.Resources
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.lifecycle.LifecycleOwner
import com.telnovel.tesla.data.PhoneAccountRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

// Signs in through the Apple web flow and finishes the login once it succeeds.
internal suspend fun runAppleSignIn(
    binding: Boolean,
    parentAnalyticsFlow: String?,
    repository: PhoneAccountRepository,
    appleBrowser: PhoneAppleBrowser,
    activity: Activity,
    owner: LifecycleOwner,
    active: MutableState<Boolean>,
    resources: Resources,
    error: MutableState<String?>,
    localBusy: MutableState<Boolean>,
    focus: FocusManager,
    form: PhoneLoginController,
    scope: CoroutineScope,
    finishing: MutableState<Boolean>,
    onDismiss: (Boolean) -> Unit,
    interruptedWhileFinishing: MutableState<Boolean>
) {
    // The operation is "link_tesla" when binding is true and "login" otherwise.
    val flow = AnalyticsAttempt(
        "app_account_login",
        mapOf(
            "feature" to "app_account",
            "provider" to "apple",
            "operation" to if (binding) "link_tesla" else "login"
        ),
        parentAnalyticsFlow
    )
    // This stays false on a false result or a caught exception, so either case skips finish.
    var loggedIn = false
    try {
        val result = repository.signInWithApple(binding) { url ->
            appleBrowser.open(activity, owner.lifecycle, url)
        }
        // A false result is logged as cancelled, not failed.
        flow.finish(if (result) "success" else "cancelled", "apple_web")
        loggedIn = result
    } catch (failure: Exception) {
        flow.finish(
            if (failure is CancellationException) "cancelled" else "failed",
            "apple_web"
        )
        // Cancellation is rethrown after logging so it propagates, and the finally block still
        // runs first.
        if (failure is CancellationException) throw failure
        if (active.value) showFailure(resources, error, failure.message)
    } finally {
        localBusy.value = false
    }
    // The active flag is checked again because the screen can become inactive while the browser is
    // open.
    if (!loggedIn || !active.value) return
    finish(repository, focus, form, scope, finishing, localBusy, active, onDismiss, interruptedWhileFinishing, true)
}
