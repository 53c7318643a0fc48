package com.telnovel.tesla.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.R
import com.telnovel.tesla.data.PhoneAccountRepository
import com.telnovel.tesla.network.NetworkResult
import com.telnovel.tesla.network.PhoneAccountInputPolicy
import com.telnovel.tesla.ui.components.maodouFrostedGlass
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.parity.IosToastCenter
import com.telnovel.tesla.ui.parity.IosToastHost
import com.telnovel.tesla.ui.parity.IosTransitions
import com.telnovel.tesla.ui.parity.iosEaseOut
import com.telnovel.tesla.ui.parity.rememberIosTransitionFlag
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
