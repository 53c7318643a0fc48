/*
 * Decides when to show a one-time new-user benefit prompt and draws it as a bottom sheet over a
 * dimmed backdrop. The host combines account, consent, visibility and trial flags with persisted
 * and session state to decide when to show the prompt and whether the home screen should be
 * blocked. The prompt animates itself in and out, and it delays every outcome callback until its
 * exit animation has finished. Its pure string helpers turn a minute count into either a day count
 * or a minute count, so the subtitle, the badge and the accessibility text stay consistent.
 */
package com.telnovel.tesla.app

import android.content.Context

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.LocalFrostedBackdrop
import com.telnovel.tesla.ui.components.LocalPageWallpaperBackdrop
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouFrostedGlass
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.MaodouTheme

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Matches the 240 ms exit tween of both the overlay fade and the card slide, so dismiss callbacks
 * run only after the sheet has left the screen.
 */
private const val BenefitDismissAnimationMillis = 240L

const val NewUserBenefitAuthorizationSource = "new_user_benefit"
/**
 * Evaluates to 3240 + 1080 = 4320. That is a multiple of 1440, so the helpers below render it as a
 * count of 3 with the day unit.
 */
const val DefaultAuthorizationTrialMinutes = 3_240 + (9 * 120)

/**
 * Returns true only when all eight flags line up: five must be true and three must be false. If
 * the account is authorized, authorization is completed or the prompt was already shown, the
 * result is false whatever the other flags are.
 */
fun shouldPresentNewUserBenefit(input: NewUserBenefitHostInput): Boolean {
    return input.trialEnabled &&
        input.appPreviouslyOpened &&
        input.legalConsentAccepted &&
        input.homeVisible &&
        input.accountRestored &&
        !input.accountAuthorized &&
        !input.authorizationCompleted &&
        !input.promptAlreadyShown
}

/**
 * Returns null for an authorized account. Callers then skip navigation and call their
 * authorization-completed callback instead.
 */
internal fun newUserBenefitAuthorizationRoute(accountAuthorized: Boolean): AppRoute? {
    return if (accountAuthorized) {
        null
    } else {
        AppRoute.VehicleAuthorization(
            emptySet(),
            NewUserBenefitAuthorizationSource,
            false,
            false
        )
    }
}

/**
 * Reports whether home should be blocked, shows the prompt at most once per session gate, and
 * routes the prompt's action either to authorization or to completion.
 */
@Composable
internal fun NewUserBenefitOverlayHost(
    legalConsentAccepted: Boolean,
    homeVisible: Boolean,
    accountRestored: Boolean,
    accountAuthorized: Boolean,
    trialEnabled: Boolean,
    remainingMinutes: Int,
    onNavigate: (AppRoute) -> Unit,
    onAuthorizationCompleted: () -> Unit,
    modifier: Modifier = Modifier,
    onBlocksHomeChanged: (Boolean) -> Unit = {},
    onAnalyticsEvent: (String, Map<String, String>) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    // Keyed on the application context, so the same persistence instance survives recompositions
    // and is recreated only if that context changes.
    val persistence = remember(applicationContext) {
        NewUserBenefitPersistence(applicationContext)
    }
    // Starts from the persisted flag, so a user who completed authorization in an earlier run is
    // never prompted again.
    var authorizationCompleted by rememberSaveable {
        mutableStateOf(persistence.hasCompletedAuthorization())
    }
    var promptVisible by rememberSaveable {
        mutableStateOf(false)
    }
    // Records completion once a restored account turns up authorized. Setting the flag to true
    // makes this effect's condition false from then on, so it persists at most once per
    // composition.
    LaunchedEffect(accountRestored, accountAuthorized, authorizationCompleted) {
        if (accountRestored && accountAuthorized && !authorizationCompleted) {
            persistence.markAuthorizationCompleted()
            authorizationCompleted = true
        }
    }

    val hasPreviouslyOpenedApp = NewUserBenefitProcessSession.hasPreviouslyOpenedApp()
    val promptAlreadyShown = NewUserBenefitProcessSession.hasShownPrompt()

    val shouldPresent = shouldPresentNewUserBenefit(
        NewUserBenefitHostInput(
            appPreviouslyOpened = hasPreviouslyOpenedApp,
            legalConsentAccepted = legalConsentAccepted,
            homeVisible = homeVisible,
            accountRestored = accountRestored,
            accountAuthorized = accountAuthorized,
            authorizationCompleted = authorizationCompleted,
            promptAlreadyShown = promptAlreadyShown,
            trialEnabled = trialEnabled
        )
    )
    // Runs after every successful composition. Because && binds tighter than ||, this reports
    // shouldPresent || (trialEnabled && promptVisible). Home is therefore blocked from the moment
    // presentation is decided, before the effect below has shown the prompt, and stays blocked
    // while the prompt is up.
    SideEffect {
        onBlocksHomeChanged(
            shouldPresent || trialEnabled && promptVisible
        )
    }
    // Disabling the trial hides the prompt at once, so it leaves composition without its exit
    // animation. Otherwise the prompt is shown only if the session gate reports that this is the
    // first showing, and each time that happens one prompt_view event is sent.
    LaunchedEffect(trialEnabled, shouldPresent) {
        if (!trialEnabled) {
            promptVisible = false
        } else if (shouldPresent && NewUserBenefitProcessSession.markPromptShownIfFirst()) {
            promptVisible = true
            onAnalyticsEvent(
                "welcome_benefit",
                mapOf("step" to "prompt_view")
            )
        }
    }
    if (trialEnabled && promptVisible) {
        // The prompt's own callbacks fire after its exit delay. Each of them clears promptVisible,
        // so the host stops composing the prompt only after the animation has run.
        NewUserBenefitPrompt(
            remainingMinutes = remainingMinutes,
            actionTitle = "去授权",
            accountAuthorized = accountAuthorized,
            onDismiss = { promptVisible = false },
            onAuthorizedDismiss = {
                promptVisible = false
                onAuthorizationCompleted()
            },
            onAction = {
                promptVisible = false
                newUserBenefitAuthorizationRoute(accountAuthorized)?.let { route ->
                    onAnalyticsEvent(
                        "welcome_benefit",
                        mapOf(
                            "step" to "authorization_required"
                        )
                    )
                    // onNavigate returns Unit, so the let block yields a non-null value and the
                    // elvis branch runs only when the route is null, that is, for an already
                    // authorized account.
                    onNavigate(route)
                } ?: onAuthorizationCompleted()
            },
            modifier = modifier
        )
    }
}

/**
 * A standalone route version of the prompt. Back, dismiss and action all return through onBack
 * before any follow-up callback runs.
 */
@Composable
internal fun NewUserBenefitScreen(
    onBack: () -> Unit,
    onNavigate: (AppRoute) -> Unit,
    accountAuthorized: Boolean,
    onAuthorizationCompleted: () -> Unit,
    modifier: Modifier = Modifier,
    remainingMinutes: Int = DefaultAuthorizationTrialMinutes
) {
    // Points the frosted-glass backdrop at the page wallpaper backdrop, so the card's frosted
    // glass uses the wallpaper backdrop when the prompt is shown as its own page.
    CompositionLocalProvider(
        LocalFrostedBackdrop provides LocalPageWallpaperBackdrop.current
    ) {
        NewUserBenefitPrompt(
            remainingMinutes = remainingMinutes,
            actionTitle = "去授权",
            accountAuthorized = accountAuthorized,
            onDismiss = onBack,
            onAuthorizedDismiss = {
                onBack()
                onAuthorizationCompleted()
            },
            onAction = {
                onBack()
                newUserBenefitAuthorizationRoute(accountAuthorized)?.let(onNavigate)
                    ?: onAuthorizationCompleted()
            },
            modifier = modifier
        )
    }
}

/**
 * Owns the show and hide animation. The visible flag drives both the scrim alpha and the card
 * slide. The interactionEnabled flag is cleared by whichever dismiss path fires first, so only one
 * outcome callback ever runs.
 */
@Composable
fun NewUserBenefitPrompt(
    remainingMinutes: Int,
    actionTitle: String,
    accountAuthorized: Boolean = false,
    onDismiss: () -> Unit,
    onAuthorizedDismiss: () -> Unit = onDismiss,
    onAction: () -> Unit,
    modifier: Modifier = Modifier
) {
    val hapticFeedback = LocalHapticFeedback.current
    val coroutineScope = rememberCoroutineScope()
    // Starts false and is switched to true by the first effect, so both the scrim fade and the
    // card slide animate in rather than appearing already shown.
    var visible by remember { mutableStateOf(false) }
    var interactionEnabled by remember { mutableStateOf(true) }
    // Fades the scrim to 0.6 over 460 ms when showing and back to 0 over 240 ms when hiding. The
    // scrim alpha also feeds the card's frosted glass.
    val overlayAlpha by animateFloatAsState(
        targetValue = if (visible) 0.6f else 0f,
        animationSpec = tween(
            durationMillis = if (visible) 460 else 240,
            easing = FastOutSlowInEasing
        ),
        label = "new-user-benefit-overlay"
    )

    LaunchedEffect(Unit) {
        visible = true
    }
    // Closes the prompt on its own if the account becomes authorized while it is shown. Setting
    // visible to false here restarts this effect and cancels its coroutine, so the delayed
    // callback is launched in the remembered scope, where it survives that restart.
    LaunchedEffect(accountAuthorized, visible) {
        if (accountAuthorized && visible && interactionEnabled) {
            if (!interactionEnabled) {
                return@LaunchedEffect
            }
            interactionEnabled = false
            visible = false
            coroutineScope.launch {
                delay(BenefitDismissAnimationMillis)
                onAuthorizedDismiss()
            }
        }
    }
    // Intercepts back only while interaction is enabled. After the first dismiss, further back
    // presses fall through to whatever handles back beneath the prompt.
    BackHandler(enabled = interactionEnabled) {
        if (!interactionEnabled) {
            return@BackHandler
        }
        interactionEnabled = false
        visible = false
        coroutineScope.launch {
            delay(BenefitDismissAnimationMillis)
            onDismiss()
        }
    }

    // The bottom inset of the navigation bar, used below to keep the card clear of the system
    // bars.
    val bottomPadding = WindowInsets.navigationBars.asPaddingValues()
        .calculateBottomPadding()

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaodouColors.primaryBackground.copy(alpha = overlayAlpha))
            .semantics {
                // Gives accessibility services a click action on the backdrop that follows the
                // same single-shot dismiss path as a tap. It returns true to report that the
                // action was handled, even when it is ignored because interaction is already
                // disabled.
                contentDescription = "新手福利弹层背景"
                onClick(label = "关闭新手福利") {
                    if (!interactionEnabled) {
                        return@onClick true
                    }
                    interactionEnabled = false
                    visible = false
                    coroutineScope.launch {
                        delay(BenefitDismissAnimationMillis)
                        onDismiss()
                    }
                    true
                }
            }
            .pointerInput(interactionEnabled) {
                if (!interactionEnabled) {
                    return@pointerInput
                }
                detectTapGestures(
                    onTap = {
                        if (!interactionEnabled) {
                            return@detectTapGestures
                        }
                        interactionEnabled = false
                        visible = false
                        coroutineScope.launch {
                            delay(BenefitDismissAnimationMillis)
                            onDismiss()
                        }
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Aligned to the bottom with a bottom padding of 16 dp plus the larger of 34 dp and the
        // bar inset. A 48 dp inset gives 64 dp, and a zero inset gives 50 dp.
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(
                    start = 16.dp,
                    top = 0.dp,
                    end = 16.dp,
                    bottom = 16.dp + maxOf(34.dp, bottomPadding)
                ),
            enter = slideInVertically(
                animationSpec = spring(
                    dampingRatio = 0.76f,
                    stiffness = 400f
                ),
                initialOffsetY = { fullHeight -> fullHeight + (6 * 2) }
            ),
            exit = slideOutVertically(
                animationSpec = tween(
                    durationMillis = 240,
                    easing = FastOutSlowInEasing
                ),
                targetOffsetY = { fullHeight -> fullHeight + (6 * 2) }
            )
        ) {
            // Haptic feedback fires on every press, even one that arrives after interaction has
            // been disabled. The real action is still single-shot and delayed until the exit
            // animation ends.
            NewUserBenefitCard(
                remainingMinutes = remainingMinutes,
                actionTitle = actionTitle,
                interactionEnabled = interactionEnabled,
                scrimAlpha = overlayAlpha,
                onAction = {
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                    if (!interactionEnabled) {
                        return@NewUserBenefitCard
                    }
                    interactionEnabled = false
                    visible = false
                    coroutineScope.launch {
                        delay(BenefitDismissAnimationMillis)
                        onAction()
                    }
                }
            )
        }
    }
}

/**
 * Lays out a title, a subtitle, an image with a duration badge and an action button on a frosted
 * card.
 */
@Composable
private fun NewUserBenefitCard(
    remainingMinutes: Int,
    actionTitle: String,
    interactionEnabled: Boolean,
    scrimAlpha: Float,
    onAction: () -> Unit
) {
    val cardShape = RoundedCornerShape(18.dp)
    // The width fills the available space up to 520 dp, so on wide screens the card stays centred
    // at that width.
    Column(
        modifier = Modifier
            .widthIn(max = 520.dp)
            .fillMaxWidth()
            .maodouFrostedGlass(
                scrimAlpha = scrimAlpha,
                shape = cardShape
            )
            .pointerInput(interactionEnabled) {
                if (!interactionEnabled) {
                    return@pointerInput
                }
                // Consumes taps on the card body, so the backdrop's tap detector does not treat a
                // tap inside the card as a dismiss.
                detectTapGestures(onTap = {})
            }
            .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MaodouText(
            text = "新手福利",
            modifier = Modifier.offset(y = 6.5.dp),
            color = MaodouColors.primaryText,
            fontSize = 23.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 29.sp,
            textAlign = TextAlign.Center,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                platformStyle = PlatformTextStyle(
                    includeFontPadding = false
                )
            )
        )
        MaodouText(
            text = benefitSubtitle(remainingMinutes),
            modifier = Modifier
                .padding(top = 8.dp, bottom = 26.dp)
                .offset(y = 2.dp),
            color = MaodouColors.primaryText.copy(alpha = 0.5f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 18.sp,
            textAlign = TextAlign.Center,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                platformStyle = PlatformTextStyle(
                    includeFontPadding = false
                )
            )
        )
        // Fixes the image area at a 1.675 width-to-height ratio. The image scales to fit inside
        // it, and the badge overlays its top-left corner.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.675f)
                .clip(RoundedCornerShape(14.dp))
        ) {
            androidx.compose.foundation.Image(
                painter = painterResource(R.drawable.member_unsubscribed),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
            MaodouText(
                text = benefitBadge(remainingMinutes),
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 20.dp, top = 20.dp)
                    .semantics {
                        // The badge is a multi-span AnnotatedString, so screen readers get a plain
                        // duration string instead.
                        contentDescription = benefitBadgeDescription(remainingMinutes)
                    },
                color = MaodouColors.memberCardText,
                lineHeight = 38.sp,
                textAlign = TextAlign.Start,
                style = TextStyle(
                    fontFamily = MaodouFonts.text,
                    platformStyle = PlatformTextStyle(
                        includeFontPadding = false
                    )
                )
            )
        }
        // Disabled once interaction has stopped, and the state description switches to the second
        // label, so repeat taps are ignored and the busy state is announced.
        Box(
            modifier = Modifier
                .padding(top = 24.dp)
                .fillMaxWidth()
                .height(46.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaodouColors.benefitPromptButtonBackground)
                .clickable(
                    enabled = interactionEnabled,
                    role = Role.Button,
                    onClick = onAction
                )
                .semantics {
                    contentDescription = actionTitle
                    stateDescription = if (interactionEnabled) "可用" else "处理中"
                },
            contentAlignment = Alignment.Center
        ) {
            MaodouText(
                text = actionTitle,
                color = MaodouColors.memberCardText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 18.sp,
                style = TextStyle(
                    fontFamily = MaodouFonts.text,
                    platformStyle = PlatformTextStyle(
                        includeFontPadding = false
                    )
                )
            )
        }
    }
}

/**
 * Values below 1 are raised to 1, so 0 or a negative count reads as 1 minute. 4320 gives 3 with
 * the day wording, and 90 gives 90 with the minute wording.
 */
fun benefitSubtitle(remainingMinutes: Int): String {
    val minutes = remainingMinutes.coerceAtLeast(1)
    return if (minutes % 1440 == 0) {
        "首次授权成功后自动获得 ${minutes / 1440} 天会员"
    } else {
        "首次授权成功后自动获得 $minutes 分钟会员"
    }
}

/**
 * Uses the same day or minute split as the subtitle. A day count gets a 33 sp number with a slight
 * baseline shift and a separate 30 sp unit. A minute count is a single 32 sp span.
 */
private fun benefitBadge(remainingMinutes: Int): AnnotatedString {
    return buildAnnotatedString {
        val minutes = remainingMinutes.coerceAtLeast(1)
        if (minutes % 1440 == 0) {
            withStyle(
                SpanStyle(
                    baselineShift = androidx.compose.ui.text.style.BaselineShift(0.03f),
                    fontSize = 33.sp,
                    fontWeight = FontWeight.SemiBold
                )
            ) {
                append((minutes / 1440).toString())
            }
            withStyle(
                SpanStyle(
                    fontSize = 30.sp,
                    fontWeight = FontWeight.SemiBold
                )
            ) {
                append(" 天")
            }
        } else {
            withStyle(
                SpanStyle(
                    fontSize = 32.sp,
                    fontWeight = FontWeight.SemiBold
                )
            ) {
                append("$minutes 分钟")
            }
        }
    }
}

/**
 * Plain-text twin of the badge, using the same clamp and the same divisibility test, so the spoken
 * text matches what is drawn.
 */
fun benefitBadgeDescription(remainingMinutes: Int): String {
    val minutes = remainingMinutes.coerceAtLeast(1)
    return if (minutes % 1440 == 0) {
        "${minutes / 1440} 天"
    } else {
        "$minutes 分钟"
    }
}

/**
 * Draws only a themed full-screen background at a 390 by 844 dp phone size.
 */
@Preview(showBackground = true, widthDp = 390, heightDp = 844)
@Composable
private fun NewUserBenefitScreenPreview() {
    MaodouTheme {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaodouColors.primaryBackground)
        )
    }
}

/**
 * Like the preview above, draws only the themed background box.
 */
@Preview(showBackground = true, widthDp = 390, heightDp = 844)
@Composable
private fun NewUserBenefitMinutesPreview() {
    MaodouTheme {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaodouColors.primaryBackground)
        )
    }
}
