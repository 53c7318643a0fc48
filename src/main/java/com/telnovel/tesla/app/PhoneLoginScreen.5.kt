package com.telnovel.tesla.app

import android.app.Activity
import android.content.res.Resources
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.telnovel.tesla.data.PhoneAccountRepository
import com.telnovel.tesla.data.PhoneAccountSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs the confirmed logout or account deletion only while the screen is active, idle,
// resumed and still showing the same session the confirmation was raised for.
private fun confirmAccountAction(
    repository: PhoneAccountRepository,
    owner: LifecycleOwner,
    scope: CoroutineScope,
    pendingConfirmation: MutableState<PhoneAccountConfirmation?>,
    active: MutableState<Boolean>,
    localBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    resources: Resources,
    focusManager: FocusManager,
    controller: PhoneLoginController,
    finishing: MutableState<Boolean>,
    onFinished: (Boolean) -> Unit,
    interruptedWhileFinishing: MutableState<Boolean>,
    accountConfirmation: PhoneAccountConfirmation,
) {
    // The pending confirmation is cleared before the checks, so the dialog closes even when the
    // action is then refused. The same confirmation cannot be run twice.
    writeConfirmation(pendingConfirmation, null)
    val accountState = repository.state.value
    // A confirmation raised for an earlier session must not log out or delete the account now
    // signed in, so the user id and session generation must both still match. A busy or paused
    // screen also drops the request.
    if (!readActive(active) || readLocalBusy(localBusy) || accountState.busy ||
        accountState.userId != accountConfirmation.userId ||
        accountState.sessionGeneration != accountConfirmation.sessionGeneration ||
        !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    ) return
    // Busy is set before the coroutine starts, so a second confirmation arriving first fails the
    // readLocalBusy check above.
    writeLocalBusy(localBusy, true)
    writeError(error, null)
    scope.launch {
        try {
            when (accountConfirmation.action) {
                PhoneAccountAction.LOGOUT -> repository.logout(
                    accountConfirmation.userId,
                    accountConfirmation.sessionGeneration,
                )
                PhoneAccountAction.DELETE -> repository.deleteAccount(
                    accountConfirmation.userId,
                    accountConfirmation.sessionGeneration,
                )
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the coroutine really stops instead of being reported as
            // a failure.
            throw exception
        } catch (exception: Exception) {
            // No error is written once the screen is no longer active.
            if (readActive(active)) {
                showFailure(resources, error, exception.message)
            }
            // On failure the screen stays open. The return skips finish, but the finally block
            // still clears busy.
            return@launch
        } finally {
            // This runs on success, failure and cancellation, so busy is already false by the time
            // finish is called below.
            writeLocalBusy(localBusy, false)
        }
        // Only logout closes the screen. After a successful deletion the screen stays open.
        if (accountConfirmation.action == PhoneAccountAction.LOGOUT) {
            finish(
                repository = repository,
                focusManager = focusManager,
                sheetState = controller,
                scope = scope,
                submitting = finishing,
                submitRequested = localBusy,
                active = active,
                onFinished = onFinished,
                suppressCancel = interruptedWhileFinishing,
                interrupted = false,
            )
        }
    }
}

private fun readAuthorizationResult(
    activityResultState: MutableState<PhoneLoginAuthorizationResult?>,
): PhoneLoginAuthorizationResult? = activityResultState.value

private fun cancel(
    submitting: Boolean,
    idle: Boolean,
    focusManager: FocusManager,
    sheetState: PhoneLoginController,
    expanded: MutableState<Boolean>,
    repository: PhoneAccountRepository,
    scope: CoroutineScope,
    submitRequested: MutableState<Boolean>,
    localBusy: MutableState<Boolean>,
    active: MutableState<Boolean>,
    onFinished: (Boolean) -> Unit,
    suppressCancel: MutableState<Boolean>,
) {
    // A cancel request is ignored while a submit is in progress.
    if (submitting) return
    // When idle with the sheet expanded, cancel only collapses the sheet. In every other case it
    // finishes the whole flow as not interrupted.
    if (idle && readFlag(expanded)) {
        focusManager.clearFocus()
        sheetState.close()
    } else {
        finish(
            repository = repository,
            focusManager = focusManager,
            sheetState = sheetState,
            scope = scope,
            submitting = submitRequested,
            submitRequested = localBusy,
            active = active,
            onFinished = onFinished,
            suppressCancel = suppressCancel,
            interrupted = false,
        )
    }
}

private fun onCancelRequested(
    submitting: Boolean,
    idle: Boolean,
    focusManager: FocusManager,
    sheetState: PhoneLoginController,
    expanded: MutableState<Boolean>,
    repository: PhoneAccountRepository,
    scope: CoroutineScope,
    submitRequested: MutableState<Boolean>,
    localBusy: MutableState<Boolean>,
    active: MutableState<Boolean>,
    onFinished: (Boolean) -> Unit,
    suppressCancel: MutableState<Boolean>,
) {
    cancel(
        submitting,
        idle,
        focusManager,
        sheetState,
        expanded,
        repository,
        scope,
        submitRequested,
        localBusy,
        active,
        onFinished,
        suppressCancel,
    )
}

private fun onExpandRequested(expanded: MutableState<Boolean>) {
    writeFlag(expanded, true)
}

// Starts the Apple sign-in only when it is enabled and ready and nothing else is running.
private fun onAppleLoginRequested(
    enabled: Boolean,
    controller: PhoneLoginController,
    repository: PhoneAccountRepository,
    scope: CoroutineScope,
    appleReady: MutableState<Boolean?>,
    active: MutableState<Boolean>,
    finishing: MutableState<Boolean>,
    localBusy: MutableState<Boolean>,
    useBrowser: Boolean,
    authorizeUrl: String,
    browser: PhoneAppleBrowser,
    activity: Activity,
    owner: LifecycleOwner,
    resources: Resources,
    error: MutableState<String?>,
    focusManager: FocusManager,
    onFinished: (Boolean) -> Unit,
    interruptedWhileFinishing: MutableState<Boolean>,
) {
    // appleReady is nullable, and null counts as not ready. Both the controller's busy flag and
    // the repository's busy flag must be clear, and no finish may be in progress.
    if (enabled && readBoolean(appleReady) == true && readActive(active) &&
        !controller.localBusy.value && !repository.state.value.busy && !readFinishing(finishing)
    ) {
        // The busy flag is set before the coroutine is launched. runAppleLogin receives localBusy,
        // so clearing it is left to that call.
        writeLocalBusy(localBusy, true)
        scope.launch {
            runAppleLogin(
                useBrowser,
                authorizeUrl,
                repository,
                browser,
                activity,
                owner,
                active,
                resources,
                error,
                localBusy,
                focusManager,
                controller,
                scope,
                finishing,
                onFinished,
                interruptedWhileFinishing,
            )
        }
    }
}

@Composable
internal fun PhoneLoginContent(
    modifier: Modifier,
    accountState: State<PhoneAccountSnapshot>,
    busyCopy: State<Boolean>,
    phone: String,
    phoneValid: Boolean,
    phoneFocusRequester: FocusRequester,
    submitted: MutableState<String?>,
    submitting: MutableState<Boolean>,
    localBusy: MutableState<Boolean>,
    finished: MutableState<Boolean>,
    rememberMe: Boolean,
    interrupted: MutableState<Boolean>,
    repository: PhoneAccountRepository,
    focusManager: FocusManager,
    accountConfirmation: MutableState<PhoneAccountConfirmation?>,
    scope: CoroutineScope,
    ariaAddress: String,
    lifecycleOwner: LifecycleOwner,
    onFinished: (Boolean) -> Unit,
    hapticFeedback: HapticFeedback,
    controller: PhoneLoginController,
    onOpenRawOauth: (Boolean) -> Unit,
    resources: Resources,
    useTeslaClose: Boolean,
    enterAppButton: State<Boolean>,
    accountLoading: State<Boolean>,
    codeFocusRequester: FocusRequester,
    rawOAuthFlow: MutableState<Boolean>,
    largeScreen: Boolean,
    launchAppLoginResult: (PhoneAccountAppLoginLaunchEvent) -> Unit,
    handledLaunchNonce: MutableIntState,
    expanded: MutableState<Boolean>,
    active: MutableState<Boolean>,
    finishing: MutableState<Boolean>,
    interruptedWhileFinishing: MutableState<Boolean>,
    error: MutableState<String?>,
    appleStarted: MutableState<Boolean>,
) {
    // The IME padding goes on this box, not on the passed modifier, so the body moves above the
    // keyboard. The passed modifier goes to phoneLoginBody.
    BoxWithConstraints(
        modifier = Modifier.imePadding(),
    ) {
        // The BoxWithConstraints scope is passed last so the body can read the available size.
        phoneLoginBody(
            modifier,
            accountState,
            busyCopy,
            phone,
            phoneValid,
            phoneFocusRequester,
            submitted,
            submitting,
            localBusy,
            finished,
            rememberMe,
            interrupted,
            repository,
            focusManager,
            accountConfirmation,
            scope,
            ariaAddress,
            lifecycleOwner,
            onFinished,
            hapticFeedback,
            controller,
            onOpenRawOauth,
            resources,
            useTeslaClose,
            enterAppButton,
            accountLoading,
            codeFocusRequester,
            rawOAuthFlow,
            largeScreen,
            launchAppLoginResult,
            handledLaunchNonce,
            expanded,
            active,
            finishing,
            interruptedWhileFinishing,
            error,
            appleStarted,
            this,
        )
    }
}
