package com.telnovel.tesla.app

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.LifecycleOwner
import com.telnovel.tesla.data.PhoneAccountRepository
import com.telnovel.tesla.data.PhoneAccountSnapshot
import com.telnovel.tesla.network.PhoneAccountInputPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Input handlers of the phone sign-in screen: text and code changes, sending a code,
// submitting, account logout and deletion confirmations, plus the method dialog.
// Members used here but declared elsewhere in this file:
//   fun setSendingCode(state: MutableState<Boolean>, value: Boolean)
//   fun currentPhone(state: MutableState<String>): String
//   fun codeInput(state: MutableState<String>): String
//   fun lastPhone(state: MutableState<String>): String
//   fun isSubmitting(state: MutableState<Boolean>): Boolean
//   fun setSubmitting(state: MutableState<Boolean>, value: Boolean)
//   fun isAgreed(state: MutableState<Boolean>): Boolean
//   fun challengeForCurrentPhone(challengeState: MutableState<String>, challengePhoneState: MutableState<String>, phoneInput: MutableState<String>): String
//   fun PhoneLoginMethodDialogContent(busy: Boolean, onCancel: () -> Unit, alpha: Float, scale: Float, binding: Boolean, appleAvailable: Boolean, selectApple: () -> Unit, selectSms: () -> Unit, allowLater: Boolean)
//   fun accountSnapshot(state: State<PhoneAccountSnapshot>): PhoneAccountSnapshot
//   fun setPhoneInput(state: MutableState<String>, value: String)
//   fun setCodeInput(state: MutableState<String>, value: String)
//   fun setPhoneForCode(state: MutableState<String?>, value: String?)
//   fun setErrorMessage(state: MutableState<String?>, value: String?)
//   fun setPendingConfirmation(state: MutableState<PhoneAccountConfirmation?>, confirmation: PhoneAccountConfirmation?)
//   fun alphaOf(state: State<Float>): Float
//   fun scaleOf(state: State<Float>): Float
//   fun sendCode(repository: PhoneAccountRepository, smsEnabled: Boolean, privacyConfirmed: Boolean, controller: PhoneLoginController, onCommand: (String) -> Unit, feedback: HapticFeedback, scope: CoroutineScope, phoneInput: MutableState<String>, lastPhoneState: MutableState<String>, phoneForCodeState: MutableState<String?>, challengeTokenState: MutableState<String>, submittingState: MutableState<Boolean>, codeInputState: MutableState<String>, sendingState: MutableState<Boolean>, sendingBinding: String, errorState: MutableState<String?>, resources: Resources, ... = false)
//   fun confirmAccountAction(repository: PhoneAccountRepository, lifecycleOwner: LifecycleOwner, scope: CoroutineScope, phoneInput: MutableState<String>, lastPhoneState: MutableState<String>, phoneForCodeState: MutableState<String?>, submittingState: MutableState<Boolean>, resources: Resources, focusManager: FocusManager, controller: PhoneLoginController, sendingState: MutableState<Boolean>, onCommand: (String) -> Unit, errorState: MutableState<String?>, confirmation: PhoneAccountConfirmation)

private fun GraphicsLayerScope.applyContentTransition(
    alphaState: State<Float>,
    scaleState: State<Float>
) {
    alpha = alphaOf(alphaState)
    // The same scale value is used for both axes, so the content scales uniformly.
    scaleX = scaleOf(scaleState)
    scaleY = scaleOf(scaleState)
}

private fun SemanticsPropertyReceiver.markAsHeading() {
    heading()
}

private fun onPhoneChanged(
    phoneInput: MutableState<String>,
    lastPhoneState: MutableState<String>,
    phoneForCodeState: MutableState<String?>,
    codeInputState: MutableState<String>,
    value: String
) {
    setPhoneInput(phoneInput, value)
    // Any phone different from the last one used drops the phone-for-code binding and empties the
    // code field, so a code typed for one number is not carried over to another. Retyping the same
    // number keeps both.
    if (value != lastPhone(lastPhoneState)) {
        setPhoneForCode(phoneForCodeState, null)
        setCodeInput(codeInputState, "")
    }
}

private fun onCodeChanged(
    codeInput: MutableState<String>,
    value: String
) {
    setCodeInput(codeInput, value)
}

private fun onSendCode(
    repository: PhoneAccountRepository,
    smsEnabled: Boolean,
    privacyConfirmed: Boolean,
    controller: PhoneLoginController,
    onCommand: (String) -> Unit,
    feedback: HapticFeedback,
    scope: CoroutineScope,
    phoneInput: MutableState<String>,
    lastPhoneState: MutableState<String>,
    phoneForCodeState: MutableState<String?>,
    challengeTokenState: MutableState<String>,
    submittingState: MutableState<Boolean>,
    codeInputState: MutableState<String>,
    sendingState: MutableState<Boolean>,
    sendingBinding: String,
    errorState: MutableState<String?>,
    resources: Resources
) {
    // The trailing parameter of sendCode is not passed and keeps its default of false.
    sendCode(
        repository,
        smsEnabled,
        privacyConfirmed,
        controller,
        onCommand,
        feedback,
        scope,
        phoneInput,
        lastPhoneState,
        phoneForCodeState,
        challengeTokenState,
        submittingState,
        codeInputState,
        sendingState,
        sendingBinding,
        errorState,
        resources
    )
}

private fun submitLogin(
    repository: PhoneAccountRepository,
    smsEnabled: Boolean,
    focusManager: FocusManager,
    scope: CoroutineScope,
    challengeState: MutableState<String>,
    challengePhoneState: MutableState<String>,
    phoneInput: MutableState<String>,
    agreedState: MutableState<Boolean>,
    submittingState: MutableState<Boolean>,
    codeInputState: MutableState<String>,
    sendingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    submittingBinding: String,
    lifecycleOwner: LifecycleOwner,
    onCommand: (String) -> Unit,
    feedback: HapticFeedback,
    completionPendingState: MutableState<Boolean>,
    controller: PhoneLoginController,
    onCompleted: (String) -> Unit,
    freezeCompleteState: MutableState<Boolean>,
    resources: Resources
) {
    // The challenge token is read before validation because whether the entered code counts as
    // valid depends on it, along with the SMS setting.
    val challengeToken = challengeForCurrentPhone(challengeState, challengePhoneState, phoneInput)
    // Any failed precondition returns silently, with no error message: missing agreement, a submit
    // already running, a busy repository, an invalid phone or an invalid code. The submitting
    // check stops a double tap from starting a second login.
    if (
        !isAgreed(agreedState) ||
        isSubmitting(submittingState) ||
        repository.state.value.busy ||
        !PhoneAccountInputPolicy.validPhone(currentPhone(phoneInput)) ||
        !PhoneAccountInputPolicy.validVerification(codeInput(codeInputState), challengeToken, smsEnabled)
    ) {
        return
    }
    // Phone and code are copied before launching, so edits made while the request runs do not
    // change what this attempt sends.
    val phoneForThisAttempt = currentPhone(phoneInput)
    val code = codeInput(codeInputState)
    focusManager.clearFocus()
    // Both flags stay raised for the whole request and are lowered together in the finally block.
    setSubmitting(submittingState, true)
    setSendingCode(sendingState, true)
    // A message from an earlier attempt is cleared before the new one starts.
    setErrorMessage(errorState, null)
    scope.launch {
        try {
            val loggedIn = repository.loginWithPhone(
                phone = phoneForThisAttempt,
                code = code,
                challengeToken = challengeToken,
                lifecycleOwner = lifecycleOwner,
                smsEnabled = smsEnabled
            )
            // Haptic feedback fires only when the repository reports a successful login; a false
            // result ends without it.
            if (loggedIn) {
                feedback.performHapticFeedback(HapticFeedbackType.LongPress)
            }
        } finally {
            // The finally block lowers both flags even if the login throws or the coroutine is
            // cancelled, so the screen cannot stay stuck in a submitting state.
            setSubmitting(submittingState, false)
            setSendingCode(sendingState, false)
        }
    }
}

private fun requestLogout(
    state: State<PhoneAccountSnapshot>,
    pendingConfirmationState: MutableState<PhoneAccountConfirmation?>
) {
    val snapshot = accountSnapshot(state)
    // Without a signed-in user there is nothing to confirm, so no confirmation is set.
    val userId = snapshot.userId ?: return
    // The session generation is taken at request time, which ties the confirmation to the session
    // that was current when it was requested.
    setPendingConfirmation(
        pendingConfirmationState,
        PhoneAccountConfirmation(
            action = PhoneAccountAction.LOGOUT,
            userId = userId,
            sessionGeneration = snapshot.sessionGeneration
        )
    )
}

private fun requestDelete(
    state: State<PhoneAccountSnapshot>,
    pendingConfirmationState: MutableState<PhoneAccountConfirmation?>
) {
    val snapshot = accountSnapshot(state)
    // Without a signed-in user there is nothing to confirm, so no confirmation is set.
    val userId = snapshot.userId ?: return
    // As with logout, the session generation current at request time goes into the confirmation.
    setPendingConfirmation(
        pendingConfirmationState,
        PhoneAccountConfirmation(
            action = PhoneAccountAction.DELETE,
            userId = userId,
            sessionGeneration = snapshot.sessionGeneration
        )
    )
}

private fun dismissAccountConfirmation(
    pendingConfirmationState: MutableState<PhoneAccountConfirmation?>
) {
    // Clearing the pending confirmation to null dismisses it without running the action.
    setPendingConfirmation(pendingConfirmationState, null)
}

private fun onConfirmAccountAction(
    confirmation: PhoneAccountConfirmation,
    repository: PhoneAccountRepository,
    lifecycleOwner: LifecycleOwner,
    scope: CoroutineScope,
    phoneInput: MutableState<String>,
    lastPhoneState: MutableState<String>,
    phoneForCodeState: MutableState<String?>,
    submittingState: MutableState<Boolean>,
    resources: Resources,
    focusManager: FocusManager,
    controller: PhoneLoginController,
    sendingState: MutableState<Boolean>,
    onCommand: (String) -> Unit,
    errorState: MutableState<String?>
) {
    confirmAccountAction(
        repository,
        lifecycleOwner,
        scope,
        phoneInput,
        lastPhoneState,
        phoneForCodeState,
        submittingState,
        resources,
        focusManager,
        controller,
        sendingState,
        onCommand,
        errorState,
        confirmation
    )
}

@Composable
private fun PhoneLoginMethodDialog(
    alpha: Float,
    scale: Float,
    busy: Boolean,
    appleAvailable: Boolean,
    binding: Boolean,
    allowLater: Boolean,
    onCancel: () -> Unit,
    selectSms: () -> Unit,
    selectApple: () -> Unit
) {
    // Back press cannot dismiss the dialog while sign-in is busy; outside taps never do.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            dismissOnBackPress = !busy,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        PhoneLoginMethodDialogContent(
            busy,
            onCancel,
            alpha,
            scale,
            binding,
            appleAvailable,
            selectApple,
            selectSms,
            allowLater
        )
    }
}
