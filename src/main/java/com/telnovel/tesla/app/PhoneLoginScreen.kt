/*
 * Runs the phone account sign-in flow in Compose. PhoneLoginRoute resolves the phone account
 * runtime and decides whether a Tesla binding check must finish first. It then hands a repository,
 * a controller and mode flags to PhoneLoginScreen. PhoneLoginScreen keeps its mutable values in
 * the controller and in remembered MutableState holders, and passes the holders themselves to
 * plain helpers such as sendCode, confirmAccountAction, cancel and finish, so coroutines launched
 * from a click still read and write current values. The screen shows either an SMS/Apple method
 * chooser or the SMS form, with an optional logout or delete confirmation on top, and finish and
 * confirmAccountAction compare userId and sessionGeneration before acting or reporting success
 * through onDismiss.
 */
package com.telnovel.tesla.app

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.R
import com.telnovel.tesla.data.PhoneAccountEntryPolicy
import com.telnovel.tesla.data.PhoneAccountRepository
import com.telnovel.tesla.data.PhoneAccountSnapshot
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.network.PhoneAccountInputPolicy
import com.telnovel.tesla.network.PhoneAccountProvider
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouFrostedGlass
import com.telnovel.tesla.ui.parity.IosAlertDialog
import com.telnovel.tesla.ui.parity.IosToastCenter
import com.telnovel.tesla.ui.parity.IosToastHost
import com.telnovel.tesla.ui.parity.IosTransitions
import com.telnovel.tesla.ui.parity.iosEaseOut
import com.telnovel.tesla.ui.parity.rememberIosTransitionFlag
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// Prepares the phone account runtime, the remembered binding state and the effects, then shows
// the phone login screen or one of the alert dialogs.
@Composable
internal fun PhoneLoginRoute(
    route: AppRoute.PhoneLogin,
    account: AccountSnapshot,
    usesOtherVehicleBrand: Boolean,
    trialEnabled: Boolean,
    trialMinutes: Int,
    onDismiss: (refreshTeslaAccount: Boolean) -> Unit,
    onAuthorizeTesla: ((Boolean) -> Unit) -> Unit
) {
    val context = LocalContext.current
    // runCatching turns any exception from PhoneAccountRuntime.current into null, which sends
    // composition into the alert branch below instead of crashing; the lookup is redone only when
    // the context changes.
    val phoneRuntime = remember(context) {
        runCatching { PhoneAccountRuntime.current(context) }.getOrNull()
    } ?: run {
        // With no runtime, this alert is all the route shows, and both its dismiss paths report
        // false, so the caller is never asked to refresh the Tesla account from here.
        IosAlertDialog(
            onDismissRequest = { onDismiss(false) },
            confirmButton = {
                TextButton(onClick = { onDismiss(false) }) { Text("取消") }
            },
            text = {
                Column {
                    Text(
                        text = "无法使用登录",
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = "本机安全存储不可用，未保存任何浏览历史或本地配置。",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        )
        // Returning ends this composition pass here, so none of the effects or dialogs below are
        // set up while the runtime is missing.
        return
    }
    // All four identity fields must be present and non-blank; one empty value, such as a blank
    // teslaSubject, makes the whole identity count as missing.
    val hasTeslaOAuthIdentity = account.membershipUserId?.isNotBlank() == true &&
        account.teslaIssuer?.isNotBlank() == true &&
        account.teslaSubject?.isNotBlank() == true &&
        account.authorizationGeneration?.isNotBlank() == true
    // Binding also needs a CONNECTED account with no outstanding device authorization; the same
    // flag is later passed to the screen as teslaAccountReady.
    val canBindTesla = account.status == AccountStatus.CONNECTED && !account.requiresDeviceAuthorization &&
        hasTeslaOAuthIdentity
    // Recomputed only when one of these keys changes, so it reflects the repository state as it
    // was at that moment; a later phone login alone does not re-run it.
    val requiresTeslaBinding = remember(
        route,
        canBindTesla,
        account.authorizationGeneration,
        usesOtherVehicleBrand
    ) {
        val phoneState = phoneRuntime.repository.state.value
        // A null phone userId makes the let yield null, not false, so a signed-out phone account
        // never counts as an owner mismatch; the dashboard check applies only when a favorite is
        // being added.
        val dashboardOwnerMismatch = route.dashboardFavoriteToAdd != null &&
            phoneState.userId?.let(phoneRuntime::matchesTeslaDashboardOwner) == false
        // Example: a connected Tesla account, a plain route, no other brand and no phone login
        // gives true; the same account with an Apple phone session needs route.offerTeslaBinding
        // to be set.
        canBindTesla &&
            !route.binding &&
            !usesOtherVehicleBrand &&
            !route.requiresSms &&
            (
                !phoneState.loggedIn ||
                    dashboardOwnerMismatch ||
                    (route.offerTeslaBinding && phoneState.provider == PhoneAccountProvider.APPLE)
                )
    }
    // Tri-state result of the binding check: null while unknown or after a failure, true when the
    // account is not yet linked, false when it is; it resets to null whenever a key changes.
    var promptTeslaBinding by remember(
        route,
        requiresTeslaBinding,
        account.authorizationGeneration
    ) { mutableStateOf<Boolean?>(null) }
    var teslaBindingCheckFailed by remember(
        route,
        requiresTeslaBinding,
        account.authorizationGeneration
    ) { mutableStateOf(false) }
    // Not keyed, so the counter survives route changes; it only serves as a LaunchedEffect key,
    // and each increment restarts the check.
    var teslaBindingRetry by remember { mutableIntStateOf(0) }
    // Drop pending phone account work whenever the Tesla identity or the API environment changes.
    LaunchedEffect(
        account.teslaIssuer,
        account.teslaSubject,
        account.authorizationGeneration,
        account.status,
        ApiServerSelection.environmentName(context)
    ) {
        // Also runs once on first composition, since a LaunchedEffect starts when it enters;
        // afterwards it runs only when the identity, status or API environment changes.
        phoneRuntime.repository.invalidatePending()
    }
    // Restarted by a new route, a new binding requirement, a new authorization generation or a
    // retry bump; a running check is cancelled when it restarts.
    LaunchedEffect(route, requiresTeslaBinding, account.authorizationGeneration, teslaBindingRetry) {
        if (!requiresTeslaBinding) return@LaunchedEffect
        // Clearing the failure first makes the blocking dialog switch back from the retry text to
        // the spinner while the new check runs.
        teslaBindingCheckFailed = false
        try {
            val linked = phoneRuntime.repository.teslaBindingLinked()
            // Already linked gives false, which opens the form without binding; not linked gives
            // true and turns binding on.
            promptTeslaBinding = !linked
        } catch (e: Exception) {
            // Cancellation is rethrown so a restarted or left effect stops cleanly; any other
            // error leaves promptTeslaBinding null and shows the retry button.
            if (e is CancellationException) throw e
            teslaBindingCheckFailed = true
        }
    }
    // This dialog blocks the form until the check has a result, and it stays up after a failure
    // because promptTeslaBinding remains null.
    if (requiresTeslaBinding && promptTeslaBinding == null) {
        IosAlertDialog(
            onDismissRequest = { onDismiss(false) },
            confirmButton = {
                if (teslaBindingCheckFailed) {
                    // The retry button appears only after a failure; incrementing the counter
                    // restarts the check effect above.
                    TextButton(onClick = { teslaBindingRetry++ }) { Text("重试") }
                }
            },
            dismissButton = {
                TextButton(onClick = { onDismiss(false) }) { Text("取消") }
            },
            text = {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    if (teslaBindingCheckFailed) {
                        Text(
                            text = "状态检查失败",
                            color = MaodouColors.secondaryText,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center
                        )
                    } else {
                        // Spinner shown while the check is still running.
                        CircularProgressIndicator(modifier = Modifier.size(42.dp))
                    }
                }
            }
        )
        // The login screen is not composed until the check has produced a value.
        return
    }
    // Binding is on when the route asks for it explicitly or when the check reported that the
    // Tesla account is not linked yet.
    val enableTeslaBinding = route.binding || (requiresTeslaBinding && promptTeslaBinding == true)
    // Example: trialMinutes 2880 gives 2880 % 1440 == 0 and the days string with 2; trialMinutes
    // 90 gives the minutes string with 90; a null result shows no benefit text.
    val welcomeBenefitLabel = phoneLoginWelcomeBenefitMinutes(
        trialEnabled = trialEnabled,
        usesOtherVehicleBrand = usesOtherVehicleBrand,
        binding = enableTeslaBinding,
        completed = phoneRuntime.hasCompletedWelcomeBenefitLogin(),
        trialMinutes = trialMinutes
    )?.let { minutes ->
        if (minutes % (24 * 60) == 0) {
            // 24 * 60 is the number of minutes in a day, so only whole-day amounts use the days
            // wording.
            stringResource(R.string.phone_login_welcome_days, minutes / (24 * 60))
        } else {
            stringResource(R.string.phone_login_welcome_minutes, minutes)
        }
    }
    // explicitDebugTest is always false from this route, so PhoneAccountEntryPolicy.canOpen alone
    // decides whether the screen opens; the controller comes from the runtime, keyed by the
    // binding mode.
    PhoneLoginScreen(
        repository = phoneRuntime.repository,
        binding = enableTeslaBinding,
        explicitDebugTest = false,
        onDismiss = onDismiss,
        teslaAccountReady = canBindTesla,
        onAuthorizeTesla = onAuthorizeTesla,
        welcomeBenefitText = welcomeBenefitLabel,
        controller = phoneRuntime.controller(enableTeslaBinding),
        parentAnalyticsFlow = route.dashboardFavoriteAttempt?.identifier,
        requireSms = route.requiresSms,
        appleBrowser = phoneRuntime.appleBrowser,
        allowLater = route.offerTeslaBinding && enableTeslaBinding,
        onVerifiedSms = { session -> recordVerifiedPhoneLogin(route, context, session) }
    )
}

internal fun phoneLoginRouteLambda4Lambda3(onResult: (Boolean) -> Unit) {
    onResult.invoke(false)
}

// Dismiss button: reports a negative result when clicked.
@Composable
internal fun phoneLoginRouteLambda7(onResult: (Boolean) -> Unit) {
    // Remembered with onResult as key, so the click lambda is rebuilt only when the callback
    // changes.
    val styleTextButton = remember(onResult) { { phoneLoginRouteLambda7Lambda6Lambda5(onResult) } }
    TextButton(onClick = styleTextButton) { MaodouText(text = stringResource(id = R.string.phone_login_close)) }
}

internal fun phoneLoginRouteLambda7Lambda6Lambda5(onResult: (Boolean) -> Unit) {
    onResult.invoke(false)
}

private fun phoneLoginRouteLambda12(state: MutableState<Boolean>): Boolean?
{
    return state.value
}

private fun phoneLoginRouteLambda15(state: MutableState<Boolean>): Boolean
{
    return state.value
}

private fun phoneLoginRouteLambda16(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun phoneLoginRouteLambda18(state: MutableIntState): Int
{
    return state.intValue
}

internal fun phoneLoginRouteLambda23Lambda22(onResult: (Boolean) -> Unit) {
    onResult.invoke(false)
}

// Status text: shows the failure message once the Tesla check has failed.
@Composable
internal fun phoneLoginRouteLambda30(state: MutableState<Boolean>) {
    // Chooses between the checking and the failed message from the same flag that controls the
    // retry button.
    MaodouText(
        stringResource(
            if (phoneLoginRouteLambda15(state)) R.string.phone_login_check_tesla_failed
            else R.string.phone_login_checking_tesla,
        ),
    )
}

// Retry button, shown only after the check failed; bumps the retry counter.
@Composable
internal fun phoneLoginRouteLambda26(state: MutableState<Boolean>, retryCount: MutableIntState) {
    if (phoneLoginRouteLambda15(state)) {
        // Remembered without keys, so the click lambda keeps the retryCount holder seen in the
        // first composition.
        val styleTextButton = remember { { phoneLoginRouteLambda26Lambda25Lambda24(retryCount) } }
        TextButton(onClick = styleTextButton) { MaodouText(text = stringResource(id = R.string.phone_login_try_again)) }
    }
}

internal fun phoneLoginRouteLambda26Lambda25Lambda24(retryCount: MutableIntState) {
    // Read-then-write increment; each click raises the counter by one.
    retryCount.intValue = phoneLoginRouteLambda18(retryCount) + 1
}

@Composable
internal fun phoneLoginRouteLambda29(onResult: (Boolean) -> Unit) {
    val styleTextButton = remember(onResult) { { phoneLoginRouteLambda29Lambda28Lambda27(onResult) } }
    TextButton(onClick = styleTextButton) { MaodouText(text = stringResource(id = R.string.owner_settings_cancel)) }
}

internal fun phoneLoginRouteLambda29Lambda28Lambda27(onResult: (Boolean) -> Unit) {
    onResult.invoke(false)
}

// Records the verified session and, when owner vehicle management was requested,
// keeps the login only if it matches the session and the selected server environment.
internal fun recordVerifiedPhoneLogin(login: AppRoute.PhoneLogin, context: Context, session: PhoneAccountSnapshot) {
    // When a dashboard favorite recovery is attached to the route, it records the verified session
    // before any owner check.
    val recovery: DashboardPreviewFavoriteRecovery? = login.dashboardPreviewFavoriteRecovery
    if (recovery != null) {
        recovery.recordVerification(session.dashboardLibrarySession())
    }
    // Nothing is recorded for owner vehicle management unless the route asked for it and the
    // session has a userId; a null userId leaves the previous value untouched.
    if (login.openOwnerVehicleManagement) {
        val userId: String? = session.userId
        if (userId != null) {
            // The environment is read at verification time, so the stored login is tied to the
            // server selection in effect at that moment.
            val environment: String = ApiServerSelection.environmentName(context)
            val ownerLogin = OwnerVehicleManagementLogin(userId, session.sessionGeneration, environment)
            // Stores the login only when matches accepts it for this session and environment;
            // otherwise the field is cleared to null rather than keeping an older value.
            login.verifiedOwnerVehicleManagement =
                    if (ownerLogin.matches(session, environment)) ownerLogin else null
        }
    }
}

/**
 * Returns the trial length, at least 1 minute, only for a Tesla login that is not a binding and
 * has not yet earned the welcome benefit; otherwise null. Example: trialMinutes 0 with trial
 * enabled gives 1, and binding = true gives null whatever the minutes.
 */
fun phoneLoginWelcomeBenefitMinutes(
        trialEnabled: Boolean,
        usesOtherVehicleBrand: Boolean,
        binding: Boolean,
        completed: Boolean,
        trialMinutes: Int
): Int? =
        trialMinutes.coerceAtLeast(1).takeIf {
            trialEnabled &&
                    !usesOtherVehicleBrand &&
                    !binding &&
                    !completed
        }

// Phone sign-in screen: either the sign-in method chooser or the phone/code dialog,
// plus an optional confirmation dialog for account actions.
@Composable
internal fun PhoneLoginScreen(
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
    // When the entry policy refuses, the screen composes nothing and starts no effects, so the
    // caller gets no dismiss callback from it.
    if (!PhoneAccountEntryPolicy.canOpen(false, explicitDebugTest)) return
    // Collected as Compose state so every repository change, such as busy or loggedIn flipping,
    // recomposes the screen.
    val statusState = repository.state.collectAsState()
    val status by statusState
    val isApple = status.provider == PhoneAccountProvider.APPLE
    // Set to true only after a verified SMS login; it stops the signed-in view from taking over
    // during the exit and, together with finishing, hides everything.
    val completedState = remember { mutableStateOf(false) }
    val completed by completedState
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
    // A controller from the caller is used as is; otherwise one is remembered for this
    // composition, and it holds the phone, code, challenge, busy and error values.
    val controller = controller ?: remember { PhoneLoginController() }
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentActivity = LocalActivity.current
    // Apple is offered only with a browser and an Activity, with no SMS requirement and no
    // existing session to manage, and during binding only once the Tesla account is ready.
    val canOfferApple = appleBrowser != null && currentActivity != null && !requireSms && !managesSession &&
        (!binding || teslaAccountReady)
    // null means availability is still unknown; a new repository or a change in canOfferApple
    // starts again from unknown.
    val appleAvailableState = remember(repository, canOfferApple) { mutableStateOf<Boolean?>(null) }
    var appleAvailable by appleAvailableState
    var smsSelected by controller.smsSelected
    // A method choice exists when binding allows a later option or when Apple is confirmed
    // available.
    val hasMethodChoice = (binding && allowLater) || (canOfferApple && appleAvailable == true)
    // While Apple availability is still unknown the chooser is shown as well.
    val chooseMethod = !smsSelected && (hasMethodChoice || (canOfferApple && appleAvailable == null))
    var phone by controller.phone
    var code by controller.code
    var challengeId by controller.challengeId
    var challengePhone by controller.challengePhone
    var nextSendAt by controller.nextSendAt
    // Kept local and recomputed by the countdown effect from nextSendAt, so it is not stored in
    // the controller.
    var remaining by remember { mutableIntStateOf(0) }
    var localBusy by controller.localBusy
    // Cleared by finish; the helpers check it before writing results, so a reply that arrives
    // after dismissal changes nothing.
    val activeState = remember { mutableStateOf(true) }
    val active by activeState
    val finishingState = remember { mutableStateOf(false) }
    val finishing by finishingState
    // Set when the app stops during the finish delay; finish then reports false even after a
    // successful sign-in.
    val interruptedState = remember { mutableStateOf(false) }
    // Blocks a second SMS submission while one is still in flight; the holder is handed to
    // verifySmsCode.
    val smsSubmissionPending = remember { mutableStateOf(false) }
    // Starts from controller.entranceAnimated, so a controller that has already played its
    // entrance shows the dialog at full opacity at once.
    var appeared by remember(controller) { mutableStateOf(controller.entranceAnimated) }
    var error by controller.error
    val pendingConfirmationState = remember { mutableStateOf<PhoneAccountConfirmation?>(null) }
    var pendingConfirmation by pendingConfirmationState
    val focusCodeAfterSendState = remember { mutableStateOf(false) }
    var focusCodeAfterSend by focusCodeAfterSendState
    // Any of the three sources disables the inputs and buttons.
    val busy = status.busy || localBusy || finishing
    // Entering fades in over 460 ms; finishing fades out over 280 ms, which is the same delay
    // finish waits before calling onDismiss.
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

    // A change of repository, controller or lifecycle owner disposes the old observer and runs
    // lifecycleEffect again.
    DisposableEffect(repository, controller, lifecycleOwner) {
        lifecycleEffect(
            repository, lifecycleOwner, appleBrowser, controller, pendingConfirmationState,
            finishingState, interruptedState, completedState
        )
    }

    // Waits at most 3000 ms; a timeout or an error counts as unavailable, while cancellation is
    // rethrown so a restarted effect stops.
    LaunchedEffect(repository, canOfferApple) {
        if (!canOfferApple) return@LaunchedEffect
        appleAvailable = try {
            withTimeoutOrNull(3000L) { repository.appleWebAvailable() } ?: false
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            false
        }
    }

    // Keyed on chooseMethod, so leaving the chooser for the SMS form runs the focus logic again;
    // the controller flag makes the 460 ms wait happen only on the first entrance.
    LaunchedEffect(controller, chooseMethod) {
        val firstEntrance = !controller.entranceAnimated
        controller.entranceAnimated = true
        appeared = true
        // Let the entrance animation finish before moving focus.
        if (firstEntrance) delay(460L)
        // Focus moves only into an idle form: no authorization pending, no local work, no managed
        // session, and the screen still active.
        if (!chooseMethod && autoFocus && active && !managesSession &&
            !controller.authorizationPending.value && !controller.localBusy.value
        ) {
            (if (controller.challengeId.value == null) numberFocus else codeFocus).requestFocus()
        }
    }

    // Resend countdown in whole seconds.
    LaunchedEffect(nextSendAt) {
        // Restarted for each new nextSendAt; the loop ends when the countdown reaches zero or the
        // screen becomes inactive.
        while (active) {
            // Rounds up to whole seconds. Example: 59 001 ms left gives (59 001 + 999) / 1000 =
            // 60, 1 ms left gives 1, and a time already passed gives a negative number coerced to
            // 0.
            remaining = ((nextSendAt - SystemClock.elapsedRealtime() + 999L) / 1000L).toInt().coerceAtLeast(0)
            if (remaining == 0) break
            // Polling every 250 ms keeps the shown seconds within a quarter second of each
            // boundary.
            delay(250L)
        }
    }

    // Re-run when busy changes, so the focus request waits until the send has finished; the flag
    // is cleared first so only one attempt is made.
    LaunchedEffect(focusCodeAfterSend, busy) {
        if (focusCodeAfterSend && !busy) {
            focusCodeAfterSend = false
            // The code field gets focus only when the challenge belongs to the number still
            // entered and the screen is resumed.
            if (active && !managesSession && challengeId != null && challengePhone == phone &&
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) {
                codeFocus.requestFocus()
            }
        }
    }

    // resendBypassesVerification is computed at composition: true when the last challenge was sent
    // to the number now entered, which lets a resend skip the Tesla authorization step.
    val sendCodeFor = { authorized: Boolean ->
        sendCode(
            repository, binding, challengePhone == phone, controller, onAuthorizeTesla, haptics, scope, activeState,
            controller.localBusy, controller.phone, controller.nextSendAt, controller.challengeId,
            controller.challengePhone, controller.error, parentAnalyticsFlow, focusCodeAfterSendState, resources,
            authorized
        )
    }
    val authorizationResult by controller.authorizationResult
    // After a Tesla authorization result arrives, the code is sent only if consumeAuthorizedPhone
    // returns the number still in the field; otherwise nothing is sent.
    LaunchedEffect(authorizationResult, active) {
        if (active && !finishing && authorizationResult != null &&
            controller.consumeAuthorizedPhone() == phone
        ) {
            sendCodeFor(true)
        }
    }
    // busy is passed as the submitting flag, so back presses and cancel taps are ignored while any
    // work is running.
    val cancelLogin = {
        cancel(
            busy, hasMethodChoice, focusManager, controller, controller.smsSelected, repository, scope,
            finishingState, controller.localBusy, activeState, onDismiss, interruptedState
        )
    }

    // Every back press goes through the same cancel path as the on-screen cancel button.
    BackHandler {
        cancelLogin()
    }

    // Once a completed login is finishing, nothing is drawn, so the form does not reappear during
    // the exit.
    if (finishing && completed) return
    // The chooser replaces the SMS form entirely; picking SMS sets smsSelected, which turns
    // chooseMethod off on the next composition.
    if (chooseMethod) {
        PhoneLoginMethodDialog(
            popupAlpha,
            popupScale,
            busy,
            appleAvailable == true,
            binding,
            allowLater,
            cancelLogin,
            { smsSelected = true },
            {
                // The Apple callback does nothing unless both the browser and the Activity are
                // present at click time.
                if (appleBrowser != null && currentActivity != null) {
                    onAppleLoginRequested(
                        canOfferApple, controller, repository, scope, appleAvailableState, activeState,
                        finishingState, controller.localBusy, binding, parentAnalyticsFlow, appleBrowser,
                        currentActivity, lifecycleOwner, resources, controller.error, focusManager, onDismiss,
                        interruptedState
                    )
                }
            }
        )
        return
    }

    // Back press and outside taps cannot dismiss the SMS dialog while busy; otherwise both go
    // through cancelLogin.
    Dialog(
        onDismissRequest = cancelLogin,
        properties = DialogProperties(!busy, !busy, false)
    ) {
        PhoneLoginForm(
            popupAlpha, popupScale, busy, binding, managesSession, status.maskedPhone, controller.phone,
            controller.code, remaining, error, welcomeBenefitText, numberFocus, codeFocus,
            onSendCode = { sendCodeFor(false) },
            onSubmit = {
                val challenge = challengeForCurrentPhone(controller.challengeId, controller.challengePhone, controller.phone)
                if (!localBusy && !status.busy && !smsSubmissionPending.value &&
                    PhoneAccountInputPolicy.validPhone(phone) &&
                    PhoneAccountInputPolicy.validVerification(code, challenge, binding)
                ) {
                    // The phone and code are captured before launching, so edits made during
                    // verification do not change the request.
                    val requestedPhone = phone
                    val requestedCode = code
                    // Focus, busy, error and the pending flag are all updated before the coroutine
                    // starts, so a second tap in the same frame already sees busy.
                    focusManager.clearFocus()
                    localBusy = true
                    error = null
                    smsSubmissionPending.value = true
                    scope.launch {
                        // On success the completed flag is set before onVerifiedSms runs, so the
                        // signed-in view never replaces the form during the exit.
                        verifySmsCode(
                            binding, parentAnalyticsFlow, repository, requestedPhone, requestedCode, challenge,
                            lifecycleOwner, { session -> completedState.value = true; onVerifiedSms(session) },
                            haptics, activeState, finishingState, controller.localBusy, focusManager, controller, scope,
                            onDismiss, interruptedState, resources, controller.error, smsSubmissionPending
                        )
                    }
                }
            },
            onLogout = { requestLogout(statusState, pendingConfirmationState) },
            onDelete = { requestDelete(statusState, pendingConfirmationState) },
            onCancel = cancelLogin
        )
    }

    // Cancelling clears the pending confirmation; confirming runs the action only after
    // confirmAccountAction re-checks the session.
    pendingConfirmation?.let { confirmation ->
        PhoneAccountConfirmationDialog(
            { pendingConfirmation = null },
            {
                confirmAccountAction(
                    repository, lifecycleOwner, scope, pendingConfirmationState, activeState, controller.localBusy,
                    controller.error, resources, focusManager, controller, finishingState, onDismiss,
                    interruptedState, confirmation
                )
            },
            confirmation.action == PhoneAccountAction.DELETE,
            isApple
        )
    }
}

// PhoneLoginScreen helpers: the small state accessors and setters, the failure toast,
// the finish flow that dismisses the screen, the lifecycle observer that cancels pending
// work on stop, and the send-code flow.
// Members used here but declared elsewhere in the file:
//   private fun phoneAccountErrorMessageResource(code: String?): Int
//   private fun writeChallengeId(state: MutableState<String?>, s: String?)
//   private fun writeRequestedPhone(state: MutableState<String?>, s: String?)
//   private fun writeError(state: MutableState<String?>, s: String?)
//   private fun writeConfirmation(state: MutableState<PhoneAccountConfirmation?>, confirmation: PhoneAccountConfirmation?)

internal fun dismissWithFalse(onResult: (Boolean) -> Unit) {
    onResult(false)
}

internal fun ignoreSnapshot(it: PhoneAccountSnapshot) {
}

/**
 * Thin readers and writers over MutableState holders; the flows take holders rather than values,
 * so code running in a coroutine sees the latest writes.
 */
private fun readFlag45(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag46(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag52(state: MutableState<Boolean?>): Boolean? = state.value

private fun readFlag54(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag55(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPhone(state: MutableState<String>): String = state.value

private fun readText58(state: MutableState<String>): String = state.value

private fun readChallengeId(state: MutableState<String?>): String? = state.value

private fun readRequestedPhone(state: MutableState<String?>): String? = state.value

private fun readNextSendAt(state: MutableState<Long>): Long = state.value

private fun writeNextSendAt(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readInt67(state: MutableIntState): Int = state.intValue

internal fun writeActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeFinishing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readInterruptedWhileFinishing(state: MutableState<Boolean>): Boolean = state.value

private fun writeInterruptedWhileFinishing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag81(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag82(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText83(state: MutableState<String?>): String? = state.value

private fun readConfirmation86(state: MutableState<PhoneAccountConfirmation?>): PhoneAccountConfirmation? = state.value

private fun readFlag89(state: MutableState<Boolean>): Boolean = state.value

private fun writeFocusCodeAfterSend(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// The challenge only applies while the phone it was requested for is still entered.
private fun challengeForCurrentPhone(
    challengeId: MutableState<String?>,
    requestedPhone: MutableState<String?>,
    phone: MutableState<String>
): String =
    readChallengeId(challengeId)?.takeIf { readRequestedPhone(requestedPhone) == readPhone(phone) } ?: ""

/**
 * Uses the exception message as an error code and maps it to a string resource; a null or unknown
 * code gives the generic retry text. The same text goes to the inline error and to a toast.
 */
internal fun showFailure(resources: Resources, error: MutableState<String?>, message: String?) {
    // Example: a message of "sms_rate_limited" gives R.string.phone_login_rate_limited, and so do
    // the Apple and Tesla rate-limit codes.
    val text = resources.getString(phoneAccountErrorMessageResource(message))
    writeError(error, text)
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
    // Snapshot taken before finishing starts; it is compared with the state after the delay to
    // decide whether the sign-in still holds.
    val value = repository.state.value
    // Re-entry guard: nothing happens if finishing has already started or local work is running,
    // and a sign-out finish also waits while the repository is busy.
    if (readFinishing(finishing) || readLocalBusy(localBusy) || !signedIn && value.busy) return
    // Finishing and inactive are set first, so the animations start fading and the helpers stop
    // applying late results.
    writeFinishing(finishing, true)
    writeActive(active, false)
    focusManager.clearFocus()
    // Only a finish without sign-in drops pending repository work; a successful sign-in keeps it.
    if (!signedIn) repository.invalidatePending()
    controller.close()
    val completedSession = value
    coroutineScope.launch {
        // 280 ms matches the exit fade and scale tweens, so onDismiss fires once the dialog has
        // faded out.
        delay(280L)
        val current = repository.state.value
        // Reports true only for a sign-in that was not interrupted by ON_STOP and whose user and
        // session generation are still the same after the delay. Example: a logout during the 280
        // ms changes userId, so the result is false.
        onDismiss(
            signedIn &&
                !readInterruptedWhileFinishing(interruptedWhileFinishing) &&
                completedSession.userId != null &&
                current.userId == completedSession.userId &&
                current.sessionGeneration == completedSession.sessionGeneration
        )
    }
}

/**
 * Sets up the screen's lifecycle handling: refreshes local state, reacts to ON_STOP and cleans up
 * on dispose.
 */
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
    // Runs each time the effect is set up, so the screen starts from the repository's current
    // local state.
    repository.refreshLocal()
    val observer = LifecycleEventObserver { _, event ->
        if (event != Lifecycle.Event.ON_STOP) return@LifecycleEventObserver
        // An open logout or delete confirmation is dropped when the app stops, so it cannot be
        // confirmed after a return.
        writeConfirmation(confirmation, null)
        // Stopping during the finish delay marks the finish as interrupted, which turns its result
        // into false.
        if (readFinishing(finishing)) writeInterruptedWhileFinishing(interruptedWhileFinishing, true)
        // When the Apple browser is expected to return, the stop is caused by that browser, so the
        // authorization and pending work are kept.
        if (phoneAppleBrowser?.awaitingReturn == true) return@LifecycleEventObserver
        controller.cancelAuthorization()
        repository.invalidatePending()
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose {
        // Dispose follows the same rule: pending work is invalidated unless the Apple browser is
        // still expected back.
        if (phoneAppleBrowser?.awaitingReturn != true) repository.invalidatePending()
        lifecycleOwner.lifecycle.removeObserver(observer)
        // The controller is closed only when no Tesla authorization is pending and no result is
        // waiting to be consumed, so an in-flight authorization survives the screen being
        // recreated.
        if (!controller.authorizationPending.value && controller.authorizationResult.value == null) controller.close()
        // completedState arrives here as awaitingDismiss; it is reset unless a finish is in
        // progress.
        if (!readFinishing(finishing)) awaitingDismiss.value = false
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
    // Nothing is sent while the screen is inactive or any work is running.
    if (!readActive(active) || readLocalBusy(localBusy) || repository.state.value.busy) return
    // An invalid number or a cooldown still running (nextSendAt in the future) also stops the
    // send.
    if (!PhoneAccountInputPolicy.validPhone(readPhone(phone)) || SystemClock.elapsedRealtime() < readNextSendAt(nextSendAt)) return
    // Binding has to go through authorization first; the code is only sent once it has been granted.
    if (binding && !resendBypassesVerification && !authorized) {
        controller.beginAuthorization()?.let {
            onAuthorization(it)
            return
        }
    } else {
        // The number is captured so the result can be matched against the field when the reply
        // arrives.
        val requestedPhone = readPhone(phone)
        haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
        // The old challenge is cleared before the request, so the code field cannot submit against
        // it while the new code is on its way.
        writeChallengeId(challengeId, null)
        writeRequestedPhone(requestedPhoneState, requestedPhone)
        writeLocalBusy(localBusy, true)
        writeError(error, null)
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
                // The challenge and cooldown are applied only if the screen is active and the
                // number is unchanged; a reply for an edited number is dropped, though the attempt
                // is still recorded as a success.
                if (readActive(active) && readPhone(phone) == requestedPhone) {
                    writeChallengeId(challengeId, challenge.id)
                    // The server's retry time is raised to at least 60 seconds. Example:
                    // retryAfterSeconds 30 gives a cooldown of 60 000 ms, and 120 gives 120 000
                    // ms.
                    writeNextSendAt(nextSendAt, SystemClock.elapsedRealtime() + challenge.retryAfterSeconds.coerceAtLeast(60) * 1_000L)
                    writeFocusCodeAfterSend(focusCodeAfterSend, true)
                }
                attempt.finish("success", "challenge")
            } catch (e: Exception) {
                // Analytics records cancellation separately from failure before the cancellation
                // is rethrown.
                attempt.finish(if (e is CancellationException) "cancelled" else "failed", "challenge")
                if (e is CancellationException) throw e
                // Failures are shown only while the screen is still active.
                if (readActive(active)) showFailure(resources, error, e.message)
            } finally {
                // Runs on success, failure and cancellation, so the busy flag is always released.
                writeLocalBusy(localBusy, false)
            }
        }
    }
}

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
    // The confirmation is cleared first, so the dialog closes whether or not the action runs.
    writeConfirmation(pendingConfirmation, null)
    val accountState = repository.state.value
    // Example: if the user signed in again after the dialog opened, sessionGeneration differs and
    // nothing runs; the same happens if the screen is not resumed.
    if (!readActive(active) || readLocalBusy(localBusy) || accountState.busy ||
        accountState.userId != accountConfirmation.userId ||
        accountState.sessionGeneration != accountConfirmation.sessionGeneration ||
        !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    ) return
    // Busy is set before launching, so the screen is locked from the click onward.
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
            throw exception
        } catch (exception: Exception) {
            if (readActive(active)) {
                showFailure(resources, error, exception.message)
            }
            // A failed action returns early and skips finish; the finally block still releases
            // busy.
            return@launch
        } finally {
            writeLocalBusy(localBusy, false)
        }
        // The finally block has already released localBusy here, which finish requires. Only
        // logout finishes the screen, with signedIn false so the dismiss result is false; delete
        // does not call finish here.
        if (accountConfirmation.action == PhoneAccountAction.LOGOUT) {
            finish(repository, focusManager, controller, scope, finishing, localBusy, active, onFinished, interruptedWhileFinishing, false)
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
    // Ignored entirely while any work is running.
    if (submitting) return
    // At the call site idle is hasMethodChoice and expanded is controller.smsSelected; when
    // readFlag reports it set, focus is cleared and the controller is closed while the screen
    // stays up.
    if (idle && readFlag(expanded)) {
        focusManager.clearFocus()
        sheetState.close()
    } else {
        // Otherwise the whole screen finishes as a sign-out, so onDismiss receives false.
        finish(repository, focusManager, sheetState, scope, submitRequested, localBusy, active, onFinished, suppressCancel, false)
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
    // Forwards every argument unchanged to cancel.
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
    expanded.value = true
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
    binding: Boolean,
    parentAnalyticsFlow: String?,
    browser: PhoneAppleBrowser,
    activity: Activity,
    owner: LifecycleOwner,
    resources: Resources,
    error: MutableState<String?>,
    focusManager: FocusManager,
    onFinished: (Boolean) -> Unit,
    interruptedWhileFinishing: MutableState<Boolean>,
) {
    // Starts only when Apple was confirmed available and the screen is active, idle and not
    // finishing.
    if (enabled && appleReady.value == true && readActive(active) &&
        !controller.localBusy.value && !repository.state.value.busy && !readFinishing(finishing)
    ) {
        // The busy flag is set before the coroutine is launched. runAppleSignIn receives localBusy,
        // so clearing it is left to that call.
        writeLocalBusy(localBusy, true)
        scope.launch {
            runAppleSignIn(
                binding,
                parentAnalyticsFlow,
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

// The SMS form of the phone login dialog; a signed-in session shows its number with logout and
// delete instead.
@Composable
private fun PhoneLoginForm(
    alpha: Float,
    scale: Float,
    busy: Boolean,
    binding: Boolean,
    signedIn: Boolean,
    maskedPhone: String?,
    phone: MutableState<String>,
    code: MutableState<String>,
    remaining: Int,
    error: String?,
    welcomeBenefitText: String?,
    numberFocus: FocusRequester,
    codeFocus: FocusRequester,
    onSendCode: () -> Unit,
    onSubmit: () -> Unit,
    onLogout: () -> Unit,
    onDelete: () -> Unit,
    onCancel: () -> Unit,
) {
    // The alpha and scale from the screen's animations are applied in the graphics layer, so the
    // card fades and shrinks as one unit.
    Column(
        modifier = Modifier
            .imePadding()
            .padding(horizontal = 32.dp, vertical = 16.dp)
            .widthIn(max = 360.dp)
            .fillMaxWidth()
            .graphicsLayer {
                this.alpha = alpha
                scaleX = scale
                scaleY = scale
            }
            .maodouFrostedGlass(shape = RoundedCornerShape(28.dp))
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MaodouText(
            text = stringResource(if (binding) R.string.phone_login_bind else R.string.phone_login_title),
            modifier = Modifier.phoneLoginMethodHeading(),
            color = MaodouColors.lightBackground,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        welcomeBenefitText?.let { MaodouText(text = it, color = MaodouColors.secondaryText, fontSize = 14.sp) }
        // signedIn is managesSession from the screen: an existing session shows its masked number
        // with logout and delete instead of the input fields.
        if (signedIn) {
            MaodouText(
                text = maskedPhone ?: stringResource(R.string.phone_login_signed_in),
                color = MaodouColors.secondaryText,
                fontSize = 15.sp,
            )
            PhoneActionButton(stringResource(R.string.phone_login_logout), !busy, Modifier.fillMaxWidth(), onClick = onLogout)
            PhoneActionButton(stringResource(R.string.phone_login_delete), !busy, Modifier.fillMaxWidth(), onClick = onDelete)
        } else {
            // The number field accepts at most 11 characters after filtering.
            PhoneInputField(
                value = phone.value,
                label = if (phone.value.isEmpty()) stringResource(R.string.phone_login_number) else "",
                tag = "phoneLogin.phone",
                maxLength = 11,
                enabled = !busy,
                keyboardType = KeyboardType.Phone,
                contentType = ContentType.PhoneNumberNational,
                modifier = Modifier.fillMaxWidth().focusRequester(numberFocus),
                onValueChange = { phone.value = it },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The code field accepts at most 4 characters after filtering.
                PhoneInputField(
                    value = code.value,
                    label = if (code.value.isEmpty()) stringResource(R.string.phone_login_code) else "",
                    tag = "phoneLogin.code",
                    maxLength = 4,
                    enabled = !busy,
                    keyboardType = KeyboardType.Number,
                    contentType = ContentType.SmsOtpCode,
                    modifier = Modifier.weight(1f).focusRequester(codeFocus),
                    onValueChange = { code.value = it },
                )
                // While the countdown runs, the button shows the seconds left and stays disabled;
                // it enables only at zero with a valid number.
                PhoneActionButton(
                    text = if (remaining > 0) {
                        stringResource(R.string.phone_login_resend, remaining)
                    } else {
                        stringResource(R.string.phone_login_send)
                    },
                    enabled = !busy && remaining == 0 && PhoneAccountInputPolicy.validPhone(phone.value),
                    modifier = Modifier.width(112.dp).testTag("phoneLogin.send"),
                    onClick = onSendCode,
                )
            }
            // Enabled on a valid number and code; onSubmit then also checks the challenge and
            // binding through validVerification.
            PhoneActionButton(
                text = stringResource(if (binding) R.string.phone_login_bind else R.string.phone_login_submit),
                enabled = !busy && PhoneAccountInputPolicy.validPhone(phone.value) &&
                    PhoneAccountInputPolicy.validCode(code.value),
                modifier = Modifier.fillMaxWidth().testTag("phoneLogin.submit"),
                primary = true,
                onClick = onSubmit,
            )
        }
        error?.let { MaodouText(text = it, color = MaodouColors.danger, fontSize = 13.sp) }
        // This button always uses the cancel label and is disabled while busy, matching the
        // dialog's back-press rule.
        TextButton(onClick = onCancel, enabled = !busy) {
            phoneLoginLaterOrCancelLabel(false)
        }
    }
}

@Composable
private fun PhoneInputField(
    value: String,
    label: String,
    tag: String,
    maxLength: Int,
    enabled: Boolean,
    keyboardType: KeyboardType,
    contentType: ContentType,
    modifier: Modifier,
    onValueChange: (String) -> Unit,
) {
    // Each edit passes through filterInput with the field's maxLength before reaching the caller's
    // state.
    BasicTextField(
        value = value,
        onValueChange = { next ->
            onValueChange(PhoneAccountInputPolicy.filterInput(next, maxLength))
        },
        modifier = modifier
            .testTag(tag)
            .height(44.dp)
            .semantics { this.contentType = contentType },
        enabled = enabled,
        textStyle = MaterialTheme.typography.bodyLarge.copy(
            fontSize = 15.sp,
            lineHeight = 18.sp,
        ),
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .maodouFrostedGlass(shape = RoundedCornerShape(12.dp))
                    .border(
                        width = 1.dp,
                        color = MaodouColors.primaryText.copy(alpha = 0.10f),
                        shape = RoundedCornerShape(12.dp),
                    )
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The label sits under the inner text field in the same box; because it becomes
                // empty once text is typed, the two never overlap.
                MaodouText(
                    text = label,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaodouColors.secondaryText,
                    fontSize = 14.sp,
                    lineHeight = 18.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    innerTextField()
                }
            }
        },
    )
}

@Composable
private fun PhoneActionButton(
    text: String,
    enabled: Boolean,
    modifier: Modifier,
    primary: Boolean = false,
    onClick: () -> Unit,
) {
    // Transparent in both states; only the content color changes, to secondaryText when disabled.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.height(44.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
            contentColor = MaodouColors.primaryText,
            disabledContentColor = MaodouColors.secondaryText,
        ),
        border = androidx.compose.foundation.BorderStroke(
            width = 1.dp,
            color = MaodouColors.primaryText.copy(alpha = 0.10f),
        ),
        contentPadding = ButtonDefaults.ContentPadding,
    ) {
        // The primary button uses a larger, bolder line than the secondary ones.
        MaodouText(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = LocalContentColor.current,
            fontSize = if (primary) 15.sp else 14.sp,
            lineHeight = if (primary) 18.sp else 16.sp,
            fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}


/**
 * Reading the animated states inside the graphics layer block redraws the layer on each frame
 * without recomposing the content.
 */
private fun GraphicsLayerScope.applyContentTransition(
    alphaState: State<Float>,
    scaleState: State<Float>
) {
    alpha = alphaOf(alphaState)
    scaleX = scaleOf(scaleState)
    scaleY = scaleOf(scaleState)
}

private fun SemanticsPropertyReceiver.markAsHeading() {
    heading()
}

/**
 * A number different from lastPhoneState clears the phone the code was requested for and empties
 * the code, so a code typed for one number is never sent with another.
 */
private fun onPhoneChanged(
    phoneInput: MutableState<String>,
    lastPhoneState: MutableState<String>,
    phoneForCodeState: MutableState<String?>,
    codeInputState: MutableState<String>,
    value: String
) {
    setPhoneInput(phoneInput, value)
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

/**
 * Records the current user and session generation with the request, so confirmAccountAction can
 * refuse it if the session changes before confirmation; without a userId nothing is requested.
 */
private fun requestLogout(
    state: State<PhoneAccountSnapshot>,
    pendingConfirmationState: MutableState<PhoneAccountConfirmation?>
) {
    val snapshot = accountSnapshot(state)
    val userId = snapshot.userId ?: return
    setPendingConfirmation(
        pendingConfirmationState,
        PhoneAccountConfirmation(
            action = PhoneAccountAction.LOGOUT,
            userId = userId,
            sessionGeneration = snapshot.sessionGeneration
        )
    )
}

/**
 * Same as logout but for deletion; with no signed-in userId it returns without opening a
 * confirmation.
 */
private fun requestDelete(
    state: State<PhoneAccountSnapshot>,
    pendingConfirmationState: MutableState<PhoneAccountConfirmation?>
) {
    val snapshot = accountSnapshot(state)
    val userId = snapshot.userId ?: return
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
    setPendingConfirmation(pendingConfirmationState, null)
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
        // allowLater is passed as cancelHighlighted, so the dismiss button shows the later label
        // when binding may be postponed.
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

/**
 * Content of the phone login method dialog: a scrim with a frosted panel
 * holding the title, the Apple sign-in button, the SMS action and the cancel
 * button.
 */
@Composable
internal fun PhoneLoginMethodDialogContent(
    isLoading: Boolean,
    onDismiss: () -> Unit,
    panelAlpha: Float,
    panelScale: Float,
    binding: Boolean,
    canAppleSignIn: Boolean,
    onAppleSignIn: () -> Unit,
    onChooseSms: () -> Unit,
    cancelHighlighted: Boolean,
) {
    // Every control in the panel is disabled while isLoading, and the scrim's outside tap is
    // disabled as well.
    val alignment = Alignment.BottomCenter
    // Frosted panel with radius 28 anchored at the bottom center.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = alignment) {
        // Tapping outside the panel dismisses the dialog.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clickable(
                    interactionSource = null,
                    indication = null,
                    enabled = !isLoading,
                    onClick = onDismiss,
                ),
        )
        Column(
            modifier = Modifier
                .safeDrawingPadding()
                .padding(horizontal = 32.dp, vertical = 16.dp)
                .widthIn(max = 360.dp)
                .fillMaxWidth()
                .graphicsLayer {
                    alpha = panelAlpha
                    scaleX = panelScale
                    scaleY = panelScale
                }
                .maodouFrostedGlass(scrimAlpha = 0.45f, shape = RoundedCornerShape(28.dp))
                .pointerInput(Unit) {
                    // Taps on the panel itself are consumed so they are not
                    // treated as taps on the outside scrim.
                    awaitEachGesture {
                        // requireUnconsumed = false catches the down even when a child has already
                        // consumed it, so the release can be consumed on every tap of the panel.
                        awaitFirstDown(requireUnconsumed = false)
                        val released = waitForUpOrCancellation()
                        if (released != null) released.consume()
                    }
                }
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MaodouText(
                text = stringResource(
                    if (!binding) {
                        R.string.phone_login_choose_method
                    } else {
                        R.string.phone_login_bind_method
                    },
                ),
                modifier = Modifier.phoneLoginMethodHeading(),
                color = MaodouColors.lightBackground,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(16.dp))
            // The Apple button appears only once availability was confirmed, so it stays hidden
            // while the check is still running.
            if (canAppleSignIn) {
                // The image has no description of its own, so this label is set on the clickable
                // box for accessibility.
                val appleLabel = stringResource(R.string.phone_login_apple)
                // Apple sign-in button drawn from the bundled asset on a white pill.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .alpha(if (isLoading) 0.45f else 1f)
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color.White)
                        .testTag("phoneLogin.apple")
                        .phoneLoginMethodDescription(appleLabel)
                        .clickable(
                            enabled = !isLoading,
                            role = Role.Button,
                            onClick = onAppleSignIn,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painter = painterResource(R.drawable.apple_sign_in_button),
                        contentDescription = null,
                        modifier = Modifier
                            .height(48.dp)
                            .widthIn(max = 240.dp),
                    )
                }
                Spacer(Modifier.height(12.dp))
            }
            // Choosing SMS only switches to the form; no request is sent until the user taps send.
            PhoneActionButton(
                text = stringResource(R.string.phone_login_title),
                enabled = !isLoading,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("phoneLogin.chooseSms"),
                onClick = onChooseSms,
            )
            Spacer(Modifier.height(8.dp))
            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .testTag("phoneLogin.cancelMethod"),
                enabled = !isLoading,
            ) {
                // Shows the later label when cancelHighlighted is set, otherwise the cancel label.
                phoneLoginLaterOrCancelLabel(cancelHighlighted)
            }
        }
        // Placed inside the dialog's content, above the panel.
        IosToastHost(modifier = Modifier.matchParentSize())
    }
}

@Composable
fun PhoneAccountConfirmationDialog(
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    deleting: Boolean = false,
    appleSession: Boolean = false,
) {
    // Both buttons play a context-click haptic before their callback; a system dismissal calls
    // onCancel without one.
    val feedback = LocalHapticFeedback.current
    val onCancelEvent = remember(feedback, onCancel) {
        {
            feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
            onCancel()
        }
    }
    val onConfirmEvent = remember(feedback, onConfirm) {
        {
            feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
            onConfirm()
        }
    }
    IosAlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = onConfirmEvent) {
                if (deleting) {
                    MaodouText(
                        text = stringResource(R.string.phone_login_delete_confirm),
                        color = MaodouColors.danger,
                    )
                } else {
                    MaodouText(
                        text = stringResource(R.string.owner_logout),
                    )
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onCancelEvent) {
                MaodouText(
                    text = stringResource(R.string.owner_settings_cancel),
                )
            }
        },
        title = {
            MaodouText(
                text = stringResource(
                    when {
                        // Deleting an Apple session uses its own title; other deletions use the
                        // delete label, and logout uses the logout confirmation title.
                        deleting && appleSession -> R.string.phone_login_delete_title
                        deleting -> R.string.phone_login_delete
                        else -> R.string.owner_logout_confirm
                    },
                ),
            )
        },
        // Only the delete flow shows a body text; logging out has none.
        text = if (deleting) {
            {
                MaodouText(
                    text = stringResource(R.string.phone_login_delete_message),
                )
            }
        } else {
            null
        },
    )
}

/**
 * Marks the title as a heading for accessibility services.
 */
private fun Modifier.phoneLoginMethodHeading(): Modifier =
    semantics { heading() }

/**
 * Supplies a spoken description for an element whose visible content has none.
 */
private fun Modifier.phoneLoginMethodDescription(description: String): Modifier =
    semantics { contentDescription = description }

@Composable
private fun RowScope.phoneLoginLaterOrCancelLabel(
    showLaterLabel: Boolean,
) {
    MaodouText(
        text = if (showLaterLabel) {
            stringResource(R.string.phone_login_later)
        } else {
            stringResource(R.string.owner_settings_cancel)
        },
        color = MaodouColors.lightBackground,
        fontSize = 15.sp,
    )
}

/**
 * Maps server error codes to messages; several codes share one message, such as the four
 * rate-limit codes, and any unknown or null code falls back to the generic retry text.
 */
private fun phoneAccountErrorMessageResource(code: String?): Int = when (code) {
    "invalid_phone" -> R.string.phone_login_invalid_phone
    "phone_account_changed" -> R.string.phone_login_account_changed
    "phone_already_bound" -> R.string.phone_login_already_bound
    "phone_session_required" -> R.string.phone_login_session_required
    "phone_login_not_configured",
    "account_membership_not_enabled",
    "sms_not_configured" -> R.string.phone_login_unavailable
    "sms_delivery_failed" -> R.string.phone_login_delivery_failed
    "sms_rate_limited" -> R.string.phone_login_rate_limited
    "sms_code_invalid" -> R.string.phone_login_invalid_code
    "phone_session_save_failed" -> R.string.phone_login_save_failed
    "apple_sign_in_unavailable" -> R.string.phone_login_apple_unavailable
    "apple_sign_in_rate_limited" -> R.string.phone_login_rate_limited
    "apple_sign_in_already_bound" -> R.string.phone_login_apple_linked
    "apple_browser_unavailable" -> R.string.phone_login_browser_unavailable
    "tesla_profile_already_linked" -> R.string.phone_login_tesla_linked
    "tesla_account_deletion_requires_authorization" -> R.string.phone_login_tesla_delete
    "tesla_binding_intent_invalid" -> R.string.phone_login_binding_expired
    "tesla_identity_reauthorization_required" -> R.string.phone_login_authorization_required
    "tesla_binding_rate_limited" -> R.string.phone_login_rate_limited
    "account_login_required" -> R.string.phone_login_session_required
    else -> R.string.phone_login_retry
}

private fun readActive(state: MutableState<Boolean>): Boolean = state.value
private fun readFinishing(state: MutableState<Boolean>): Boolean = state.value
private fun readLocalBusy(state: MutableState<Boolean>): Boolean = state.value
private fun writeLocalBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeError(state: MutableState<String?>, value: String?) { state.value = value }
private fun writeChallengeId(state: MutableState<String?>, value: String?) { state.value = value }
private fun writeRequestedPhone(state: MutableState<String?>, value: String?) { state.value = value }
private fun writeConfirmation(state: MutableState<PhoneAccountConfirmation?>, value: PhoneAccountConfirmation?) { state.value = value }
private fun setSendingCode(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun currentPhone(state: MutableState<String>): String = state.value
private fun codeInput(state: MutableState<String>): String = state.value
private fun lastPhone(state: MutableState<String>): String = state.value
private fun isSubmitting(state: MutableState<Boolean>): Boolean = state.value
private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isAgreed(state: MutableState<Boolean>): Boolean = state.value
private fun accountSnapshot(state: State<PhoneAccountSnapshot>): PhoneAccountSnapshot = state.value
private fun setPhoneInput(state: MutableState<String>, value: String) { state.value = value }
private fun setCodeInput(state: MutableState<String>, value: String) { state.value = value }
private fun setPhoneForCode(state: MutableState<String?>, value: String?) { state.value = value }
private fun setErrorMessage(state: MutableState<String?>, value: String?) { state.value = value }
private fun setPendingConfirmation(state: MutableState<PhoneAccountConfirmation?>, value: PhoneAccountConfirmation?) { state.value = value }
private fun alphaOf(state: State<Float>): Float = state.value
private fun scaleOf(state: State<Float>): Float = state.value
