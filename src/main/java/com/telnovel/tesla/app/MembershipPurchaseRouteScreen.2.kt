package com.telnovel.tesla.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.DashboardTheme
import com.telnovel.tesla.model.MembershipPlan
import com.telnovel.tesla.model.MembershipProduct
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.ui.components.FrostedOverlayHost
import kotlinx.coroutines.delay

@Composable
fun MembershipPurchaseRouteScreen(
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
    val haptics = LocalHapticFeedback.current
    // Any operation other than IDLE disables plan selection, the purchase and restore buttons, and
    // the legal links.
    val isBusy = state.operation != MembershipPurchaseOperation.IDLE
    val isPurchasing = state.operation == MembershipPurchaseOperation.PURCHASING
    // This is null when no loaded product matches the selected plan. A purchase tap then gives
    // haptics but calls nothing.
    val selectedProduct = state.products.firstOrNull { it.plan == state.selectedPlan }
    val actionPresentation = membershipPurchaseActionPresentation(state)
    val availabilityNotice = membershipPurchaseAvailabilityNotice(state)
    // A WeChat-confirmed success is hidden while the caller can't show it. Since it never becomes
    // visible, neither callback fires for it until canShowWeChatPurchaseSuccess turns true and the
    // message appears.
    val visibleState = membershipPurchaseVisibleMessage(state)
        ?.takeUnless {
            it.confirmedWeChatPurchaseRequestId != null && !canShowWeChatPurchaseSuccess
        }
    // These wrappers let the long-running effects call the newest callbacks without being
    // restarted when the caller passes new lambdas.
    val latestProductRetry by rememberUpdatedState(onRetryProducts)
    val latestMessageDismissed by rememberUpdatedState(onMessageDismissed)
    val latestWeChatPurchaseToastFinished by rememberUpdatedState(onWeChatPurchaseToastFinished)
    // This holds the message content through its exit animation, after visibleMessageIsShown has
    // already gone false.
    var exitingMessage by remember { mutableStateOf<MembershipPurchaseVisibleMessage?>(null) }
    var visibleMessageIsShown by remember { mutableStateOf(false) }
    // The message lifecycle runs here. Each new message is shown for 1,750 ms, then hidden, then
    // kept for 250 ms so the exit animation (at most 180 ms) still has content, and only then
    // reported as finished. If visibleState changes before this ends, the effect is cancelled and
    // the earlier message never reaches either callback.
    LaunchedEffect(visibleState) {
        exitingMessage = visibleState
        visibleMessageIsShown = visibleState != null
        // When the message goes to null, exitingMessage is cleared at once and no callback fires,
        // so the bubble drops out without an exit.
        val message = visibleState ?: return@LaunchedEffect
        delay(1_750L)
        visibleMessageIsShown = false
        delay(250L)
        exitingMessage = null
        // A WeChat-confirmed success reports its request id, not its text. Every other message
        // reports its text through onMessageDismissed.
        val weChatRequestId = message.confirmedWeChatPurchaseRequestId
        if (weChatRequestId == null) {
            latestMessageDismissed(message.text)
        } else {
            latestWeChatPurchaseToastFinished(weChatRequestId)
        }
    }
    // This is keyed on both values, so it re-checks whenever either changes. It asks for products
    // only when billing is AVAILABLE and nothing has been loaded yet.
    LaunchedEffect(
        state.billingAvailability,
        state.productPhase
    ) {
        if (
            state.billingAvailability == MembershipPurchaseBillingAvailability.AVAILABLE &&
            state.productPhase == MembershipPurchaseProductPhase.NOT_LOADED
        ) {
            latestProductRetry()
        }
    }
    // System Back is blocked only while PURCHASING. Other non-IDLE operations still let Back
    // through. The on-screen back button stays enabled and calls onBack in every state.
    BackHandler(enabled = isPurchasing) {
        // Back presses are swallowed while a purchase is in flight.
    }

    // The frost stays up while a purchase runs and for the whole life of a message, including its
    // exit animation.
    FrostedOverlayHost(
        modifier = modifier,
        showOverlay = isPurchasing || exitingMessage != null,
        overlayContent = {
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
                // This reads exitingMessage rather than visibleState, so the text stays on screen
                // while the bubble animates out.
                MembershipPurchaseMessageBubble(
                    message = exitingMessage,
                    modifier = Modifier.semantics {
                        // With no message, the description is the empty string.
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
                // While a message occupies the overlay, the blocking overlay is hidden, so the two
                // never show at once.
                MembershipPurchaseBlockingOverlay()
            }
        }
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
        ) {
            // Top bar with a frosted backdrop behind the back button.
            val density = LocalDensity.current
            val topBarPaddingTopDp = 12.dp
            val topBarContentHeightDp = 50.dp
            // 12 dp of top padding plus a 50 dp bar gives a 62 dp maximum frost height.
            val topFrostMaxHeightDp = topBarPaddingTopDp + topBarContentHeightDp
            val topFrostThresholdPx = topBarPaddingTopDp.dpToPxFloat(density)
            val topFrostMaxHeightPx = topFrostMaxHeightDp.dpToPxFloat(density)
            var topShieldFraction by remember { mutableFloatStateOf(0f) }
            // Progress is 0 at the threshold and reaches 1 at the full height. At density 2, the
            // threshold is 24 px and the maximum is 124 px, so a fraction of 74 px gives (74 − 24)
            // / 100 = 0.5. The denominator is always the 50 dp bar height in px, so it is nonzero.
            val topProgress by remember {
                derivedStateOf {
                    ((topShieldFraction - topFrostThresholdPx) /
                        (topFrostMaxHeightPx - topFrostThresholdPx)).coerceIn(0f, 1f)
                }
            }
            // Backdrop capture shared by the top bar frost layers.
            val topBarCaptureState = rememberInLayoutBackdropCaptureState()
            // 62 dp of frost plus 24 dp gives an 86 dp top area.
            Box(modifier = Modifier.fillMaxWidth().height(topFrostMaxHeightDp + 24.dp)) {
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .inLayoutBackdropFrost(
                            captureState = topBarCaptureState,
                            frameHeightPx = topFrostMaxHeightPx,
                            heightProvider = { h -> h * topProgress }
                        )
                )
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
                            .inLayoutBackdropFrost(
                                captureState = topBarCaptureState,
                                frameHeightPx = topFrostMaxHeightPx,
                                fallbackTopColor = MaterialTheme.colorScheme.background,
                                background = Color.Transparent,
                                shape = CircleShape
                            )
                            .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // A busy screen gets the lighter ContextClick tick, and an idle one gets
                        // TextHandleMove. In both cases onBack is still called.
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
                // Themed dashboard preview supplied by the caller; without one, the live scene
                // sample is shown instead.
                val livePreview = themePreview
                // Without a themePreview, the live scene asset from the page is shown, with no
                // frame rings.
                if (livePreview != null) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(LocalUiAtmosphere.current.vehicleSpaceBrush)
                    ) {
                        livePreview()
                        // Themed frame rings on all four sides, shown in portrait only.
                        val configuration = LocalConfiguration.current
                        // A square screen counts as portrait.
                        val isPortrait = configuration.screenHeightDp >= configuration.screenWidthDp
                        if (isPortrait) {
                            // The ring theme comes from themePreview only when it is a
                            // MembershipPurchaseTheme. Otherwise the base top frame theme is used.
                            val ringTheme = (themePreview as? MembershipPurchaseTheme)?.gatingTheme
                                ?: SettingsUiContract.BaseTopFrameTheme
                            // With no previewThemes, the rings cycle through the ring theme alone.
                            val theme = if (previewThemes.isEmpty()) listOf(ringTheme) else markerPreviewThemes(previewThemes, ringTheme)
                            // All four rings share one preset, so they show the same theme at the
                            // same time.
                            val preset = rememberThreeThemeRingPreset(themes = theme)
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
                            // The bottom ring passes a low band above its high band, the reverse
                            // of the top ring. The left and right rings keep the default bands.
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
                } else {
                    MembershipLiveDashboardPreview(
                        asset = state.page.liveScenePagTemplateAsset,
                        modifier = Modifier.fillMaxSize()
                    )
                }

                // Scrim over the preview; stronger black when the chrome is dark.
                val livePreviewScrimColor = if (LocalUiAtmosphere.current.isDarkChrome) {
                    Color.Black.copy(alpha = 0.78f)
                } else {
                    membershipPagLiveSceneScrimColor
                }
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
                MembershipFeatureHeroCard(
                    page = state.page,
                    memberPriceText = state.products.firstPriceText(MembershipPlan.LIFETIME)
                )

                // Plan selection + Primary CTA.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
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
                    // Plan choices are locked while any operation runs, so the selection can't
                    // change under an in-flight purchase or restore.
                    BillingPlanSelector(
                        state = state,
                        productEnabled = !isBusy,
                        onSelectPlan = {
                            haptics.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.ContextClick)
                            onSelectPlan(it)
                        }
                    )
                    // Purchase uses the stronger LongPress haptic, while restore and plan taps use
                    // ContextClick.
                    MembershipPurchaseActionButtons(
                        state = state,
                        presentation = actionPresentation,
                        selectedPlanLabel = membershipPurchasePlanLabel(state.selectedPlan),
                        selectedPriceText = selectedProduct?.priceText,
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
                MembershipLegalFooter(
                    enabled = !isBusy,
                    onOpenLegal = { doc ->
                        haptics.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.ContextClick)
                        onOpenLegal(doc)
                    }
                )
            }
        }
    }
}
