/*
 * Renders the membership purchase route and turns the purchase page state into what it shows. Pure
 * functions map the state to plan rows, the purchase button, the availability notice, the visible
 * toast message, and channel-specific legal copy. MembershipPurchaseRouteScreen calls them on each
 * recomposition and draws a top bar, a dashboard preview with themed edge rings, and a bottom card
 * with plans, the action button and legal links. A frosted overlay shows either the toast or a
 * blocking spinner. One effect times each message: about 1750 ms shown, 250 ms to hide, then a
 * dismissal callback. Another effect asks for products whenever billing is available but products
 * are not loaded.
 */
package com.telnovel.tesla.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.BuiltInDashboardThemes
import com.telnovel.tesla.model.DashboardTheme
import com.telnovel.tesla.model.MembershipPlan
import com.telnovel.tesla.model.MembershipProduct
import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.PageBackgroundPreference
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.ui.components.FrostedOverlayHost
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouFrostedGlass
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.parity.IosLoadingToast
import com.telnovel.tesla.ui.parity.IosSuccessToast
import com.telnovel.tesla.ui.parity.IosTextToast
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.MaodouTheme
import kotlin.math.sin
import kotlinx.coroutines.delay

// Shared constants for the membership purchase screen: the legal annotation
// tag, the plan order and the corner shapes for plan cards and buttons.
val MembershipPurchasePlanOrder: List<MembershipPlan> = listOf(
    MembershipPlan.LIFETIME,
)

/**
 * Shared by every plan card's glass background and its selected border, so both keep the same 16
 * dp outline.
 */
private val MembershipPurchasePlanShape = RoundedCornerShape(16.dp)
/**
 * Clips the purchase button. Its gradient and sparkle canvas are drawn inside this 12 dp rounding,
 * while the outline sweep draws its own 12 dp corner radius separately.
 */
private val MembershipPurchaseButtonShape = RoundedCornerShape(12.dp)
/**
 * Must match in both places that use it: addStringAnnotation when the legal text is built, and
 * getStringAnnotations when a tap is resolved. If they differ, taps find no document.
 */
private const val MembershipLegalAnnotationTag = "membership-legal"

/**
 * Stateless screen: every decision comes from state and the pure presentation functions, and every
 * user action is sent back through a callback. The only local state is the toast lifecycle
 * (exitingMessage, visibleMessageIsShown) and the top frost fraction.
 */
@Composable
internal fun MembershipPurchaseRouteScreen(
    state: MembershipPurchasePageState,
    onBack: () -> Unit,
    onSelectPlan: (MembershipPlan) -> Unit,
    onPurchase: (MembershipProduct) -> Unit,
    onRestore: () -> Unit,
    onRetryProducts: () -> Unit,
    onOpenLegal: (MembershipPurchaseLegalDocument) -> Unit,
    modifier: Modifier = Modifier,
    themePreview: (@Composable () -> Unit)? = null,
    previewThemes: List<DashboardTheme> = emptyList(),
    // Speed unit used by the preview frame rings.
    previewSpeedUnit: SpeedUnitPreference = SpeedUnitPreference.KILOMETERS_PER_HOUR,
    onMessageDismissed: (String) -> Unit = {},
    canShowWeChatPurchaseSuccess: Boolean = true,
    onWeChatPurchaseToastFinished: (String) -> Unit = {}
) {
    // Read once here and captured by each click lambda, so every control fires feedback before it
    // calls its callback.
    val haptics = LocalHapticFeedback.current
    // Any operation other than IDLE counts as busy. Busy disables plan selection, the restore link
    // and the legal links, and quietens the back haptic.
    val isBusy = state.operation != MembershipPurchaseOperation.IDLE
    // Only PURCHASING blocks system back and shows the blocking spinner. Other non-idle operations
    // just disable controls.
    val isPurchasing = state.operation == MembershipPurchaseOperation.PURCHASING
    // Null when no loaded product matches the selected plan. The purchase click then does nothing
    // after its haptic.
    val selectedProduct = state.products.firstOrNull { it.plan == state.selectedPlan }
    val actionPresentation = membershipPurchaseActionPresentation(state)
    val availabilityNotice = membershipPurchaseAvailabilityNotice(state)
    // A confirmed WeChat success message is hidden while the caller disallows it. The effect below
    // then sees null and clears any bubble.
    val visibleState = membershipPurchaseVisibleMessage(state)
        ?.takeUnless {
            it.confirmedWeChatPurchaseRequestId != null && !canShowWeChatPurchaseSuccess
        }
    // Wrapped with rememberUpdatedState so the long-running effects below always call the newest
    // lambdas without restarting when the caller passes new instances.
    val latestProductRetry by rememberUpdatedState(onRetryProducts)
    val latestMessageDismissed by rememberUpdatedState(onMessageDismissed)
    val latestWeChatPurchaseToastFinished by rememberUpdatedState(onWeChatPurchaseToastFinished)
    // Keeps the last message alive through the exit animation so the bubble still has text while
    // it fades. A non-null value also keeps the overlay host enabled and suppresses the spinner.
    var exitingMessage by remember { mutableStateOf<MembershipPurchaseVisibleMessage?>(null) }
    // Drives AnimatedVisibility separately from exitingMessage, so the fade-out can start while
    // the text stays available.
    var visibleMessageIsShown by remember { mutableStateOf(false) }
    // Restarts whenever visibleState changes. Timeline for one message: shown at 0 ms, hidden at
    // 1750 ms, cleared at 2000 ms, then exactly one callback. If a new value arrives earlier, the
    // coroutine is cancelled and the old message gets no dismissal callback.
    LaunchedEffect(visibleState) {
        exitingMessage = visibleState
        visibleMessageIsShown = visibleState != null
        // A null message clears both flags and returns, so no callback fires for it.
        val message = visibleState ?: return@LaunchedEffect
        delay(1_750L)
        visibleMessageIsShown = false
        delay(250L)
        exitingMessage = null
        // A message carrying a confirmed WeChat request id reports through the WeChat callback
        // instead of the generic dismissal, so the caller can finish that request by id.
        val weChatRequestId = message.confirmedWeChatPurchaseRequestId
        if (weChatRequestId == null) {
            latestMessageDismissed(message.text)
        } else {
            latestWeChatPurchaseToastFinished(weChatRequestId)
        }
    }
    // Keyed only on availability and product phase, so it re-runs just when one of them changes.
    // It does not loop while the pair stays the same.
    LaunchedEffect(
        state.billingAvailability,
        state.productPhase
    ) {
        // Products are requested only when billing is AVAILABLE and nothing has been loaded yet.
        // ERROR and READY phases never auto-retry from here.
        if (
            state.billingAvailability == MembershipPurchaseBillingAvailability.AVAILABLE &&
            state.productPhase == MembershipPurchaseProductPhase.NOT_LOADED
        ) {
            // Calls the latest retry lambda through the updated-state holder.
            latestProductRetry()
        }
    }
    // Enabled only during PURCHASING. In every other state, system back falls through to the
    // normal handler.
    BackHandler(enabled = isPurchasing) {
        // Back presses are swallowed while a purchase is in flight.
    }

    // The frosted layer is active while purchasing or while any message, including one that is
    // fading out, is held.
    FrostedOverlayHost(
        modifier = modifier,
        enabled = isPurchasing || exitingMessage != null,
        overlay = {
            AnimatedVisibility(
                visible = visibleMessageIsShown,
                enter = fadeIn(animationSpec = tween(durationMillis = 180)) +
                    slideInVertically(animationSpec = tween(durationMillis = 200)) { it / 4 } +
                    scaleIn(
                        initialScale = 0.82f,
                        animationSpec = spring(
                            dampingRatio = Spring.DampingRatioMediumBouncy,
                            stiffness = Spring.StiffnessMediumLow
                        )
                    ),
                exit = fadeOut(animationSpec = tween(durationMillis = 140)) +
                    slideOutVertically(animationSpec = tween(durationMillis = 180)) { it / 4 } +
                    scaleOut(
                        targetScale = 0.9f,
                        animationSpec = tween(durationMillis = 170)
                    )
            ) {
                // Takes exitingMessage rather than visibleState, so during the exit animation the
                // bubble keeps the text that is leaving.
                MembershipPurchaseMessageBubble(
                    message = exitingMessage,
                    modifier = Modifier.semantics {
                        // An empty description once the message has cleared. The polite live
                        // region announces new text without interrupting.
                        contentDescription = exitingMessage?.text.orEmpty()
                        liveRegion = LiveRegionMode.Polite
                    }
                )
            }

            AnimatedVisibility(
                visible = isPurchasing && exitingMessage == null,
                enter = fadeIn(animationSpec = tween(durationMillis = 160)) +
                    scaleIn(
                        initialScale = 0.92f,
                        animationSpec = tween(durationMillis = 180)
                    ),
                exit = fadeOut(animationSpec = tween(durationMillis = 160)) +
                    scaleOut(
                        targetScale = 0.92f,
                        animationSpec = tween(durationMillis = 180)
                    )
            ) {
                // Shown only while purchasing and no message is held, so a toast always takes
                // precedence over the spinner.
                MembershipPurchaseBlockingProgress()
            }
        }
    ) {
        // Vertical stack of top bar, preview area and bottom card. Both the preview Box and the
        // card are inside this Column.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
        ) {
            // Top bar with a frosted backdrop behind the back button.
            val density = LocalDensity.current
            // The frost band covers the 12 dp top padding plus the 50 dp button row, which gives
            // 62 dp.
            val topBarPaddingTopDp = 12.dp
            val topBarContentHeightDp = 50.dp
            val topFrostMaxHeightDp = topBarPaddingTopDp + topBarContentHeightDp
            // Converted to pixels once per composition so the derived progress compares pixels to
            // pixels.
            val topFrostThresholdPx = topBarPaddingTopDp.dpToPxFloat(density)
            val topFrostMaxHeightPx = topFrostMaxHeightDp.dpToPxFloat(density)
            // Starts at 0, so topProgress is 0 and the frosted backdrop is fully transparent at
            // first.
            var topShieldFraction by remember { mutableFloatStateOf(0f) }
            // Maps the fraction linearly between threshold and max height, clamped to 0..1. At
            // density 2 the range is 24 px to 124 px, so a value of 74 px gives 0.5.
            val topProgress by remember {
                derivedStateOf {
                    ((topShieldFraction - topFrostThresholdPx) /
                        (topFrostMaxHeightPx - topFrostThresholdPx)).coerceIn(0f, 1f)
                }
            }
            // The bar is 62 + 24 = 86 dp tall, which leaves room below the button for the frost to
            // fade into.
            Box(modifier = Modifier.fillMaxWidth().height(topFrostMaxHeightDp + 24.dp)) {
                // The frost layer fills the bar, and its alpha follows topProgress.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .graphicsLayer { alpha = topProgress }
                        .maodouFrostedGlass()
                )
                // The padding here repeats topBarPaddingTopDp. Changing one without the other
                // misaligns the button and the frost band.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                        .padding(top = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Circular back button.
                    Box(
                        modifier = Modifier
                            .size(50.dp)
                            .maodouFrostedGlass(shape = CircleShape)
                            .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // Stays enabled even while busy, so the user can always try to leave.
                        // While busy it uses the quieter ContextClick haptic, otherwise
                        // TextHandleMove.
                        IconButton(
                            onClick = {
                                // Lighter feedback for Back while an operation is in flight.
                                val quiet = isBusy
                                haptics.performHapticFeedback(
                                    if (quiet) {
                                        androidx.compose.ui.hapticfeedback.HapticFeedbackType.ContextClick
                                    } else {
                                        androidx.compose.ui.hapticfeedback.HapticFeedbackType.TextHandleMove
                                    }
                                )
                                onBack()
                            },
                            enabled = true,
                            modifier = Modifier.size(50.dp)
                        ) {
                            // Its description comes from MembershipCopy, the same text the top bar
                            // variant uses for its close button.
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = MembershipCopy.planPurchaseBack,
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.size(22.dp)
                            )
                        }
                    }
                }
            }

            // Dashboard preview area.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(LocalUiAtmosphere.current.screenBrush),
                contentAlignment = Alignment.Center
            ) {
                // Themed dashboard preview supplied by the caller; without one, the membership theme
                // carousel of the preview themes is shown instead.
                val livePreview = themePreview
                // Without a themePreview, the preview themes play in the carousel, with no
                // frame rings.
                if (livePreview != null) {
                    // Caller-supplied preview path. It gets the vehicle-space background and, in
                    // portrait, four ring decorations drawn over it.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(LocalUiAtmosphere.current.vehicleSpaceBrush)
                    ) {
                        // Drawn first so the ring decorations that follow paint on top of it.
                        livePreview()
                        // Themed frame rings on all four sides, shown in portrait only.
                        val configuration = LocalConfiguration.current
                        // Equal width and height counts as portrait, so a square screen still
                        // shows the rings.
                        val isPortrait = configuration.screenHeightDp >= configuration.screenWidthDp
                        if (isPortrait) {
                            // The ring theme is taken from the preview lambda only if it also
                            // implements MembershipPurchaseTheme. Otherwise the first built-in
                            // dashboard theme is used.
                            val ringTheme = (themePreview as? MembershipPurchaseTheme)?.gatingTheme
                                ?: SettingsUiContract.BaseTopFrameTheme
                            // With no preview themes, the rings use just the ring theme. Otherwise
                            // the ring theme leads and is not repeated.
                            val theme = if (previewThemes.isEmpty()) listOf(ringTheme) else markerPreviewThemes(previewThemes, ringTheme)
                            // Remembered per list, so a new list gives new colours and all four
                            // rings share one preset.
                            val preset = rememberThreeThemeRingPreset(themes = theme)
                            // Top band: lit from 30 % of the width toward 90 %, in proportion to
                            // the preview speed.
                            ThemedArc3DRingDecoration(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(FrameSegmentThickness),
                                preset = preset,
                                position = CarRingPosition.TOP,
                                themePeriodMs = FramePreviewThemePeriodMs,
                                motionPeriodMs = 1_400,
                                speedProvider = { FramePreviewSpeedKph },
                                bandLowPct = 0.3,
                                bandHighPct = 0.9,
                                speedUnit = previewSpeedUnit,
                            )
                            // The band is reversed (0.95 down to 0.3), so the lit part grows right
                            // to left. At 88 km/h on a 200 scale the fraction is 0.44, so the lit
                            // end is 0.95 − 0.65 × 0.44 ≈ 0.664 of the width.
                            ThemedArc3DRingDecoration(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(FrameSegmentThickness),
                                preset = preset,
                                position = CarRingPosition.BOTTOM,
                                themePeriodMs = FramePreviewThemePeriodMs,
                                motionPeriodMs = 1_400,
                                speedProvider = { FramePreviewSpeedKph },
                                bandLowPct = 0.95,
                                bandHighPct = 0.3,
                                speedUnit = previewSpeedUnit,
                            )
                            // Side rings use the default 0..1 band, so they fill from the top edge
                            // downward.
                            ThemedArc3DRingDecoration(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .width(FrameSegmentThickness),
                                preset = preset,
                                position = CarRingPosition.LEFT,
                                themePeriodMs = FramePreviewThemePeriodMs,
                                motionPeriodMs = 1_400,
                                speedProvider = { FramePreviewSpeedKph },
                                speedUnit = previewSpeedUnit,
                            )
                            // Same parameters as the left ring. Only the position differs.
                            ThemedArc3DRingDecoration(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .width(FrameSegmentThickness),
                                preset = preset,
                                position = CarRingPosition.RIGHT,
                                themePeriodMs = FramePreviewThemePeriodMs,
                                motionPeriodMs = 1_400,
                                speedProvider = { FramePreviewSpeedKph },
                                speedUnit = previewSpeedUnit,
                            )
                        }
                    }
                } else if (previewThemes.isNotEmpty()) {
                    // Fallback when no caller preview is given: the carousel of the configured
                    // themes runs actively. With no themes either, only the scrim shows.
                    MembershipThemeCarousel(
                        configuredThemes = previewThemes,
                        active = true,
                        speedUnit = previewSpeedUnit
                    )
                }

                // Scrim over the preview; stronger black when the chrome is dark.
                val livePreviewScrimColor = if (LocalUiAtmosphere.current.isDarkChrome) {
                    // A heavier black scrim for dark chrome. Light chrome uses the 0.45 alpha
                    // constant further down the file.
                    Color.Black.copy(alpha = 0.78f)
                } else {
                    // Defined near the end of the file as black at alpha 0.45.
                    membershipPagLiveSceneScrimColor
                }
                // Drawn last in the preview Box, so it dims both the live preview and its rings.
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(livePreviewScrimColor)
                )
            }

            // Bottom content card with rounded top corners.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(
                        elevation = 32.dp,
                        shape = UiAtmosphereContract.RoundedCardTopShape
                    )
                    .clip(UiAtmosphereContract.RoundedCardTopShape)
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(bottom = 64.dp)
                    .padding(horizontal = 24.dp)
                    .padding(top = 28.dp, bottom = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                // Feature card.
                MembershipPurchaseSlogan()

                // Plan selection + Primary CTA.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // Null for WeChat or when billing is not UNAVAILABLE, so the row is only
                    // present on Google Play with billing unavailable.
                    availabilityNotice?.let { notice ->
                        Text(
                            text = notice,
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Rows are disabled during any operation. The haptic fires here because
                    // BillingPlanSelector adds none itself.
                    BillingPlanSelector(
                        state = state,
                        productEnabled = !isBusy,
                        onSelectPlan = {
                            haptics.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.ContextClick)
                            onSelectPlan(it)
                        }
                    )
                    // Busy only dims the restore link. The purchase button takes its enabled flag
                    // from actionPresentation, which separately requires an idle operation and a
                    // ready product.
                    MembershipPurchaseActionButtons(
                        state = state,
                        presentation = actionPresentation,
                        selectedPlanLabel = membershipPurchasePlanName(state.selectedPlan),
                        selectedPriceText = selectedProduct?.localizedPrice,
                        enabled = !isBusy,
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        onPurchase = {
                            haptics.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress)
                            selectedProduct?.let(onPurchase)
                        },
                        onRestore = {
                            haptics.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.ContextClick)
                            onRestore()
                        }
                    )
                }

                // Legal links.
                MembershipPurchaseLegalText(
                    state = state,
                    linksEnabled = !isBusy,
                    onOpenLegal = { doc ->
                        haptics.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.ContextClick)
                        onOpenLegal(doc)
                    }
                )
            }
        }
    }
}

/**
 * Overlay that shows the spinner whenever busy, alongside a fading toast read from the shared
 * message holders. Both states are owned by the caller and passed in as MutableState.
 */
@Composable
private fun BoxScope.MembershipPurchaseOverlay(
    busy: Boolean,
    showVisibleMessage: MutableState<Boolean>,
    lastMessage: MutableState<MembershipPurchaseVisibleMessage?>,
    productLoadBusy: Boolean,
    haptic: HapticFeedback,
    onRetryProducts: () -> Unit
) {
    // Shown for any busy value. Unlike the route screen, it is not suppressed while a message is
    // visible.
    if (busy) {
        MembershipPurchaseBlockingProgress()
    }
    // Only visibility is animated. The text comes from lastMessage, so the caller must keep it set
    // until the fade-out ends.
    AnimatedVisibility(
        visible = showVisibleMessage.value,
        modifier = Modifier.align(Alignment.Center),
        enter = fadeIn(animationSpec = tween(250)),
        exit = fadeOut(animationSpec = tween(250))
    ) {
        // Nothing is drawn if the message was already cleared while visibility is still animating.
        val message = lastMessage.value ?: return@AnimatedVisibility
        // Retry is active only for messages that allow it and only while no product load is
        // running, so a second tap cannot start an overlapping load.
        MembershipPurchaseToast(
            message = message,
            retryEnabled = message.allowsProductRetry && !productLoadBusy,
            onRetry = remember(haptic, onRetryProducts) {
                {
                    haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                    onRetryProducts()
                }
            }
        )
    }
}

// Route content below the header: a scrollable list with the theme preview and notices,
// followed by a fixed footer holding the purchase action and the legal text.
@Composable
internal fun MembershipPurchaseRouteContent(
    listState: LazyListState,
    themePreviewContent: @Composable () -> Unit,
    themes: List<DashboardTheme>,
    holidayMusicEnabledState: State<Boolean>,
    speedUnitPreference: SpeedUnitPreference,
    displayNotice: String?,
    pageState: MembershipPurchasePageState,
    processing: Boolean,
    haptics: HapticFeedback,
    onLegalDocument: (MembershipPurchaseLegalDocument) -> Unit,
    actionPresentation: MembershipPurchaseActionPresentation,
    selectedProduct: MembershipProduct?,
    onAction: (MembershipProduct) -> Unit,
    onOpenLegalDocument: (MembershipPurchaseLegalDocument) -> Unit,
    contentTopInset: Dp,
) {
    // The lazy list takes all space left over after the fixed footer is measured.
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        // weight(1f) lets the list scroll while the footer Column below stays pinned at the
        // bottom.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            state = listState,
            contentPadding = PaddingValues(
                top = contentTopInset,
                bottom = 4.dp,
            ),
        ) {
            // The boolean read from the holder goes in as the preview's third argument. Reading
            // .value inside the item makes only this item recompose when it changes.
            item {
                MembershipPurchaseThemePreview(
                    themePreviewContent,
                    themes,
                    holidayMusicEnabledState.value,
                    speedUnitPreference,
                )
            }
            // Fixed 28 dp gap between the preview and the notice or legal text.
            item {
                Spacer(modifier = Modifier.height(28.dp))
            }
            // The notice item exists only when a notice is given. A null notice adds no item and
            // no padding.
            displayNotice?.let { notice ->
                item {
                    MembershipPurchaseAvailabilityNotice(
                        notice,
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                    )
                }
            }
            item {
                // Legal copy inside the scrolling list. Its arguments are positional: page state,
                // the links-enabled flag, then the open callback.
                MembershipPurchaseLegalText(
                    pageState,
                    processing,
                    { document ->
                        HapticUtils.performNavigationHaptic(haptics)
                        onLegalDocument(document)
                    },
                    modifier = Modifier
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                )
            }
        }
        // Footer pinned below the list. It holds the action button and a second copy of the legal
        // text.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Enabled state comes from actionPresentation. With no selected product, the click
            // only performs the haptic.
            MembershipPurchaseActionButton(
                actionPresentation,
                {
                    HapticUtils.performNavigationHaptic(haptics)
                    selectedProduct?.let(onAction)
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // Links here are enabled only when not processing.
            MembershipPurchaseLegalText(
                pageState,
                !processing,
                { document ->
                    HapticUtils.performNavigationHaptic(haptics)
                    onOpenLegalDocument(document)
                },
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

/**
 * Lists plans in MembershipPurchasePlanOrder, currently just LIFETIME. Each row gets a remembered
 * click lambda, so rows do not recompose only because a new lambda was created.
 */
@Composable
internal fun LazyItemScope.MembershipPurchasePlanItem(
    state: MembershipPurchasePageState,
    locked: Boolean,
    feedback: HapticFeedback,
    onPlanSelected: (MembershipPlan) -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        MembershipPurchasePlanOrder.forEach { plan ->
            val presentation = membershipPurchasePlanPresentation(state, plan)
            // locked disables every row at once. Selection is compared by plan, so exactly one row
            // is marked selected when the state's plan is in the order list.
            MembershipPurchasePlanRow(
                presentation = presentation,
                selected = state.selectedPlan == plan,
                enabled = locked.not(),
                onClick = remember(feedback, onPlanSelected, plan) {
                    { onPlanClick(feedback, onPlanSelected, plan) }
                },
            )
        }
    }
}

/**
 * Feedback always comes before the callback, so the haptic fires even if the callback navigates or
 * changes state.
 */
private fun onPlanClick(
    feedback: HapticFeedback,
    onPlanSelected: (MembershipPlan) -> Unit,
    plan: MembershipPlan,
) {
    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
    onPlanSelected(plan)
}

/**
 * A null product returns before the haptic, so there is neither feedback nor callback.
 */
private fun onProductClick(
    product: MembershipProduct?,
    feedback: HapticFeedback,
    onProductSelected: (MembershipProduct) -> Unit,
) {
    val selectedProduct = product ?: return
    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
    onProductSelected(selectedProduct)
}

/**
 * Same haptic-then-callback order as plan clicks.
 */
private fun onLegalClick(
    feedback: HapticFeedback,
    onDocumentSelected: (MembershipPurchaseLegalDocument) -> Unit,
    document: MembershipPurchaseLegalDocument,
) {
    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
    onDocumentSelected(document)
}

/**
 * Fixed-height bar with a close button and, only when restoreLabel is non-null, a right-aligned
 * restore label.
 */
@Composable
private fun MembershipPurchaseTopBar(
    restoreLabel: String?,
    closeEnabled: Boolean,
    restoreEnabled: Boolean,
    restoreInProgress: Boolean,
    onBack: () -> Unit,
    onRestore: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(60.dp).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // closeEnabled controls only whether the close button reacts. The description is the same
        // text as MembershipCopy.planPurchaseBack.
        MaodouBackButton(
            contentDescription = "关闭会员购买页",
            enabled = closeEnabled,
            onClick = onBack,
        )
        // With no label, the spacer is skipped too, so the close button stays at the start.
        if (restoreLabel != null) {
            Spacer(Modifier.weight(1f))
            // Dimmed to alpha 0.4 when restore is disabled or already in progress, but clicks are
            // blocked only by restoreEnabled.
            MaodouText(
                text = restoreLabel,
                modifier = Modifier.clickable(
                    enabled = restoreEnabled,
                    role = Role.Button,
                    onClick = onRestore,
                ).padding(10.dp),
                // Dimmed while restore is disabled or already running.
                color = MaodouColors.sectionHeaderText.copy(
                    alpha = if (restoreEnabled && restoreInProgress.not()) 1f else 0.4f,
                ),
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Wraps the content in BoxWithConstraints and passes the scope on, so the content can size its
 * height from the available width.
 */
@Composable
private fun MembershipPurchaseThemePreview(
    themePreview: @Composable () -> Unit,
    previewThemes: List<DashboardTheme>,
    previewActive: Boolean,
    speedUnit: SpeedUnitPreference,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth(),
    ) {
        // Passes this constraints scope explicitly, since the content function is not an extension
        // on it.
        MembershipPurchaseThemePreviewContent(
            themePreview = themePreview,
            previewThemes = previewThemes,
            previewActive = previewActive,
            speedUnit = speedUnit,
            scope = this,
        )
    }
}

/**
 * Preview slot whose height follows its width: (maxWidth − 32 dp) × 0.5625.
 */
@Composable
private fun MembershipPurchaseThemePreview(
    themePreview: (@Composable () -> Unit)?,
    themes: List<DashboardTheme>,
    isLightMode: Boolean,
    speedUnitPreference: SpeedUnitPreference,
) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // Clamped to at least 1 dp so a container narrower than 32 dp still gives a positive size.
        // For example, 392 dp becomes 360 dp wide and 202.5 dp tall.
        val previewWidth = (maxWidth - 32.dp).coerceAtLeast(1.dp)
        // 预览区域按 16:9 比例计算高度
        val previewHeight = previewWidth * 0.5625f
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(previewHeight),
            contentAlignment = Alignment.Center,
        ) {
            // 支持两种预览来源：外部传入的预览内容，或购买页自己的静态多主题轮播。
            if (themePreview != null) {
                // A caller-provided preview is padded by 16 dp on each side to match the width
                // used in the height formula.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp),
                ) {
                    themePreview()
                }
            } else {
                // The carousel's active flag comes from isLightMode.
                MembershipThemeCarousel(
                    configuredThemes = themes,
                    active = isLightMode,
                    speedUnit = speedUnitPreference,
                )
            }
        }
    }
}

/**
 * Fixed two-line headline in white, centred, with a 31 sp line height so both lines sit evenly.
 */
@Composable
internal fun MembershipPurchaseSlogan(modifier: Modifier = Modifier) {
    MaodouText(
        text = "解锁全部主题\n持续解锁新主题",
        modifier = modifier.fillMaxWidth(),
        color = Color.White,
        fontSize = 23.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        lineHeight = 31.sp,
    )
}

/**
 * Notice text on a rounded glass card. It has no line limit here, so long notices wrap in full.
 */
@Composable
private fun MembershipPurchaseAvailabilityNotice(
    message: String,
    modifier: Modifier = Modifier,
) {
    MaodouText(
        text = message,
        modifier = modifier
            .fillMaxWidth()
            .maodouGlassCard(shape = RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        color = Color.White.copy(alpha = 0.72f),
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

// The selectable membership plan row: a glass card with an optional trial badge,
// the plan name, the price and the subtitle.

@Composable
private fun MembershipPurchasePlanRow(
    presentation: MembershipPurchasePlanPresentation,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Modifier order matters: the glass card draws first, then the selection tint, then the border
    // only when selected. clickable is last so the whole 76 dp card is the hit target.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(76.dp)
            .semantics {
                // Announced as a radio button, with a state description in the app's language for
                // selected or not selected.
                role = Role.RadioButton
                stateDescription = if (selected) "已选择" else "未选择"
            }
            .maodouGlassCard(MembershipPurchasePlanShape)
            .background(
                if (selected) {
                    MaodouColors.blueAccent.copy(alpha = 0.12f)
                } else {
                    Color.Transparent
                },
            )
            .then(
                if (selected) {
                    Modifier.border(2.dp, Color.White, MembershipPurchasePlanShape)
                } else {
                    Modifier
                },
            )
            .clickable(
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The trial badge appears only when a trial length is known. It sits in the top-start
        // corner with a matching 16 dp rounded corner.
        presentation.trialDurationDays?.let { days ->
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .height(21.dp)
                    .clip(
                        RoundedCornerShape(
                            topStart = 16.dp,
                            bottomEnd = 12.dp,
                        ),
                    )
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                MaodouColors.lightBlueAccent,
                                MaodouColors.blueAccent,
                            ),
                        ),
                    )
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The day count is inserted into the badge text as given.
                MaodouText(
                    text = "开始 $days 天免费试用",
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // The plan name is vertically centred against the start edge. Price and subtitle sit
        // independently at the end.
        MaodouText(
            text = presentation.name,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 24.dp),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
        // The 130 dp start padding keeps the price column clear of the plan name, however long the
        // price is.
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(start = 130.dp, end = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            // Price is one line with an ellipsis. The placeholder "..." fits easily.
            MaodouText(
                text = presentation.price,
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Subtitle at alpha 0.25, so it reads as secondary to the price.
            MaodouText(
                text = presentation.subtitle,
                modifier = Modifier.padding(top = 3.dp),
                color = Color.White.copy(alpha = 0.25f),
                fontSize = 11.sp,
            )
        }
    }
}


/**
 * Gradient button. When enabled, a looping sparkle animation draws over it. When disabled, it is
 * flat and exposes disabled semantics.
 */
@Composable
private fun MembershipPurchaseActionButton(
    presentation: MembershipPurchaseActionPresentation,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shared 0..1 value restarting every 1750 ms drives both the particles and the outline
    // sweep.
    val infiniteTransition = rememberInfiniteTransition(label = "membership-sparkle")
    val sparkle by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1750, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "membership-sparkle-progress",
    )
    // Enabled uses the blue gradient. Disabled uses a flat 12 % white, built as a two-stop
    // gradient so the background call stays the same type.
    val buttonGradient = if (presentation.enabled) {
        Brush.horizontalGradient(
            colors = listOf(MaodouColors.lightBlueAccent, MaodouColors.blueAccent),
        )
    } else {
        Brush.horizontalGradient(
            listOf(Color.White.copy(alpha = 0.12f), Color.White.copy(alpha = 0.12f)),
        )
    }

    // Height is fixed at 52 dp. Callers can add semantics through modifier, and those are combined
    // with the role set here.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(MembershipPurchaseButtonShape)
            .background(buttonGradient)
            .semantics {
                // The unavailable reason becomes the state description, so assistive tech hears
                // why the button is off.
                role = Role.Button
                presentation.unavailableReason?.let { stateDescription = it }
                if (!presentation.enabled) disabled()
            }
            .clickable(
                enabled = presentation.enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The Canvas is not composed while disabled, so a disabled button draws no animation.
        if (presentation.enabled) {
            // Rising sparkles plus a light sweep along the button outline.
            Canvas(modifier = Modifier.fillMaxSize()) {
                // 14 particles, each offset by index/14 of a cycle. At sparkle 0.5, particle 7 is
                // at progress (0.5 + 0.5) % 1 = 0.
                repeat(14) { index ->
                    val progress = (sparkle + index / 14f) % 1f
                    // Spreads particles across the width with a fixed stride. For index 3: 111 %
                    // 101 = 10, giving 0.10 of the width.
                    val x = (index * 37 % 101) / 100f * size.width
                    // Because index is a whole number, sin(2π(index + progress)) equals
                    // sin(2π·progress), so all particles sway in phase by ±5 dp.
                    val wave = sin((index + progress) * 6.283185f) * 5.dp.toPx()
                    // Rises from 4 dp below the bottom (progress 0) to 8 dp above the top
                    // (progress 1). Alpha fades from 0.9 to 0 along the way.
                    val y = size.height + 4.dp.toPx() - (size.height + 12.dp.toPx()) * progress
                    drawCircle(
                        color = Color.White.copy(alpha = (0.9f * (1f - progress)).coerceIn(0f, 0.9f)),
                        radius = (1f + (index % 3) * 0.35f).dp.toPx(),
                        center = Offset(x + wave, y),
                    )
                }
                // Moves the highlight centre from −0.18 to 1.18 of the width, so it enters and
                // leaves fully off the edge. The gradient spans ±0.22 of the width around it.
                val sweep = (sparkle * 1.36f - 0.18f) * size.width
                drawRoundRect(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.White.copy(alpha = 0.92f),
                            Color.Transparent,
                        ),
                        start = Offset(sweep - size.width * 0.22f, 0f),
                        end = Offset(sweep + size.width * 0.22f, 0f),
                    ),
                    cornerRadius = CornerRadius(12.dp.toPx()),
                    style = Stroke(width = 1.5.dp.toPx()),
                )
            }
        }
        // The title stays readable at alpha 0.45 when disabled, matching the muted background.
        MaodouText(
            text = presentation.title,
            color = Color.White.copy(alpha = if (presentation.enabled) 1f else 0.45f),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}


/**
 * Shows channel-specific legal copy with three bracketed titles made tappable. A tap resolves the
 * annotation back to a legal document.
 */
@Composable
private fun MembershipPurchaseLegalText(
    state: MembershipPurchasePageState,
    linksEnabled: Boolean,
    onOpenLegal: (MembershipPurchaseLegalDocument) -> Unit,
    modifier: Modifier = Modifier,
) {
    // All copy variants end with the same sentence holding the three bracketed titles, so each
    // title is found in every variant.
    val text = membershipPurchaseLegalCopy(state)
    // Labels must match the copy character for character, including the full-width brackets, or
    // that link is silently skipped.
    val links = listOf(
        "《服务条款》" to MembershipPurchaseLegalDocument.TERMS,
        "《隐私政策》" to MembershipPurchaseLegalDocument.PRIVACY,
        "《会员及续费协议》" to MembershipPurchaseLegalDocument.MEMBERSHIP_AND_RENEWAL,
    )
    // Keyed only on text. The links list is fixed, so rebuilding on a text change is enough.
    val annotated = remember(text) {
        buildAnnotatedString {
            append(text)
            links.forEach { (label, document) ->
                val start = text.indexOf(label)
                // Only the first occurrence of each label becomes a link. A missing label adds
                // nothing.
                if (start >= 0) {
                    // The annotation stores the enum name, which is turned back into the enum with
                    // valueOf on tap.
                    addStringAnnotation(MembershipLegalAnnotationTag, document.name, start, start + label.length)
                    addStyle(SpanStyle(textDecoration = TextDecoration.Underline), start, start + label.length)
                }
            }
        }
    }
    // Taps while links are disabled do nothing. An unknown stored name makes valueOf throw, which
    // runCatching turns into null, so no callback fires.
    val onTextClick = remember(linksEnabled, annotated, onOpenLegal) {
        { offset: Int ->
            if (!linksEnabled) Unit else annotated.getStringAnnotations(MembershipLegalAnnotationTag, offset, offset)
                .firstOrNull()
                ?.item
                ?.let { runCatching { MembershipPurchaseLegalDocument.valueOf(it) }.getOrNull() }
                ?.let(onOpenLegal)
            // Both branches end in Unit so the lambda matches the Int-to-Unit click type.
            Unit
        }
    }
    // Base text is 20 % white and 10 sp. Only the underline marks the links.
    ClickableText(
        text = annotated,
        modifier = modifier.fillMaxWidth(),
        style = TextStyle(
            color = Color.White.copy(alpha = 0.20f),
            fontSize = 10.sp,
            fontFamily = MaodouFonts.text,
            lineHeight = 15.sp,
        ),
        onClick = onTextClick,
    )
}

/**
 * Stacks the toast and, for retryable messages, a retry button below it.
 */
@Composable
private fun MembershipPurchaseToast(
    message: MembershipPurchaseVisibleMessage,
    retryEnabled: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Success messages use the success toast. Errors and neutral messages use the plain text
        // toast.
        if (message.success) IosSuccessToast(message.text) else IosTextToast(message.text)
        // The retry button is shown for every retryable message but dimmed and unclickable when
        // retryEnabled is false.
        if (message.allowsProductRetry) {
            MaodouText(
                text = "重试",
                modifier = Modifier
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(MaodouColors.popupSecondaryButton)
                    .clickable(enabled = retryEnabled, role = Role.Button, onClick = onRetry)
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                color = MaodouColors.primaryText.copy(alpha = if (retryEnabled) 1f else 0.45f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Full-screen layer that absorbs taps with no ripple and clears its own semantics, including the
 * loading toast inside it.
 */
@Composable
private fun MembershipPurchaseBlockingProgress() {
    // Remembered so the clickable keeps one interaction source across recompositions.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = {},
            )
            .clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        // Fixed processing label. The route screen announces nothing extra because semantics are
        // cleared.
        IosLoadingToast("处理中…")
    }
}

// Top-level functions of the membership purchase route screen: the plan, action and message presentations,
// the renewal copy, and the trial and entitlement checks.
internal fun membershipPurchasePlanPresentation(
    state: MembershipPurchasePageState,
    plan: MembershipPlan
): MembershipPurchasePlanPresentation {
    // The first product whose plan matches is used. Duplicates past the first are ignored.
    val product = state.products.firstOrNull { candidate -> candidate.plan == plan }
    // WeChat pricing is shown even before products are READY. Google Play prices appear only in
    // the READY phase.
    val productAllowed = state.productPhase == MembershipPurchaseProductPhase.READY ||
        state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY
    val activeProduct = product.takeIf { productAllowed }
    // A blank or whitespace-only price is treated as missing.
    val price = activeProduct?.localizedPrice?.trim()?.takeIf(String::isNotEmpty)
    val trialDays = membershipPurchaseTrialDuration(state, plan)
    // A missing price shows only the placeholder, without the billing period suffix.
    val pricedPrice = when {
        // A missing price shows only "...". A YEAR price of "¥68" shows as "¥68 / 年". LIFETIME
        // prices get no suffix.
        price == null -> "..."
        plan == MembershipPlan.YEAR -> "$price / 年"
        plan == MembershipPlan.MONTH -> "$price / 月"
        else -> price
    }
    // Checked in order: lifetime first, then the WeChat channel, then a known trial. Any other
    // case is plain auto-renewal.
    val billingText = when {
        plan == MembershipPlan.LIFETIME -> "一次性购买"
        state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY -> "自动续费，可随时取消"
        trialDays != null -> "试用后自动续费"
        else -> "自动续费"
    }

    // The trial badge and the renewal copy both read trialDurationDays from this result, so they
    // always agree.
    return MembershipPurchasePlanPresentation(
        name = membershipPurchasePlanName(plan),
        price = pricedPrice,
        subtitle = billingText,
        trialDurationDays = trialDays
    )
}

/**
 * Builds the main button from the selected plan: title, enabled flag, and an accessibility reason
 * for why it is unavailable.
 */
internal fun membershipPurchaseActionPresentation(
    state: MembershipPurchasePageState
): MembershipPurchaseActionPresentation {
    // Same first-match rule as the plan rows. No match makes productReady false.
    val product = state.products.firstOrNull { candidate -> candidate.plan == state.selectedPlan }
    // Ready needs the READY phase plus a non-blank product id and price. A null product fails both
    // blank checks.
    val productReady = state.productPhase == MembershipPurchaseProductPhase.READY &&
        !product?.productId.isNullOrBlank() &&
        !product?.localizedPrice.isNullOrBlank()
    // Lets WeChat purchases proceed even when billing availability is UNAVAILABLE.
    val selectedWeChatReady = state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY && productReady
    // Reasons are checked by priority, and the first match wins. If several apply, the unavailable
    // message outranks a load error, which outranks not-ready, which outranks busy.
    val availabilityNotice = when {
        state.billingAvailability == MembershipPurchaseBillingAvailability.UNAVAILABLE &&
            !selectedWeChatReady -> state.billingUnavailableMessage

        state.productPhase == MembershipPurchaseProductPhase.ERROR ->
            state.errorMessage ?: membershipPurchaseProductError(state)

        // The not-ready text also covers WeChat when the product is missing, since the unavailable
        // branch above needed WeChat readiness.
        !productReady -> "所选会员套餐尚未就绪。"
        state.operation != MembershipPurchaseOperation.IDLE -> "购买操作正在进行。"
        else -> null
    }
    val trialDays = membershipPurchaseTrialDuration(state, state.selectedPlan)
    // WeChat lifetime and WeChat subscription titles come before the trial check, and trials never
    // apply to WeChat anyway.
    val actionText = when {
        state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY &&
            state.selectedPlan == MembershipPlan.LIFETIME -> "微信支付购买"
        state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY -> "微信支付并开通续费"
        trialDays != null -> "开始 $trialDays 天免费试用"
        state.selectedPlan == MembershipPlan.LIFETIME -> "立即购买"
        else -> "立即订阅"
    }

    // Example: WeChat, billing UNAVAILABLE, product ready and idle gives enabled. Google Play with
    // UNAVAILABLE billing stays disabled even when ready.
    return MembershipPurchaseActionPresentation(
        title = actionText,
        enabled = (
            selectedWeChatReady ||
                state.billingAvailability == MembershipPurchaseBillingAvailability.AVAILABLE
            ) &&
            productReady &&
            state.operation == MembershipPurchaseOperation.IDLE,
        unavailableReason = availabilityNotice
    )
}

/**
 * Picks at most one toast from the state. Order: suppress WeChat load errors, then the error text,
 * then the generic product error, then a confirmed success.
 */
internal fun membershipPurchaseVisibleMessage(
    state: MembershipPurchasePageState
): MembershipPurchaseVisibleMessage? {
    // The request id survives only on WeChat with a confirmed WeChat entitlement. In every other
    // case it is null.
    val confirmedWeChatRequestId = state.confirmedWeChatPurchaseRequestId
        .takeIf {
            state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY &&
                membershipPurchaseEntitlementConfirmed(state.membership, state.paymentChannel)
        }
    // A WeChat load failure without a confirmed purchase shows no toast at all, even when
    // errorMessage is set.
    if (
        state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY &&
        state.productPhase == MembershipPurchaseProductPhase.ERROR &&
        confirmedWeChatRequestId == null
    ) {
        // Returning null here also clears any bubble through the route screen's effect.
        return null
    }
    // A non-blank error wins over any success message. It is retryable only when the product phase
    // is ERROR.
    state.errorMessage?.trim()?.takeIf(String::isNotEmpty)?.let { message ->
        return MembershipPurchaseVisibleMessage(
            text = message,
            success = false,
            allowsProductRetry = state.productPhase == MembershipPurchaseProductPhase.ERROR
        )
    }
    // Reached only without an error text. A confirmed WeChat request skips the generic load error
    // so the success can show instead.
    if (
        state.productPhase == MembershipPurchaseProductPhase.ERROR &&
        confirmedWeChatRequestId == null
    ) {
        return MembershipPurchaseVisibleMessage(
            text = membershipPurchaseProductError(state),
            success = false,
            allowsProductRetry = true
        )
    }
    // Success needs billing available or a confirmed WeChat request, an idle operation, and a
    // confirmed entitlement for the current channel.
    val operationSuccessReady = (
        state.billingAvailability == MembershipPurchaseBillingAvailability.AVAILABLE ||
            confirmedWeChatRequestId != null
        ) &&
        state.operation == MembershipPurchaseOperation.IDLE &&
        membershipPurchaseEntitlementConfirmed(state.membership, state.paymentChannel)
    // A blank success text yields null, just like an unconfirmed one.
    return state.confirmedOperationMessage
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?.takeIf { operationSuccessReady }
        ?.let { message ->
            MembershipPurchaseVisibleMessage(
                text = message,
                success = true,
                allowsProductRetry = false,
                confirmedWeChatPurchaseRequestId = confirmedWeChatRequestId
            )
        }
}

/**
 * Clears a message after its toast ends. Text is compared after trimming, and the manage-renewal
 * flag is always reset to false.
 */
internal fun MembershipPurchasePageState.withDismissedMessage(message: String): MembershipPurchasePageState = copy(
    confirmedOperationMessage = confirmedOperationMessage.takeIf {
        it != null && (
            confirmedWeChatPurchaseRequestId != null ||
                it.trim() != message
            )
    },
    wechatSubscriptionManageAvailable = false,
    errorMessage = errorMessage.takeIf { it?.trim() != message }
)

/**
 * Chooses which membership snapshot the page shows while a WeChat purchase is pending
 * confirmation.
 */
internal fun MembershipPurchasePageState.displayedMembership(
    shared: MembershipSnapshot
): MembershipSnapshot {
    // The shared snapshot overrides only if it is for the same user, both server times exist, its
    // time is strictly later, its state is known, and it is not itself a confirmed WeChat
    // entitlement.
    val authoritativeOverride = shared.userId == membership.userId &&
        shared.serverTime != null &&
        membership.serverTime != null &&
        shared.serverTime.isAfter(membership.serverTime) &&
        shared.state != MembershipState.UNKNOWN &&
        !membershipPurchaseEntitlementConfirmed(shared, MembershipPurchasePaymentChannel.WECHAT_PAY)
    // Example: a request id is set and shared is newer but still UNKNOWN, so the local snapshot is
    // kept. With no request id, shared is always shown.
    return if (confirmedWeChatPurchaseRequestId != null && !authoritativeOverride) {
        membership
    } else {
        shared
    }
}

/**
 * Checks that the membership is confirmed for the given channel. Source comparison ignores case
 * and surrounding spaces, and a null source never confirms.
 */
internal fun membershipPurchaseEntitlementConfirmed(
    membership: MembershipSnapshot,
    paymentChannel: MembershipPurchasePaymentChannel = MembershipPurchasePaymentChannel.GOOGLE_PLAY
): Boolean = if (paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY) {
    // WeChat requires ACTIVE. A TRIAL state does not count for this channel.
    membership.state == MembershipState.ACTIVE &&
        membership.source?.trim()?.lowercase() == "wechat_pay"
} else {
    // The default channel accepts TRIAL or ACTIVE from either of the two listed sources.
    membership.state in setOf(MembershipState.TRIAL, MembershipState.ACTIVE) &&
        membership.source?.trim()?.lowercase() in setOf(
            "revenuecat_account",
            "revenuecat_app_sync"
        )
}

/**
 * Always null for WeChat. For other channels it is non-null only when billing is UNAVAILABLE.
 */
internal fun membershipPurchaseAvailabilityNotice(
    state: MembershipPurchasePageState
): String? = if (state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY) {
    null
} else {
    // A blank unavailable message falls back to the built-in Google Play text, so the notice is
    // never empty.
    state
        .takeIf { it.billingAvailability == MembershipPurchaseBillingAvailability.UNAVAILABLE }
        ?.let { source ->
            source.billingUnavailableMessage.trim().ifEmpty {
                "Google Play Billing 与服务端收据同步尚未接入，当前无法购买或恢复。"
            }
        }
}

/**
 * Generic load-failure text by channel. It is used when the state carries no error message.
 */
private fun membershipPurchaseProductError(state: MembershipPurchasePageState): String =
    if (state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY) {
        "会员套餐加载失败，请重试。"
    } else {
        "Google Play 商品加载失败。"
    }

/**
 * Builds the legal paragraph for the current plan and channel. Every branch ends with the
 * agreement sentence whose bracketed titles MembershipPurchaseLegalText links.
 */
internal fun membershipPurchaseLegalCopy(
    state: MembershipPurchasePageState
): String {
    // Lifetime copy comes first for both channels and states that there is no auto-renewal.
    if (state.selectedPlan == MembershipPlan.LIFETIME) {
        val payment = if (state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY) {
            "通过微信支付购买会员，价格以支付订单为准，付款结果以服务端确认的微信订单状态为准。"
        } else {
            "确认购买后，费用将向您的 Google Play 账户收取。"
        }
        // The cancellation sentence is added only when WeChat renewal management is available.
        // Otherwise an empty string is appended.
        val cancellation = if (state.wechatSubscriptionManageAvailable) {
            "已有自动续费可在本页或微信中取消，取消不影响已购买的会员有效期。"
        } else {
            ""
        }
        return buildString {
            append(payment)
            append("终身会员为一次性购买，不自动续费。")
            append(cancellation)
            append("点击购买即视为同意《服务条款》、《隐私政策》及《会员及续费协议》。")
        }
    }
    // WeChat subscription plans get one fixed paragraph, with no prices inserted.
    if (state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY) {
        return "通过微信支付购买会员，价格以支付订单为准。" +
            "连续包月/包年需在微信主动同意自动续费签约；" +
            "签约生效后按约定金额和周期续费，扣费前将收到通知。" +
            "可在本页或微信中取消自动续费，取消不影响已购买的会员有效期；" +
            "终身会员为一次性购买。" +
            "付款与签约结果分别以服务端确认的微信订单及协议状态为准。" +
            "点击购买即视为同意《服务条款》、《隐私政策》及《会员及续费协议》。"
    }
    // Both renewal sentences are built whatever plan is selected. Their prices come from the plan
    // presentations, so they read "..." until products are READY.
    val yearRenewal = membershipPurchaseRenewalDescription(
        membershipPurchasePlanPresentation(state, MembershipPlan.YEAR)
    )
    val monthRenewal = membershipPurchaseRenewalDescription(
        membershipPurchasePlanPresentation(state, MembershipPlan.MONTH)
    )
    // Changing the final sentence here requires matching the labels in
    // MembershipPurchaseLegalText, or the links disappear.
    return "确认购买后，费用将向您的 Google Play 账户收取。" +
        "年度订阅$yearRenewal；月度订阅$monthRenewal。" +
        "如需取消，请在 Google Play 订阅设置中管理，否则将自动续费。" +
        "终身会员为一次性购买。" +
        "点击购买即视为同意《服务条款》、《隐私政策》及《会员及续费协议》。"
}

/**
 * Adds the trial length when known. The price text already includes the "/ 年" or "/ 月" suffix.
 */
private fun membershipPurchaseRenewalDescription(
    presentation: MembershipPurchasePlanPresentation
): String {
    val trialDays = presentation.trialDurationDays
    return if (trialDays != null) {
        "含 $trialDays 天免费试用，试用结束后以 ${presentation.price} 自动续费"
    } else {
        "以 ${presentation.price} 自动续费"
    }
}

/*
 * The trial is offered only for Google Play subscription plans while billing is available,
 * products are ready, the plan is confirmed trial-eligible, a product with an id exists for
 * the plan, and a positive trial length is known.
 */
private fun membershipPurchaseTrialDuration(
    state: MembershipPurchasePageState,
    plan: MembershipPlan
): Int? {
    // Each check returns early, so the WeChat channel never reaches the eligibility set or the day
    // map.
    if (state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY) return null
    if (plan == MembershipPlan.LIFETIME ||
        state.billingAvailability != MembershipPurchaseBillingAvailability.AVAILABLE ||
        state.productPhase != MembershipPurchaseProductPhase.READY ||
        plan !in state.confirmedTrialEligiblePlans
    ) {
        return null
    }
    // A product with a blank id for this plan counts as absent.
    if (state.products.none { product -> product.plan == plan && !product.productId.isNullOrBlank() }) {
        return null
    }
    // A stored length of zero or less is treated the same as a missing one, so the result is null.
    return state.trialDurationDays[plan]?.takeIf { it > 0 }
}

/**
 * Exhaustive over the three plans, so adding a plan fails compilation until it is given a name
 * here.
 */
private fun membershipPurchasePlanName(plan: MembershipPlan): String = when (plan) {
    MembershipPlan.LIFETIME -> "终身会员"
    MembershipPlan.YEAR -> "年度会员"
    MembershipPlan.MONTH -> "月度会员"
}

/**
 * Renders the route screen in the WeChat-unavailable state inside the app theme and page
 * background.
 */
@Composable
private fun MembershipPurchaseUnavailablePreview() {
    val state = remember {
        // Products are NOT_LOADED and billing is UNAVAILABLE, so the auto-load effect never fires
        // and the purchase button stays disabled.
        MembershipPurchasePageState(
            membership = MembershipSnapshot(state = MembershipState.REQUIRED),
            paymentChannel = MembershipPurchasePaymentChannel.WECHAT_PAY,
            productPhase = MembershipPurchaseProductPhase.NOT_LOADED,
            billingAvailability = MembershipPurchaseBillingAvailability.UNAVAILABLE,
            billingUnavailableMessage = "微信支付尚未开通，暂时无法购买。",
        )
    }
    // Provides the theme and background the screen reads from MaterialTheme and the atmosphere
    // locals.
    MaodouTheme {
        SelectedPageBackgroundSurface(
            preference = PageBackgroundPreference(),
            modifier = Modifier.fillMaxSize(),
        ) {
            // All callbacks are no-ops in the preview.
            MembershipPurchaseRouteScreen(
                state,
                {},
                {},
                {},
                {},
                {},
                {},
            )
        }
    }
}

/**
 * Holds text shared by the screen, currently only the back button description.
 */
private object MembershipCopy {
    /**
     * Same text as the top bar close button description.
     */
    const val planPurchaseBack = "关闭会员购买页"
}

/**
 * Scrim used when chrome is not dark. It is lighter than the 0.78 dark-chrome scrim.
 */
private val membershipPagLiveSceneScrimColor = Color.Black.copy(alpha = 0.45f)

/**
 * Converts with the given density, so callers must pass the current LocalDensity value.
 */
private fun Dp.dpToPxFloat(density: Density): Float = with(density) { toPx() }

/**
 * Draws nothing for a null message, which happens after the route screen clears exitingMessage.
 */
@Composable
private fun MembershipPurchaseMessageBubble(
    message: MembershipPurchaseVisibleMessage?,
    modifier: Modifier = Modifier,
) {
    val current = message ?: return
    // The modifier carries the caller's semantics through to the toast.
    if (current.success) IosSuccessToast(current.text, modifier) else IosTextToast(current.text, modifier)
}

/**
 * Column of plan rows in MembershipPurchasePlanOrder. Haptics are left to the onSelectPlan lambda
 * passed in.
 */
@Composable
private fun BillingPlanSelector(
    state: MembershipPurchasePageState,
    productEnabled: Boolean,
    onSelectPlan: (MembershipPlan) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each row's presentation is recomputed on every recomposition from the current state.
        MembershipPurchasePlanOrder.forEach { plan ->
            MembershipPurchasePlanRow(
                presentation = membershipPurchasePlanPresentation(state, plan),
                selected = state.selectedPlan == plan,
                enabled = productEnabled,
                onClick = { onSelectPlan(plan) },
            )
        }
    }
}

// The purchase button, then the restore (or, for WeChat, cancel-renewal) link under it.
@Composable
private fun MembershipPurchaseActionButtons(
    state: MembershipPurchasePageState,
    presentation: MembershipPurchaseActionPresentation,
    selectedPlanLabel: String,
    selectedPriceText: String?,
    enabled: Boolean,
    contentColor: Color,
    onPurchase: () -> Unit,
    onRestore: () -> Unit,
) {
    // Google Play always offers restore. WeChat shows the cancel-renewal label only when
    // management is available, and otherwise shows no link.
    val restoreLabel = if (state.paymentChannel == MembershipPurchasePaymentChannel.WECHAT_PAY) {
        if (state.wechatSubscriptionManageAvailable) "取消续费" else null
    } else {
        "恢复购买"
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The content description combines plan label and price. With no price it ends in a
        // trailing space.
        MembershipPurchaseActionButton(
            presentation = presentation,
            onClick = onPurchase,
            modifier = Modifier.semantics { contentDescription = "$selectedPlanLabel ${selectedPriceText.orEmpty()}" },
        )
        // The link's enabled flag and dimming follow the enabled argument, not the button
        // presentation.
        restoreLabel?.let { label ->
            MaodouText(
                text = label,
                modifier = Modifier
                    .clickable(enabled = enabled, role = Role.Button, onClick = onRestore)
                    .padding(10.dp),
                color = contentColor.copy(alpha = if (enabled) 1f else 0.4f),
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Sizes the preview from the parent's maxWidth with the same 0.5625 ratio, then picks the carousel
 * or the given preview.
 */
@Composable
private fun MembershipPurchaseThemePreviewContent(
    themePreview: @Composable () -> Unit,
    previewThemes: List<DashboardTheme>,
    previewActive: Boolean,
    speedUnit: SpeedUnitPreference,
    scope: BoxWithConstraintsScope,
) {
    // Same formula as the other preview: a 392 dp parent gives 202.5 dp. The 1 dp floor keeps the
    // height positive.
    val previewHeight = (scope.maxWidth - 32.dp).coerceAtLeast(1.dp) * 0.5625f
    Box(
        modifier = Modifier.fillMaxWidth().height(previewHeight).padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The caller's preview shows only when the theme list is empty. Any themes switch to the
        // carousel.
        if (previewThemes.isEmpty()) {
            themePreview()
        } else {
            MembershipThemeCarousel(configuredThemes = previewThemes, active = previewActive, speedUnit = speedUnit)
        }
    }
}

// A theme preview that names the theme gating its rings.
internal interface MembershipPurchaseTheme {
    /**
     * The theme a preview offers for its edge rings. The route screen reads it through a type
     * check on the preview lambda.
     */
    val gatingTheme: DashboardTheme
}

internal object SettingsUiContract {
    /**
     * Requires at least one built-in theme, since first() has nothing to return from an empty
     * list.
     */
    val BaseTopFrameTheme: DashboardTheme = BuiltInDashboardThemes.all.first()
}

/**
 * Chooses which edge a ring decoration draws along, and whether it runs horizontally or
 * vertically.
 */
internal enum class CarRingPosition { TOP, BOTTOM, LEFT, RIGHT }

/**
 * Used for both the height of the horizontal rings and the width of the vertical rings, so it also
 * sets the stroke thickness.
 */
private val FrameSegmentThickness = 6.dp
/**
 * Each theme colour is shown for 3000 ms. Three themes complete a colour cycle in 9000 ms.
 */
private const val FramePreviewThemePeriodMs = 3_000
/**
 * Fixed preview speed in km/h. It is 88/200 = 0.44 of full scale in km/h and 88/1.609344 ≈ 54.7 of
 * 120 ≈ 0.456 in mph.
 */
private const val FramePreviewSpeedKph = 88f

// The ring theme first, then the preview themes without repeating it.
private fun markerPreviewThemes(previewThemes: List<DashboardTheme>, ringTheme: DashboardTheme): List<DashboardTheme> =
    listOf(ringTheme) + previewThemes.filter { it.id != ringTheme.id }

/**
 * Maps each theme to a colour at saturation 0.7 and full value. Masking the hash keeps it
 * non-negative, so the hue falls in 0..359.
 */
private class ThreeThemeRingPreset(val themes: List<DashboardTheme>) {
    // One distinct hue per theme id, so each theme's ring colour tells it apart.
    val colors: List<Color> = themes.map { Color.hsv(((it.id.hashCode() and 0x7fffffff) % 360).toFloat(), 0.7f, 1f) }
}

/**
 * Remembered per theme list, so colours are computed once per distinct list.
 */
@Composable
private fun rememberThreeThemeRingPreset(themes: List<DashboardTheme>): ThreeThemeRingPreset =
    remember(themes) { ThreeThemeRingPreset(themes) }

// A band along one edge in the current theme's colour. The lit part follows the speed from
// bandLowPct towards bandHighPct, and a highlight runs along it every motionPeriodMs.
@Composable
private fun ThemedArc3DRingDecoration(
    modifier: Modifier,
    preset: ThreeThemeRingPreset,
    position: CarRingPosition,
    themePeriodMs: Int,
    motionPeriodMs: Int,
    speedProvider: () -> Float,
    bandLowPct: Double = 0.0,
    bandHighPct: Double = 1.0,
    speedUnit: SpeedUnitPreference,
) {
    // An empty preset draws nothing and starts no animation.
    if (preset.themes.isEmpty()) return
    val transition = rememberInfiniteTransition(label = "membership-ring")
    // Highlight progress, looping from 0 to 1 every motionPeriodMs.
    val motion by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(motionPeriodMs, easing = LinearEasing)),
        label = "membership-ring-motion",
    )
    // Runs from 0 to the theme count over themePeriodMs × count, so each theme holds for one
    // period.
    val cycle by transition.animateFloat(
        initialValue = 0f,
        targetValue = preset.themes.size.toFloat(),
        animationSpec = infiniteRepeatable(tween(themePeriodMs * preset.themes.size, easing = LinearEasing)),
        label = "membership-ring-theme",
    )
    // The coercion keeps an end value equal to the count on the last colour. With 3 themes at 4500
    // ms, cycle is 1.5, giving colour 1.
    val color = preset.colors[cycle.toInt().coerceIn(0, preset.colors.lastIndex)]
    // Full scale is 120 in mph and 200 in km/h, so the lit fraction stays comparable across units.
    val fullScale = if (speedUnit == SpeedUnitPreference.MILES_PER_HOUR) 120f else 200f
    // The provider gives km/h, and dividing by 1.609344 converts to mph before scaling.
    val speed = if (speedUnit == SpeedUnitPreference.MILES_PER_HOUR) speedProvider() / 1.609344f else speedProvider()
    Canvas(modifier = modifier) {
        // Left and right rings run along the height. Top and bottom run along the width.
        val vertical = position == CarRingPosition.LEFT || position == CarRingPosition.RIGHT
        val length = if (vertical) size.height else size.width
        val thickness = if (vertical) size.width else size.height
        val start = (bandLowPct.toFloat() * length)
        val end = (bandHighPct.toFloat() * length)
        // The speed fraction is clamped to 0..1, so the lit end never passes the band end. It
        // works for reversed bands too, since end − start is then negative.
        val lit = start + (end - start) * (speed / fullScale).coerceIn(0f, 1f)
        // The moving dot travels only over the lit part, from band start to the lit end.
        val highlight = start + (lit - start) * motion
        // Centres the stroke across the ring's thickness.
        fun point(along: Float) = if (vertical) Offset(thickness / 2f, along) else Offset(along, thickness / 2f)
        // The faint track covers the whole band. The round caps extend half a thickness past each
        // end.
        drawLine(color.copy(alpha = 0.25f), point(start), point(end), strokeWidth = thickness, cap = StrokeCap.Round)
        drawLine(color, point(start), point(lit), strokeWidth = thickness, cap = StrokeCap.Round)
        // The highlight dot's diameter equals the ring thickness, so it fills the band's width.
        drawCircle(Color.White.copy(alpha = 0.8f), radius = thickness / 2f, center = point(highlight))
    }
}
