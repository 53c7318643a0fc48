/*
 * Renders a profile and settings screen: a top bar with a brand button, a title and a settings
 * button, then a scrolling column of account, vehicle, support and preference rows, and an
 * optional floating tab bar. Row taps go through a local helper that plays a context-click haptic
 * before either navigating through onNavigate or launching an external intent via
 * openOtherOwnerIntent, which shows a toast when no activity can be started. Data comes from
 * AppUiState plus repository state flows collected as Compose state for brand logos and the phone
 * account. The group-avatar accessory animates only while the lifecycle is at least RESUMED.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.R
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.parity.IosGlassCard
import com.telnovel.tesla.ui.parity.IosToastCenter
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlinx.coroutines.delay

@Composable
internal fun OtherVehicleOwnerScreen(
    brand: String,
    model: String?,
    state: AppUiState,
    onNavigate: (AppRoute) -> Unit,
    onHome: () -> Unit,
    onDestinationSelected: ((AppDestination) -> Unit)? = null,
    bottomBarSpace: Dp = 0.dp
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val configuration = LocalConfiguration.current
    // First entry of the configuration's locale list, used when the app has no stored language.
    val deviceLocale = configuration.locales[0]
    // An explicit app language setting takes precedence over the device locale, and both go
    // through normalizeLanguageTag before comparison.
    val languageTag = normalizeLanguageTag(
        state.settings.languageTag ?: deviceLocale?.toLanguageTag()
    )
    // True only for an exact match with "zh-Hans". It decides whether the car-group row appears
    // and whether contacting the developer opens an in-app route or an email.
    val isChinese = languageTag == "zh-Hans"
    val contactDeveloperLabel = stringResource(R.string.owner_contact_developer)
    // A stored tag that normalizes to null counts as no explicit choice, so the row shows the
    // follow-system label instead of a language name.
    val currentLanguageName = if (normalizeLanguageTag(state.settings.languageTag) == null) {
        stringResource(R.string.owner_follow_system)
    } else {
        languageDisplayName(state.settings.languageTag)
    }
    val scrollState = rememberScrollState()
    // A blank or missing rate_url becomes null, which hides the rate row entirely.
    val rateUrl = state.appConfig.string("rate_url").takeIf { it.isNotBlank() }

    // Every tap handler funnels through here, so each one gives the same haptic before its work
    // runs.
    fun action(block: () -> Unit) {
        haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
        block()
    }

    fun navigate(route: AppRoute) = action { onNavigate(route) }

    // Back is intercepted only at the root, where it calls onHome. With routes stacked, this
    // handler is disabled and back goes to the next enabled handler.
    BackHandler(enabled = state.routeStack.isEmpty(), onBack = onHome)

    // The outer Box lets the floating tab bar overlay the scrolling content at the bottom.
    Box(Modifier.fillMaxSize()) {
        MaodouScrollEdgeLayout(
            scrollState = scrollState,
            navigationBar = {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The brand button and settings button are pinned to the start and end, and
                    // the title sits in the centre through the Box's contentAlignment.
                    OwnerVehicleBrandButton(
                        brand = brand,
                        modifier = Modifier.align(Alignment.CenterStart)
                    ) { navigate(AppRoute.VehicleBrandSelection) }
                    MaodouText(
                        stringResource(R.string.owner_center_title),
                        Modifier.semantics { heading() },
                        MaodouColors.primaryText,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    OwnerGeneralSettingsButton(
                        modifier = Modifier.align(Alignment.CenterEnd),
                        contentDescription = stringResource(R.string.owner_settings_title)
                    ) { navigate(AppRoute.GeneralSettings) }
                }
            }
        ) { topPadding ->
            val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
            // With the tab bar, the padding is the nav-bar inset (at least 22dp) plus 78dp, so the
            // last row clears the floating bar. For example, an inset of 0 gives 100dp and an
            // inset of 34dp gives 112dp. Without the tab bar, it is the larger of bottomBarSpace
            // and the inset, plus 16dp; bottomBarSpace 0 and an inset of 24dp give 40dp.
            val contentBottomPadding = if (onDestinationSelected != null) {
                bottomInset.coerceAtLeast(22.dp) + 78.dp
            } else {
                (bottomBarSpace.coerceAtLeast(bottomInset) + 16.dp)
            }
            // The scrolling Box centres the column horizontally, so on screens wider than the
            // column's 700dp cap the content stays centred.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState),
                contentAlignment = Alignment.TopCenter
            ) {
                Column(
                    Modifier
                        .widthIn(max = 700.dp)
                        .fillMaxWidth()
                        .padding(top = topPadding + 16.dp, bottom = contentBottomPadding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Passing navigate rather than onNavigate gives the phone row's sign-in tap
                    // the same haptic as the other rows.
                    val ownerNavigate: (AppRoute) -> Unit = { route -> navigate(route) }
                    OtherOwnerPhoneRow(onNavigate = ownerNavigate)
                    IosGlassCard(Modifier.padding(horizontal = 16.dp), PaddingValues(vertical = 8.dp)) {
                        OtherOwnerRow(stringResource(R.string.owner_license_plate), onClick = { navigate(AppRoute.OtherVehicleLicensePlate) })
                        OtherOwnerRow(stringResource(R.string.owner_vehicle_color), onClick = { navigate(AppRoute.OtherVehiclePaint) })
                        OtherOwnerRow(stringResource(R.string.owner_obd), onClick = { navigate(AppRoute.ObdConnection) })
                    }
                    OtherOwnerSection(stringResource(R.string.owner_support)) {
                        // The car-group row is composed only for the zh-Hans language tag.
                        if (isChinese) {
                            OtherOwnerRow(
                                stringResource(R.string.owner_car_group),
                                accessory = { OtherOwnerGroupAvatars() }
                            ) { navigate(AppRoute.CarOwnerGroup) }
                        }
                        OtherOwnerRow(
                            contactDeveloperLabel
                        ) {
                            // This calls onNavigate directly inside action rather than navigate,
                            // so the tap plays one haptic instead of two.
                            action {
                                if (isChinese) {
                                    onNavigate(AppRoute.ContactDeveloper)
                                } else {
                                    // The label is URI-encoded so spaces or non-ASCII characters
                                    // in the subject do not break the mailto URI.
                                    val encodedSubject = Uri.encode(contactDeveloperLabel)
                                    openOtherOwnerIntent(
                                        context,
                                        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:owner-support@mail.example?subject=$encodedSubject"))
                                    )
                                }
                            }
                        }
                        OtherOwnerRow(stringResource(R.string.owner_share)) {
                            action {
                                // The website URL is read when tapped, not when composed. A blank
                                // value is passed to the share helper as null.
                                val officialWebsite = state.appConfig.string("official_website_url").takeIf { it.isNotBlank() }
                                launchShareAppSystemShare(context, officialWebsite)
                            }
                        }
                        if (rateUrl != null) {
                            OtherOwnerRow(stringResource(R.string.owner_rate)) {
                                action {
                                    val packageName = context.packageName
                                    // When resolveProfileRateTarget returns null, the tap produces
                                    // only the haptic. The primary URL's failure toast is
                                    // suppressed when a fallback exists, so the user sees at most
                                    // one toast: if the primary fails, the fallback is tried with
                                    // its failure shown.
                                    resolveProfileRateTarget(rateUrl, packageName)?.let { target ->
                                        val opened = openOtherOwnerIntent(
                                            context,
                                            Intent(Intent.ACTION_VIEW, Uri.parse(target.primaryUrl)),
                                            showFailure = target.fallbackUrl == null
                                        )
                                        if (!opened) {
                                            target.fallbackUrl?.let { fallback ->
                                                openOtherOwnerIntent(
                                                    context,
                                                    Intent(Intent.ACTION_VIEW, Uri.parse(fallback)),
                                                    showFailure = true
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    OtherOwnerSection(stringResource(R.string.owner_other)) {
                        OtherOwnerRow(stringResource(R.string.owner_language), currentLanguageName) { navigate(AppRoute.LanguageSelection) }
                        // Only KILOMETERS_PER_HOUR shows "km/h"; any other preference value shows
                        // "mph".
                        val unit = if (state.settings.speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) "km/h" else "mph"
                        OtherOwnerRow(stringResource(R.string.owner_speed_unit), unit) { navigate(AppRoute.UnitSelection) }
                        OtherOwnerRow(stringResource(R.string.owner_about)) { navigate(AppRoute.About) }
                    }
                }
            }
        }
        // The tab bar is drawn only when a destination callback is supplied, with PROFILE marked
        // selected and drawn over the content's bottom edge.
        onDestinationSelected?.let { selected ->
            FloatingHomeTabBar(
                selectedDestination = AppDestination.PROFILE,
                onDestinationSelected = selected,
                modifier = Modifier.align(Alignment.BottomCenter),
                otherVehicle = true
            )
        }
    }
}

/**
 * Draws a 44dp circular button for the current brand, showing its logo bitmap when one is
 * available and a drawn outline icon otherwise. The accessibility description joins the
 * change-brand label and the brand name.
 */
@Composable
fun OwnerVehicleBrandButton(
    brand: String,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    val label = stringResource(R.string.owner_change_brand)
    // Uses a full-width comma for a zh locale and ", " otherwise, so the description reads, for
    // example, label + ", " + brand.
    val separator = if (LocalConfiguration.current.locales[0]?.language == "zh") "，" else ", "
    val repository = remember(context) { VehicleBrandRuntime.repository(context) }
    val vehicleState by repository.state.collectAsState()
    // Keyed on brand, so switching brands starts from null and never shows the previous brand's
    // logo while the new one loads.
    val logo = remember(brand) { mutableStateOf<Bitmap?>(null) }
    // Re-runs when the brand or the repository's brand list changes. Options are matched by exact
    // name; with no match the logo stays null and the outline icon is drawn.
    LaunchedEffect(brand, vehicleState.brands) {
        vehicleState.brands.firstOrNull { it.name == brand }?.let { option ->
            logo.value = repository.logo(option)
        }
    }
    Box(
        modifier = modifier.size(44.dp)
            .maodouGlassCard(CircleShape)
            .testTag("ownerCenter.vehicleBrand")
            .semantics { contentDescription = "$label$separator$brand" }
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Image returns Unit, which is non-null, so the elvis branch runs only when no bitmap is
        // set.
        logo.value?.let { bitmap ->
            Image(bitmap.asImageBitmap(), null, Modifier.size(28.dp), contentScale = ContentScale.Fit)
        } ?: Canvas(Modifier.size(24.dp)) {
            // Coordinates are fractions of the 24dp canvas. The first subpath is a closed outline
            // from 12% to 88% of the width, with its top edge at 15% of the height. The second
            // subpath is a horizontal line at 43%, and two 1.5dp dots sit at 64% of the height.
            val w = size.width
            val h = size.height
            val hood = Path().apply {
                moveTo(w * 0.12f, h * 0.8f)
                lineTo(w * 0.12f, h * 0.42f)
                lineTo(w * 0.25f, h * 0.15f)
                lineTo(w * 0.75f, h * 0.15f)
                lineTo(w * 0.88f, h * 0.42f)
                lineTo(w * 0.88f, h * 0.8f)
                close()
                moveTo(w * 0.12f, h * 0.43f)
                lineTo(w * 0.88f, h * 0.43f)
            }
            drawPath(hood, MaodouColors.primaryText, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
            drawCircle(MaodouColors.primaryText, 1.5.dp.toPx(), Offset(w * 0.27f, h * 0.64f))
            drawCircle(MaodouColors.primaryText, 1.5.dp.toPx(), Offset(w * 0.73f, h * 0.64f))
        }
    }
}

/**
 * Shows the sign-in header only while the phone account reports logged out; when logged in it
 * composes nothing. The repository is refreshed once for each remembered runtime instance.
 */
@Composable
private fun OtherOwnerPhoneRow(onNavigate: (AppRoute) -> Unit) {
    val context = LocalContext.current
    val runtime = remember(context) { PhoneAccountRuntime.current(context) }
    val state by runtime.repository.state.collectAsState()
    LaunchedEffect(runtime) { runtime.repository.refreshLocal() }
    if (!state.loggedIn) {
        OtherVehicleOwnerAccountHeader(
            accountText = stringResource(R.string.owner_account_signed_out),
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            onClick = { onNavigate(AppRoute.PhoneLogin()) }
        )
    }
}

/**
 * Card with an account title and a secondary line. With onClick, the whole column is a button.
 * Without it, the column becomes one merged heading for accessibility. The 44dp minimum height
 * keeps the target tappable.
 */
@Composable
fun OtherVehicleOwnerAccountHeader(
    accountText: String,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    IosGlassCard(
        modifier = modifier,
        contentPadding = PaddingValues(16.dp)
    ) {
        val tappableModifier = if (onClick != null) {
            Modifier.clickable(
                role = Role.Button,
                onClick = onClick
            )
        } else {
            Modifier.semantics(mergeDescendants = true) { heading() }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .then(tappableModifier),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            MaodouText(
                stringResource(R.string.owner_account_title),
                color = MaodouColors.primaryText.copy(alpha = 0.9f),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp
            )
            MaodouText(
                accountText,
                color = MaodouColors.primaryText.copy(alpha = 0.65f),
                fontSize = 15.sp,
                lineHeight = 19.sp
            )
        }
    }
}

/**
 * Lays out a section: a 28dp gap, a small header, a 12dp gap, then a glass card whose ColumnScope
 * receives the rows.
 */
@Composable
private fun OtherOwnerSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Spacer(Modifier.height(28.dp))
    MaodouText(
        title,
        Modifier.padding(horizontal = 16.dp),
        MaodouColors.sectionHeaderText,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium
    )
    Spacer(Modifier.height(12.dp))
    IosGlassCard(Modifier.padding(horizontal = 16.dp), PaddingValues(vertical = 8.dp), content = content)
}

/**
 * Single 58dp tappable row. The title takes the remaining width through weight, followed by
 * optional detail text, an optional accessory and a trailing chevron. When both detail and
 * accessory are given, both are shown in that order.
 */
@Composable
private fun OtherOwnerRow(
    title: String,
    detail: String? = null,
    accessory: (@Composable () -> Unit)? = null,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(58.dp).clickable(role = Role.Button, onClick = onClick).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MaodouText(
            title,
            Modifier.weight(1f),
            MaodouColors.primaryText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
        if (detail != null) {
            Spacer(Modifier.width(12.dp))
            MaodouText(detail, color = MaodouColors.primaryText.copy(alpha = 0.4f), fontSize = 12.sp)
            Spacer(Modifier.width(4.dp))
        }
        accessory?.let {
            Spacer(Modifier.width(12.dp))
            it()
            Spacer(Modifier.width(10.dp))
        }
        // Without detail or accessory, this keeps a 12dp gap between the title and the chevron.
        // The other cases end with their own 4dp or 10dp spacer.
        if (detail == null && accessory == null) Spacer(Modifier.width(12.dp))
        // Chevron drawn as an open two-segment path in an 8 by 12dp canvas.
        Canvas(Modifier.size(8.dp, 12.dp)) {
            drawPath(
                Path().apply {
                    moveTo(size.width * 0.15f, size.height * 0.10f)
                    lineTo(size.width * 0.85f, size.height * 0.50f)
                    lineTo(size.width * 0.15f, size.height * 0.90f)
                },
                MaodouColors.sectionHeaderText,
                style = Stroke(1.5.dp.toPx(), cap = StrokeCap.Round)
            )
        }
    }
}

/**
 * Returns true when startActivity succeeds. runCatching turns any exception, such as no activity
 * handling the intent, into false. The toast appears only when showFailure is set, which lets
 * callers try a fallback silently first.
 */
private fun openOtherOwnerIntent(
    context: Context,
    intent: Intent,
    showFailure: Boolean = true
): Boolean {
    return runCatching {
        context.startActivity(intent)
        true
    }.getOrElse {
        if (showFailure) {
            IosToastCenter.show(context.getString(R.string.owner_action_unavailable))
        }
        false
    }
}

/**
 * Four of the six avatars are visible at once, spaced 20dp apart in a 68dp clipped box. With
 * offsets of 0, 20, 40 and 60dp and a size of 28dp, the fourth avatar is partly cut off until the
 * animation slides it left.
 */
@Composable
private fun OtherOwnerGroupAvatars() {
    val avatars = remember {
        intArrayOf(
            R.drawable.setting_group_avatar_01,
            R.drawable.setting_group_avatar_02,
            R.drawable.setting_group_avatar_03,
            R.drawable.setting_group_avatar_04,
            R.drawable.setting_group_avatar_05,
            R.drawable.setting_group_avatar_06
        )
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The state is collected so the effect below restarts on every lifecycle change. Leaving
    // RESUMED cancels the running loop, and returning to RESUMED starts it again after the initial
    // delay.
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    val start = remember { mutableIntStateOf(0) }
    val commitProgress = remember { Animatable(0f) }
    // Rotates the avatar stack one step at a time while the screen is resumed.
    LaunchedEffect(lifecycleState) {
        // If the loop was cancelled mid-animation, commitProgress keeps its partial value and the
        // next run animates to 1 from there.
        if (!lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) return@LaunchedEffect
        // 2200ms matches one full cycle of a 520ms slide plus a 1680ms pause.
        delay(2_200L)
        while (true) {
            commitProgress.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = 520, easing = FastOutSlowInEasing)
            )
            // Advancing start and then snapping progress to 0 keeps positions continuous. At
            // progress 1, avatar 1 sits at offset 0, and after the reset it becomes avatar 0 at
            // offset 0. For example, start 5 becomes (5+1) % 6 = 0.
            start.intValue = (start.intValue + 1) % avatars.size
            commitProgress.snapTo(0f)
            delay(1_680L)
        }
    }
    Box(Modifier.size(width = 68.dp, height = 28.dp).clipToBounds(), contentAlignment = Alignment.TopStart) {
        // zIndex makes each later avatar draw over the one before it.
        repeat(4) { index ->
            Image(
                painter = painterResource(avatars[(start.intValue + index) % avatars.size]),
                contentDescription = null,
                modifier = Modifier
                    .offset(x = (index * 20 - commitProgress.value * 20).dp)
                    .size(28.dp)
                    .zIndex(index.toFloat())
                    .graphicsLayer {
                        // As progress goes from 0 to 1, the first avatar fades out and shrinks to
                        // 82% while sliding to -20dp, and the fourth fades in while sliding from
                        // 60dp to 40dp.
                        alpha = when (index) {
                            0 -> 1f - commitProgress.value
                            3 -> commitProgress.value
                            else -> 1f
                        }
                        val scale = 1f - if (index == 0) commitProgress.value * 0.18f else 0f
                        scaleX = scale
                        scaleY = scale
                    }
                    .clip(CircleShape)
                    .border(1.5.dp, Color.White, CircleShape),
                contentScale = ContentScale.Crop
            )
        }
    }
}
