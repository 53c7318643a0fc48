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
import androidx.compose.material3.ButtonDefaults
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
import com.telnovel.tesla.network.NetworkResult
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
fun PhoneLoginRoute(
    route: AppRoute.PhoneLogin,
    account: AccountSnapshot,
    usesOtherVehicleBrand: Boolean,
    trialEnabled: Boolean,
    trialMinutes: Int,
    onDismiss: (refreshTeslaAccount: Boolean) -> Unit,
    onAuthorizeTesla: ((Boolean) -> Unit) -> Unit
) {
    val context = LocalContext.current
    // Creation failures become null, so a missing secure store shows an error dialog and returns
    // instead of crashing. The runtime is created once per context.
    val phoneRuntime = remember(context) {
        runCatching { PhoneAccountRuntime.current(context) }.getOrNull()
    } ?: run {
        IosAlertDialog(
            onDismissRequest = { onDismiss(false) },
            confirmButton = {
                TextButton(onClick = { onDismiss(false) }) { Text("取消") }
            },
            content = {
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
        return
    }
    // All four identity fields must be present and non-blank. One empty field is enough to block
    // binding.
    val hasTeslaOAuthIdentity = account.membershipUserId?.isNotBlank() == true &&
        account.teslaIssuer?.isNotBlank() == true &&
        account.teslaSubject?.isNotBlank() == true &&
        account.authorizationGeneration?.isNotBlank() == true
    val canBindTesla = account.status == AccountStatus.CONNECTED && !account.requiresDeviceAuthorization &&
        hasTeslaOAuthIdentity
    val requiresTeslaBinding = remember(
        route,
        canBindTesla,
        account.authorizationGeneration,
        usesOtherVehicleBrand
    ) {
        // The state is read once when a key changes, not observed. Later login or provider changes
        // don't recompute this until a key changes.
        val phoneState = phoneRuntime.repository.state.value
        // A null userId gives null rather than false, so it never counts as a mismatch. Only a
        // pending dashboard favorite can mismatch.
        val dashboardOwnerMismatch = route.dashboardFavoriteToAdd != null &&
            phoneState.userId?.let(phoneRuntime::matchesTeslaDashboardOwner) == false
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
    // Null means the linked check hasn't answered yet. The keys reset it whenever the check
    // restarts.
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
    // Each increment is a key of the check effect below, so tapping retry reruns the check.
    var teslaBindingRetry by remember { mutableIntStateOf(0) }
    // Drop pending phone account work whenever the Tesla identity or the API environment changes.
    LaunchedEffect(
        account.teslaIssuer,
        account.teslaSubject,
        account.authorizationGeneration,
        account.status,
        ApiServerSelection.environmentName(context)
    ) {
        phoneRuntime.repository.invalidatePending()
    }
    LaunchedEffect(route, requiresTeslaBinding, account.authorizationGeneration, teslaBindingRetry) {
        if (!requiresTeslaBinding) return@LaunchedEffect
        // Clearing the flag first brings back the loading mark while a retry runs.
        teslaBindingCheckFailed = false
        try {
            val linked = phoneRuntime.repository.teslaBindingLinked()
            promptTeslaBinding = !linked
        } catch (e: Exception) {
            // Cancellation happens when a key changes or the route leaves composition. Rethrowing
            // it keeps that from showing as a failed check.
            if (e is CancellationException) throw e
            teslaBindingCheckFailed = true
        }
    }
    // While the check is pending or has failed, this dialog replaces the login screen. It returns
    // before the screen is built.
    if (requiresTeslaBinding && promptTeslaBinding == null) {
        IosAlertDialog(
            onDismissRequest = { onDismiss(false) },
            confirmButton = {
                if (teslaBindingCheckFailed) {
                    TextButton(onClick = { teslaBindingRetry++ }) { Text("重试") }
                }
            },
            dismissButton = {
                TextButton(onClick = { onDismiss(false) }) { Text("取消") }
            },
            content = {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    if (teslaBindingCheckFailed) {
                        Text(
                            text = "状态检查失败",
                            color = Hud.Muted,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center
                        )
                    } else {
                        LoadingMark(size = 42.dp)
                    }
                }
            }
        )
        return
    }
    // A route that asks for binding enables it without waiting for the linked check.
    val enableTeslaBinding = route.binding || (requiresTeslaBinding && promptTeslaBinding == true)
    val welcomeBenefitLabel = phoneLoginWelcomeBenefitMinutes(
        trialEnabled = trialEnabled,
        usesOtherVehicleBrand = usesOtherVehicleBrand,
        teslaBinding = enableTeslaBinding,
        hasCompletedWelcomeBenefitLogin = phoneRuntime.hasCompletedWelcomeBenefitLogin(),
        serverMinutes = trialMinutes
    )?.let { minutes ->
        if (minutes % (24 * 60) == 0) {
            // Whole days show in days, so 4320 minutes reads as 3 days. 90 minutes isn't a
            // multiple of 1440 and stays in minutes.
            stringResource(R.string.phone_login_welcome_days, minutes / (24 * 60))
        } else {
            stringResource(R.string.phone_login_welcome_minutes, minutes)
        }
    }
    PhoneLoginScreen(
        repository = phoneRuntime.repository,
        teslaBinding = enableTeslaBinding,
        teslaAlreadyBound = false,
        onDismiss = onDismiss,
        cloudSessionReady = canBindTesla,
        onAuthorizeTesla = onAuthorizeTesla,
        welcomeBenefitLabel = welcomeBenefitLabel,
        persistentPhoneSessionStore = phoneRuntime.controller(enableTeslaBinding),
        dashboardFavoriteIdentifier = route.dashboardFavoriteAttempt?.identifier,
        allowPhoneFallback = route.requiresSms ||
            (route.offerTeslaBinding && !enableTeslaBinding),
        appleBrowser = phoneRuntime.appleBrowser,
        appleSignInAvailable = route.offerTeslaBinding && enableTeslaBinding,
        onTeslaBindingRequired = { result ->
            context.startActivityForPhoneSuccess(
                resultantUser = result,
                clearSwitchFlow = false,
                teslaBindingRequired = route.offerTeslaBinding
            )
        }
    )
}

/**
 * Reports a negative result to the caller.
 */
internal fun phoneLoginRouteLambda4Lambda3(onResult: (Boolean) -> Unit) {
    onResult.invoke(false)
}

// Dismiss button: reports a negative result when clicked.
@Composable
internal fun phoneLoginRouteLambda7(onResult: (Boolean) -> Unit) {
    // A new onResult invalidates the cached handler, so clicks never call a stale callback.
    val styleTextButton = remember(onResult) { { phoneLoginRouteLambda7Lambda6Lambda5(onResult) } }
    TextButton(onClick = styleTextButton) { MaodouText(text = stringResource(id = R.string.phone_login_close)) }
}

internal fun phoneLoginRouteLambda7Lambda6Lambda5(onResult: (Boolean) -> Unit) {
    onResult.invoke(false)
}

/**
 * Nullable return, though the state itself holds a non-null Boolean.
 */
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

/**
 * Reports a negative result to the caller.
 */
internal fun phoneLoginRouteLambda23Lambda22(onResult: (Boolean) -> Unit) {
    onResult.invoke(false)
}

// Status text: shows the failure message once the Tesla check has failed.
@Composable
internal fun phoneLoginRouteLambda30(state: MutableState<Boolean>) {
    // Before a failure, the same slot shows the checking message instead.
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
        // Remembered with no key, so the cached click handler keeps the counter object from
        // the first composition.
        val styleTextButton = remember { { phoneLoginRouteLambda26Lambda25Lambda24(retryCount) } }
        TextButton(onClick = styleTextButton) { MaodouText(text = stringResource(id = R.string.phone_login_try_again)) }
    }
}

/**
 * Passes the current count plus one, e.g. a count of 2 is passed as 3.
 */
internal fun phoneLoginRouteLambda26Lambda25Lambda24(retryCount: MutableIntState) {
    retryCount.intValue = phoneLoginRouteLambda18(retryCount) + 1
}

/**
 * Second dismiss button: reports a negative result when clicked.
 */
@Composable
internal fun phoneLoginRouteLambda29(onResult: (Boolean) -> Unit) {
    // Keyed on onResult so a replaced callback rebuilds the handler.
    val styleTextButton = remember(onResult) { { phoneLoginRouteLambda29Lambda28Lambda27(onResult) } }
    TextButton(onClick = styleTextButton) { MaodouText(text = stringResource(id = R.string.owner_settings_cancel)) }
}

internal fun phoneLoginRouteLambda29Lambda28Lambda27(onResult: (Boolean) -> Unit) {
    onResult.invoke(false)
}

// Records the verified session and, when owner vehicle management was requested,
// keeps the login only if it matches the session and the selected server environment.
internal fun phoneLoginRouteLambda36Lambda35(login: AppRoute.PhoneLogin, context: Context, session: PhoneAccountSnapshot) {
    // Verification is recorded for the recovery before the owner check, whether or not owner
    // management was requested.
    val recovery: DashboardPreviewFavoriteRecovery? = login.dashboardPreviewFavoriteRecovery
    if (recovery != null) {
        recovery.recordVerification(session.dashboardLibrarySession())
    }
    // The verified owner login is assigned only when a user id exists; otherwise any earlier value
    // on the route is left as it was.
    if (login.openOwnerVehicleManagement) {
        val userId: String? = session.userId
        if (userId != null) {
            // The environment is read once so the login is built and matched against the same
            // value.
            val environment: String = ApiServerSelection.environmentName(context)
            val ownerLogin = OwnerVehicleManagementLogin(userId, session.sessionGeneration, environment)
            login.verifiedOwnerVehicleManagement =
                    if (ownerLogin.matches(session, environment)) ownerLogin else null
        }
    }
}

/**
 * Minutes of welcome benefit to offer, or null when the benefit does not apply to this login.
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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PhoneLoginScreen(
    controller: PhoneLoginController,
    onBack: () -> Unit,
    initialVoice: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    // Rebuilt only when the context changes, not on every recomposition.
    val repository = remember(context) {
        PhoneAccountRepository.from(TeslaApp.from(context).privateTeslaClient)
    }
    val session by controller.session.collectAsState()
    val sessionStorageAvailable by controller.sessionStorageAvailable.collectAsState()
    val logoutInProgress by controller.logoutInProgress.collectAsState()
    val scope = rememberCoroutineScope()
    val focusManager = androidx.compose.ui.platform.LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val haptics = LocalHapticFeedback.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val entered = rememberIosTransitionFlag()
    // Fades from 0 to 1 together with the 0.92 to 1 scale below, both on the same duration.
    val enterAlpha by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = iosEaseOut(IosTransitions.MEDIUM_DURATION_MS),
        label = "phone-login-fade",
    )
    val enterScale by animateFloatAsState(
        targetValue = if (entered) 1f else 0.92f,
        animationSpec = iosEaseOut(IosTransitions.MEDIUM_DURATION_MS),
        label = "phone-login-scale",
    )
    val isSigned = session?.signedIn == true
    // Re-checks storage availability on every ON_RESUME. The observer is removed on dispose and
    // when lifecycleOwner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                controller.refreshSessionStorageAvailability()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    var phone by rememberSaveable { mutableStateOf("") }
    var maskedPhone by rememberSaveable { mutableStateOf<String?>(null) }
    // Starts as voice only for an unsigned session. Being saveable, later session changes do not
    // reset it.
    var voice by rememberSaveable { mutableStateOf(initialVoice && !isSigned) }
    var otp by rememberSaveable { mutableStateOf("") }
    var busy by rememberSaveable { mutableStateOf(false) }
    var deleteConfirming by rememberSaveable { mutableStateOf(false) }
    var presented by rememberSaveable { mutableStateOf(false) }
    var sendCooldownExpiresAtMillis by rememberSaveable { mutableLongStateOf(0L) }
    // Uses plain remember, so it restarts from the current time after recreation, while the
    // deadline above survives through rememberSaveable.
    var cooldownNow by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Not saveable. After recreation, submit falls back to the voice flag because there is no
    // challenge to match.
    var codeChallenge by remember { mutableStateOf<PhoneLoginCodeChallenge?>(null) }
    val phoneFocusRequester = remember { FocusRequester() }
    val codeFocusRequester = remember { FocusRequester() }
    // Back is ignored until the entry transition has started and while a request is running.
    BackHandler(enabled = entered && !busy) {
        keyboard?.hide()
        onBack()
    }
    // Also keyed on session, so a new masked number replaces the one shown and clears pending
    // input.
    LaunchedEffect(isSigned, session) {
        if (isSigned) {
            phone = ""
            maskedPhone = session?.maskedPhone
            otp = ""
            deleteConfirming = false
        }
    }
    // When logout starts, drops focus, hides the keyboard and discards any typed code and pending
    // delete confirmation.
    LaunchedEffect(logoutInProgress) {
        if (logoutInProgress) {
            focusManager.clearFocus(force = true)
            keyboard?.hide()
            otp = ""
            deleteConfirming = false
        }
    }
    // Focuses the number field only once entered and not signed in. Leaving clears presented, and
    // becoming signed in leaves it unchanged.
    LaunchedEffect(entered, isSigned) {
        if (entered && !isSigned) {
            presented = true
            phoneFocusRequester.requestFocus()
        } else if (!entered) {
            presented = false
        }
    }
    // Refreshes cooldownNow once a second, only while busy is true. A change of busy cancels this
    // effect and relaunches it, so the loop exits as soon as busy goes false.
    LaunchedEffect(busy) {
        while (busy) {
            cooldownNow = System.currentTimeMillis()
            delay(1_000L)
        }
    }
    // While the saved deadline is still ahead of the cooldownNow snapshot, that snapshot is used,
    // so the resend label only recomputes when cooldownNow changes. Once the deadline is not ahead
    // of it, the wall clock is read directly. With a deadline of 0 the wall clock is always used.
    val now = if (sendCooldownExpiresAtMillis > cooldownNow) {
        cooldownNow
    } else {
        System.currentTimeMillis()
    }
    val resendSeconds = PhoneAccountInputPolicy.remainingResendSeconds(sendCooldownExpiresAtMillis, now)

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(MaodouColors.lightBackground),
    ) {
        // Very short windows get tighter spacing.
        val compact = maxHeight < 300.dp
        val sectionSpacing = if (compact) 6.dp else 12.dp
        Column(
            modifier = modifier
                .widthIn(max = 504.dp)
                .fillMaxWidth()
                .padding(horizontal = 32.dp, vertical = if (compact) 6.dp else 32.dp)
                .graphicsLayer {
                    alpha = enterAlpha
                    scaleX = enterScale
                    scaleY = enterScale
                }
                .maodouFrostedGlass(alpha = 0.45f, shape = RoundedCornerShape(28.dp))
                .verticalScroll(rememberScrollState())
                .padding(
                    start = 20.dp,
                    top = if (compact) 8.dp else 24.dp,
                    end = 20.dp,
                    bottom = if (compact) 8.dp else 20.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // Fixed at one 20.sp title line converted to dp, so it tracks font scale.
            // wrapContentHeight(unbounded) lets a taller title draw past it without moving the
            // rows below.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(with(LocalDensity.current) { 20.sp.toDp() }),
                contentAlignment = Alignment.Center,
            ) {
                MaodouText(
                    text = stringResource(
                        if (initialVoice) R.string.phone_login_bind else R.string.phone_login_title,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight(unbounded = true)
                        .semantics { heading() },
                    color = MaodouColors.lightBackground,
                    fontSize = 17.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Visible,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.height(if (compact) 4.dp else 8.dp))
            // Signed in, this shows the session's masked number or a generic label when there is
            // none. Otherwise it shows the number from the last successful send, and is hidden
            // once the number is edited.
            val displayedPhone = if (isSigned) {
                session?.maskedPhone ?: stringResource(R.string.phone_login_signed_in)
            } else {
                maskedPhone
            }
            displayedPhone?.let { masked ->
                MaodouText(
                    text = masked,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaodouColors.settingsSecondaryText,
                    fontSize = 15.sp,
                    lineHeight = 18.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(if (compact) 8.dp else 16.dp))
            }
            if (session?.signedIn != true) {
                // Input is cut to 11 characters by filterInput. Any edit clears maskedPhone, so a
                // stale masked number is never shown above a different one.
                PhoneInputField(
                    value = phone,
                    label = stringResource(R.string.phone_login_number),
                    tag = "phoneLogin.phone",
                    maxLength = 11,
                    enabled = !busy,
                    keyboardType = KeyboardType.Phone,
                    contentType = ContentType.PhoneNumberNational,
                    modifier = Modifier.focusRequester(phoneFocusRequester),
                    onValueChange = { value ->
                        maskedPhone = null
                        phone = value

                    },
                )
                Spacer(Modifier.height(sectionSpacing))
                Row(
                    modifier = Modifier.height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Limited to 4 characters, and weighted so it takes the width the 112 dp send
                    // button leaves.
                    PhoneInputField(
                        value = otp,
                        label = stringResource(R.string.phone_login_code),
                        tag = "phoneLogin.code",
                        maxLength = 4,
                        enabled = !busy,
                        keyboardType = KeyboardType.Number,
                        contentType = ContentType.SmsOtpCode,
                        modifier = Modifier.weight(1f).fillMaxHeight().focusRequester(codeFocusRequester),
                        onValueChange = { value ->
                            otp = value

                        },
                    )
                    // Enabled only when idle, with no resend seconds left and a valid number.
                    // While counting down, the label shows the remaining seconds.
                    PhoneActionButton(
                        text = if (resendSeconds > 0) {
                            stringResource(R.string.phone_login_resend, resendSeconds)
                        } else {
                            stringResource(R.string.phone_login_send)
                        },
                        enabled = !busy && resendSeconds == 0 && PhoneAccountInputPolicy.validPhone(phone),
                        modifier = Modifier
                            .width(112.dp)
                            .fillMaxHeight()
                            .testTag("phoneLogin.send"),
                        onClick = {
                            scope.launch {
                                // Captures the inputs before the first suspension, so the request
                                // and any retry restore use the values from the moment of the tap.
                                val requestedPhone = phone
                                val requestedVoice = voice
                                focusManager.clearFocus()
                                keyboard?.hide()
                                // Disables both fields, both buttons and the back handler until
                                // the request returns.
                                busy = true
                                // Drops the old code and challenge so a code from an earlier send
                                // cannot be submitted against this new request.
                                otp = ""
                                codeChallenge = null
                                deleteConfirming = false
                                val result = if (initialVoice) {
                                    repository.requestBindVoiceCode(requestedPhone, requestedVoice)
                                } else {
                                    repository.requestLoginCode(requestedPhone, requestedVoice)
                                }
                                busy = false
                                when (result) {
                                    is NetworkResult.Success -> {
                                        // The challenge keeps the normalized number. The submit
                                        // check compares it with normalizePhone(phone), so editing
                                        // the number afterwards makes the challenge stop counting.
                                        val acceptedPhone = PhoneAccountInputPolicy.normalizePhone(requestedPhone)
                                        maskedPhone = maskPhoneNumber(acceptedPhone)
                                        voice = requestedVoice
                                        // A voice request keeps the screen open and moves focus to
                                        // the code field. Any other successful request dismisses
                                        // the screen.
                                        if (requestedVoice) {
                                            codeChallenge = PhoneLoginCodeChallenge(acceptedPhone, requestedVoice)
                                            codeFocusRequester.requestFocus()
                                        } else {
                                            presented = false
                                            // Waits 220 ms after clearing presented before
                                            // leaving.
                                            delay(220)
                                            onBack()
                                        }
                                    }
                                    // Session expiry leaves at once with no delay, after handing
                                    // initialVoice to the controller.
                                    NetworkResult.AuthRequired -> {
                                        controller.expireAuthentication(initialVoice)
                                        focusManager.clearFocus(force = true)
                                        keyboard?.hide()
                                        presented = false
                                        onBack()
                                    }
                                    is NetworkResult.Failure -> {
                                        // Only retryable failures restore the captured phone and
                                        // voice. The code was already cleared before the request,
                                        // so it is never restored here.
                                        if (result.retryable) {
                                            phone = requestedPhone
                                            voice = requestedVoice
                                        }
                                    }
                                }
                            }
                        },
                    )
                }
                Spacer(Modifier.height(sectionSpacing))
                // Needs a valid number and a code that validVerification accepts for the mode. The
                // mode is null when no challenge matches the current normalized number.
                PhoneActionButton(
                    text = stringResource(if (initialVoice) R.string.phone_login_bind else R.string.phone_login_submit),
                    enabled = !busy &&
                        PhoneAccountInputPolicy.validPhone(phone) &&
                        PhoneAccountInputPolicy.validVerification(
                            otp,
                            codeChallenge?.takeIf { it.phone == PhoneAccountInputPolicy.normalizePhone(phone) }?.voice,
                            initialVoice,
                        ),
                    modifier = Modifier.fillMaxWidth().testTag("phoneLogin.submit"),
                    primary = true,
                    onClick = {
                        scope.launch {
                            val requestedPhone = phone
                            // The challenge counts only if it was issued for the same normalized
                            // number. Otherwise the current voice flag decides the verification
                            // mode.
                            val requestedChallenge = codeChallenge?.takeIf {
                                it.phone == PhoneAccountInputPolicy.normalizePhone(requestedPhone)
                            }
                            val requestedOtp = otp
                            focusManager.clearFocus()
                            keyboard?.hide()
                            busy = true
                            val result = if (initialVoice) {
                                // The voice mode comes from the matching challenge when there is
                                // one, else from the voice flag.
                                repository.bind(requestedPhone, requestedChallenge?.voice ?: voice, requestedOtp)
                            } else {
                                repository.login(requestedPhone, requestedChallenge?.voice ?: voice, requestedOtp)
                            }
                            busy = false
                            when (result) {
                                is NetworkResult.Success -> {
                                    // Clears every per-number value so a reopened screen starts
                                    // empty.
                                    maskedPhone = null
                                    otp = ""
                                    codeChallenge = null
                                    IosToastCenter.show("登录成功")
                                    presented = false
                                    delay(220)
                                    onBack()
                                }
                                NetworkResult.AuthRequired -> {
                                    controller.expireAuthentication(initialVoice)
                                    focusManager.clearFocus(force = true)
                                    keyboard?.hide()
                                    presented = false
                                    onBack()
                                }
                                is NetworkResult.Failure -> {
                                    // Retryable failures put back the exact phone, mode and code
                                    // that were sent, so the user can resubmit unchanged.
                                    if (result.retryable) {
                                        phone = requestedPhone
                                        voice = requestedChallenge?.voice ?: voice
                                        otp = requestedOtp
                                    }
                                }
                            }
                        }
                    },
                )
            } else {
                // The label changes while logout runs. The controller clears the session, which
                // switches this branch back to the input fields.
                PhoneActionButton(
                    text = stringResource(
                        if (logoutInProgress) R.string.owner_logout else R.string.phone_login_logout,
                    ),
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().testTag("phoneLogin.logout"),
                    onClick = {
                        scope.launch {
                            focusManager.clearFocus(force = true)
                            keyboard?.hide()
                            otp = ""
                            deleteConfirming = false
                            controller.logout()
                        }
                    },
                )
                Spacer(Modifier.height(sectionSpacing))
                PhoneActionButton(
                    text = stringResource(
                        if (logoutInProgress) R.string.phone_login_delete_title else R.string.phone_login_delete,
                    ),
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().testTag("phoneLogin.delete"),
                    onClick = { deleteConfirming = true },
                )
            }
        }
        IosToastHost(Modifier.matchParentSize())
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
    // Every edit passes through filterInput with the field's maxLength before reaching the caller.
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
    // The container stays transparent in both states, so a disabled button differs only by its
    // dimmer text colour.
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
        // Reads LocalContentColor, which the button sets to the enabled or disabled content colour
        // above.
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

/**
 * Content of the phone login method dialog: a scrim with a frosted panel
 * holding the title, the Apple sign-in button, the SMS action and the cancel
 * button.
 */
@Composable
fun PhoneLoginMethodDialogContent(
    state: PhoneLoginState,
    canAppleSignIn: Boolean,
    bindingCredential: PhoneLoginCredential?,
    panelAlpha: Float,
    panelScale: Float,
    cancelHighlighted: Boolean,
    onDismiss: () -> Unit,
    onAppleSignIn: () -> Unit,
    onChooseSms: () -> Unit,
) {
    // While loading, every action is disabled, including dismissal by tapping the scrim.
    val isLoading = state.loadState == LoadState.Loading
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
        // Modifier order matters here. The safe-drawing and 32/16 dp paddings act as an outer
        // margin, the width is capped at 360 dp before filling, and the 20/24 dp padding after the
        // glass insets the content.
        Column(
            modifier = Modifier
                .safeDrawingPadding()
                .padding(horizontal = 32.dp, vertical = 16.dp)
                .widthIn(max = 360.dp)
                .fillMaxWidth()
                .graphicsLayer {
                    // The layer sits before the frosted glass, so the fade and scale also apply to
                    // the glass background. Scaling uses the default centre pivot.
                    alpha = panelAlpha
                    scaleX = panelScale
                    scaleY = panelScale
                }
                .maodouFrostedGlass(tintAlpha = 0.45f, shape = RoundedCornerShape(28.dp))
                .pointerInput(Unit) {
                    // Taps on the panel itself are consumed so they are not
                    // treated as taps on the outside scrim.
                    awaitEachGesture {
                        // requireUnconsumed = false lets the panel track a tap even when a child
                        // button has already consumed the down. A cancelled gesture returns null,
                        // so nothing is consumed then.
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
                    if (bindingCredential == null) {
                        R.string.phone_login_choose_method
                    } else {
                        R.string.phone_login_bind_method
                    },
                ),
                modifier = Modifier.semantics { titleSemantics(this) },
                color = MaodouColors.lightBackground,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(16.dp))
            if (canAppleSignIn) {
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
                        .semantics { appleButtonSemantics(appleLabel, this) }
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
                // This spacer sits inside the condition, so there is no extra gap when the Apple
                // button is hidden.
                Spacer(Modifier.height(12.dp))
            }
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
                cancelMethodLabel(cancelHighlighted)
            }
        }
        // The toast host is added last and fills the dialog, so toasts draw above the panel and
        // scrim.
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
    val feedback = LocalHapticFeedback.current
    // Keyed on feedback and onCancel, so the lambda keeps its identity across recompositions but
    // never calls an outdated callback.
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
    // Dismissing from outside the buttons calls onCancel directly, so it skips the haptic tick
    // that the Cancel button gives.
    IosAlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = onConfirmEvent) {
                // Only the delete confirmation uses the danger colour; the logout label keeps the
                // default text colour.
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
                        // This case must come before the plain deleting case, or it could never
                        // match.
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
 * Marks the node as a heading so screen readers can jump between method sections.
 */
private fun Modifier.phoneLoginMethodHeading(): Modifier =
    semantics { heading() }

/**
 * Gives accessibility services this description for the node.
 */
private fun Modifier.phoneLoginMethodDescription(description: String): Modifier =
    semantics { contentDescription = description }

/**
 * The RowScope receiver limits this label to use inside a Row.
 */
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
 * Maps an error code to the message resource shown on this screen. Matching is exact and
 * case-sensitive. Null and unrecognised codes fall back to phone_login_retry, and several codes
 * share one message, so distinct causes can show identical text.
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
private fun writeText61(state: MutableState<String?>, value: String?) { state.value = value }
private fun writeText63(state: MutableState<String?>, value: String?) { state.value = value }
private fun writeText84(state: MutableState<String?>, value: String?) { state.value = value }
private fun writeConfirmation(state: MutableState<PhoneAccountConfirmation?>, value: PhoneAccountConfirmation?) { state.value = value }
private fun writeConfirmation87(state: MutableState<PhoneAccountConfirmation?>, value: PhoneAccountConfirmation?) { state.value = value }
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
