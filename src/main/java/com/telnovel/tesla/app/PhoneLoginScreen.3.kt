package com.telnovel.tesla.app

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.data.PhoneAccountEntryPolicy
import com.telnovel.tesla.data.PhoneAccountRepository
import com.telnovel.tesla.data.PhoneAccountSnapshot
import com.telnovel.tesla.network.PhoneAccountProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

// Phone sign-in screen: either the sign-in method chooser or the phone/code dialog,
// plus an optional confirmation dialog for account actions.
@Composable
fun PhoneLoginScreen(
    repository: PhoneAccountRepository,
    binding: Boolean,
    explicitDebugTest: Boolean,
    onDismiss: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    teslaAccountReady: Boolean = false,
    onAuthorizeTesla: ((Boolean) -> Unit) -> Unit = {},
    welcomeBenefitText: String? = null,
    controller: PhoneLoginController? = null,
    autoFocus: Boolean = true,
    parentAnalyticsFlow: String? = null,
    requireSms: Boolean = false,
    appleBrowser: PhoneAppleBrowser? = null,
    allowLater: Boolean = false,
    onVerifiedSms: (PhoneAccountSnapshot) -> Unit = {}
) {
    if (!PhoneAccountEntryPolicy.canOpen(false, explicitDebugTest)) return
    val status by repository.state.collectAsState()
    val isApple = status.provider == PhoneAccountProvider.APPLE
    var completed by remember { mutableStateOf(false) }
    // An existing session is handled elsewhere unless this screen is binding or SMS is still required for Apple.
    val managesSession by rememberUpdatedState(
        status.loggedIn && !completed && !binding && (!isApple || !requireSms)
    )
    val scope = rememberCoroutineScope()
    val resources = LocalContext.current.resources
    val focusManager = LocalFocusManager.current
    val haptics = LocalHapticFeedback.current
    val numberFocus = remember { FocusRequester() }
    val codeFocus = remember { FocusRequester() }
    val controller = controller ?: remember { PhoneLoginController() }
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentActivity = LocalActivity.current
    val canOfferApple = appleBrowser != null && currentActivity != null && !requireSms && !managesSession &&
        (!binding || teslaAccountReady)
    // Keyed on repository and canOfferApple, so a change resets availability to unknown and the
    // chooser shows again while it is rechecked.
    var appleAvailable by remember(repository, canOfferApple) { mutableStateOf<Boolean?>(null) }
    var smsSelected by controller.smsSelected
    val hasMethodChoice = (binding && allowLater) || (canOfferApple && appleAvailable == true)
    // While Apple availability is still unknown the chooser is shown as well.
    val chooseMethod = !smsSelected && (hasMethodChoice || (canOfferApple && appleAvailable == null))
    var phone by controller.phone
    var code by controller.code
    var challengeId by controller.challengeId
    var challengePhone by controller.challengePhone
    var nextSendAt by controller.nextSendAt
    var remaining by remember { mutableIntStateOf(0) }
    var localBusy by controller.localBusy
    var active by remember { mutableStateOf(true) }
    var finishing by remember { mutableStateOf(false) }
    var interruptedWhileFinishing by remember { mutableStateOf(false) }
    var appeared by remember(controller) { mutableStateOf(controller.entranceAnimated) }
    var error by controller.error
    var pendingConfirmation by remember { mutableStateOf<PhoneAccountConfirmation?>(null) }
    var focusCodeAfterSend by remember { mutableStateOf(false) }
    // Any of the three sources blocks input and dismissal.
    val busy = status.busy || localBusy || finishing
    // Fading out takes 280 ms and fading in takes 460 ms, which matches the focus delay after the
    // first entrance.
    val popupAlpha by animateFloatAsState(
        if (appeared && !finishing) 1f else 0f,
        tween(if (finishing) 280 else 460),
        label = "phoneDialogAlpha"
    )
    val popupScale by animateFloatAsState(
        if (appeared && !finishing) 1f else 0.94f,
        tween(if (finishing) 280 else 460),
        label = "phoneDialogScale"
    )

    DisposableEffect(repository, controller, lifecycleOwner) {
        observeLifecycle()
    }

    LaunchedEffect(repository, canOfferApple) {
        if (!canOfferApple) return@LaunchedEffect
        appleAvailable = try {
            // A lookup that takes longer than 3 s, or returns null, counts as unavailable.
            withTimeoutOrNull(3000L) { repository.isAppleLoginAvailable() } ?: false
        } catch (e: Exception) {
            // Cancellation is rethrown so that leaving the effect is not recorded as Apple being
            // unavailable.
            if (e is CancellationException) throw e
            false
        }
    }

    LaunchedEffect(controller, chooseMethod) {
        // The entrance flag is kept on the controller, so a screen that reuses it skips the
        // entrance delay and starts already visible.
        val firstEntrance = !controller.entranceAnimated
        controller.entranceAnimated = true
        appeared = true
        // Let the entrance animation finish before moving focus.
        if (firstEntrance) delay(460L)
        if (!chooseMethod && autoFocus && active && !managesSession &&
            !controller.authorizationPending.value && !controller.localBusy.value
        ) {
            (if (controller.challengeId.value == null) numberFocus else codeFocus).requestFocus()
        }
    }

    // Resend countdown in whole seconds.
    LaunchedEffect(nextSendAt) {
        while (active) {
            // Rounds up to whole seconds, so 1500 ms left shows 2 and 1 ms shows 1; a negative
            // difference is clamped to 0.
            remaining = ((nextSendAt - SystemClock.elapsedRealtime() + 999L) / 1000L).toInt().coerceAtLeast(0)
            if (remaining == 0) break
            // Polls four times a second so the shown number changes close to each second boundary.
            // After 0 the loop stops and starts again only when nextSendAt changes.
            delay(250L)
        }
    }

    LaunchedEffect(focusCodeAfterSend, busy) {
        if (focusCodeAfterSend && !busy) {
            focusCodeAfterSend = false
            // Rechecked after busy clears, because the screen may have closed or the number may
            // have changed meanwhile. Focus moves only if the challenge was sent for the number
            // still entered.
            if (active && !managesSession && challengeId != null && challengePhone == phone &&
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) {
                codeFocus.requestFocus()
            }
        }
    }

    val authorizationResult by controller.authorizationResult
    LaunchedEffect(authorizationResult, active) {
        if (active && !finishing && authorizationResult != null &&
            controller.consumeAuthorizedPhone() == phone
        ) {
            sendCode(true)
        }
    }

    BackHandler {
        cancel()
    }

    // Once sign-in has completed and the exit has started, nothing is drawn.
    if (finishing && completed) return
    if (chooseMethod) {
        PhoneLoginMethodDialog(
            popupAlpha,
            popupScale,
            busy,
            appleAvailable == true,
            binding,
            allowLater,
            ::cancel,
            { smsSelected = true },
            { signInWithApple() }
        )
        return
    }

    // While busy, neither back nor an outside tap closes the dialog. Platform default width is
    // off.
    Dialog(
        onDismissRequest = ::cancel,
        properties = DialogProperties(!busy, !busy, false)
    ) {
        PhoneLoginForm()
    }

    pendingConfirmation?.let { confirmation ->
        PhoneAccountConfirmationDialog(
            { pendingConfirmation = null },
            { confirmAccountAction(confirmation) },
            confirmation.action == PhoneAccountAction.DELETE,
            isApple
        )
    }
}
