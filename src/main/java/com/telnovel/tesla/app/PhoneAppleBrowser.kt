/*
 * Opens a sign-in URL in a Custom Tab and suspends until the activity comes back to the
 * foreground. open registers a lifecycle observer: a pause followed by a resume completes the
 * wait, and destroy cancels it. Only one open may be pending at a time, and cancel aborts it from
 * outside. consumeLaunchPause returns true once per launch, for the first call made while a return
 * is awaited.
 */
package com.telnovel.tesla.app

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.telnovel.tesla.network.PhoneAccountException
import com.telnovel.tesla.vehiclemanagement.CustomTabsTeslaOAuthBrowserLauncher
import kotlinx.coroutines.CompletableDeferred

class PhoneAppleBrowser {
    private var returned: CompletableDeferred<Unit>? = null
    private var launchPaused = false
    val awaitingReturn: Boolean get() = returned?.isActive == true

    fun consumeLaunchPause(): Boolean =
        if (awaitingReturn && !launchPaused) {
            launchPaused = true
            true
        } else {
            false
        }

    fun cancel() {
        returned?.cancel()
    }

    suspend fun open(activity: Activity, lifecycle: Lifecycle, url: String) {
        // Refuses a second concurrent launch or a launch while the activity is not in the
        // foreground.
        if (awaitingReturn || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            throw PhoneAccountException("apple_sign_in_unavailable")
        }
        val completion = CompletableDeferred<Unit>()
        returned = completion
        launchPaused = false
        // A resume counts only after a pause, so a resume with no browser shown in between does
        // not end the wait.
        var pausedForBrowser = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) pausedForBrowser = true
            if (event == Lifecycle.Event.ON_RESUME && pausedForBrowser) completion.complete(Unit)
            if (event == Lifecycle.Event.ON_DESTROY) completion.cancel()
        }
        try {
            lifecycle.addObserver(observer)
            if (!CustomTabsTeslaOAuthBrowserLauncher(activity).launchUrl(url, true)) {
                throw PhoneAccountException("apple_browser_unavailable")
            }
            completion.await()
        } finally {
            lifecycle.removeObserver(observer)
            completion.cancel()
            returned = null
        }
    }

    companion object {
        const val ReturnUri = "maodou://apple-account/return"
    }
}
