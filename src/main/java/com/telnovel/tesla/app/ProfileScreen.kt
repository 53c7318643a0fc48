/*
 * Builds the owner-center profile tab in Compose, together with the plain helpers that decide its
 * labels, routes and intents. ProfileScreen reads AppUiState and the phone-account repository
 * state, and asks for one Tesla account refresh when it enters composition. It then lays out
 * either a membership hero or a login row, followed by authorization, appearance, support and
 * preference rows. Every tap goes through performProfileAction for haptic feedback, and most route
 * changes go through navigate, which also sends an analytics event. The hero's membership comes
 * from rememberOwnerCenterMembership: cachedMembershipForProfile filters a cached per-VIN entry, a
 * timer lapses it, and ownerCenterMembership merges it with live and fallback data.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.telnovel.tesla.R
import com.telnovel.tesla.data.EmptyChargingRepository
import com.telnovel.tesla.data.EmptyTripRepository
import com.telnovel.tesla.data.PhoneAccountSnapshot
import com.telnovel.tesla.data.PreviewThemeDataRepository
import com.telnovel.tesla.data.ProfileMembershipLive
import com.telnovel.tesla.data.ProfileMembershipPhoneSession
import com.telnovel.tesla.data.ProfileVinMembership
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.parity.IosGlassCard
import com.telnovel.tesla.ui.parity.IosPillButton
import com.telnovel.tesla.ui.parity.IosSettingsRow
import com.telnovel.tesla.ui.parity.IosSettingsSection
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouDimensions
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.MaodouTheme
import com.telnovel.tesla.vehicleble.BluetoothAvailability
import com.telnovel.tesla.vehicleble.StoredPairingStatus
import com.telnovel.tesla.vehicleble.VehiclePairingState
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay

/**
 * Compared against MembershipSnapshot.productId in MembershipHero and membershipExpiryText. A
 * subscribed membership whose product matches neither constant gets the yearly title.
 */
private const val LifetimeMembershipProductId = "com.telnovel.tesla.pro.lifetime"
private const val MonthMembershipProductId = "com.telnovel.tesla.month"

/**
 * One vertical inset is shared by every card and section on this screen, so rows line up across
 * all of them.
 */
private val ProfileSettingsCardPadding = PaddingValues(vertical = 8.dp)

/**
 * True only if every check holds: the account is connected, no device authorization is pending,
 * issuer and subject are both non-blank, and each missing scope is "user_data". An empty
 * missingScopes passes the all{} check vacuously. Example: missing {"user_data"} gives true, while
 * missing {"vehicle_cmds"} gives false.
 */
internal fun canShowTeslaSettings(account: AccountSnapshot): Boolean {
    return account.status == AccountStatus.CONNECTED &&
        !account.requiresDeviceAuthorization &&
        !account.teslaIssuer.isNullOrBlank() &&
        !account.teslaSubject.isNullOrBlank() &&
        account.missingScopes.all { it == "user_data" }
}

/**
 * The branches are checked in order, and the first match wins. A connected account with a pending
 * device authorization hits the first branch. A connected account with identity fields but a
 * missing "vehicle_cmds" scope passes the first four branches and lands on the
 * supplementary-authorization label.
 */
internal fun profileTeslaAuthorizationStatus(account: AccountSnapshot): String = when {
    account.requiresDeviceAuthorization || account.status == AccountStatus.NEEDS_REAUTHORIZATION -> "重新授权"
    account.status == AccountStatus.FAILED -> "暂不可用"
    account.status != AccountStatus.CONNECTED -> "未授权"
    // Runs before canShowTeslaSettings, so a connected account without issuer or subject gets the
    // re-authorize label instead of the supplementary one.
    account.teslaIssuer.isNullOrBlank() || account.teslaSubject.isNullOrBlank() -> "重新授权"
    !canShowTeslaSettings(account) -> "补充授权"
    else -> "已授权"
}

internal fun profileBluetoothKeyStatus(
    vin: String?,
    pairingStatus: StoredPairingStatus?,
): String {
    // A missing or blank VIN takes precedence over any stored pairing state.
    if (vin.isNullOrBlank()) return "未选择车辆"
    // A null pairing status counts as not paired, just like any status other than PAIRED.
    return if (pairingStatus == StoredPairingStatus.PAIRED) "已配对" else "未配对"
}

/**
 * A null or blank session id counts as logged out. The login route carries a flag so that vehicle
 * management can be opened once login finishes.
 */
internal fun ownerVehicleManagementEntry(sessionUserId: String?): AppRoute = if (sessionUserId.isNullOrBlank()) {
    AppRoute.PhoneLogin(openOwnerVehicleManagement = true)
} else {
    AppRoute.VehicleManagement
}

internal fun resolveProfileRateTarget(rawUrl: String, packageName: String): ProfileRateTarget? {
    val normalizedUrl = rawUrl.trim()
    if (normalizedUrl.isEmpty() || packageName.isBlank()) return null
    // java.net.URI throws on malformed input, and runCatching turns that into a null result.
    val uri = runCatching { URI(normalizedUrl) }.getOrNull() ?: return null
    val marketUrl = "market://details?id=$packageName"
    val webUrl = "https://play.google.com/store/apps/details?id=$packageName"
    // The scheme is lowercased with Locale.ROOT so that "HTTPS" matches. A relative URI has a null
    // scheme and falls to the else branch.
    return when (uri.scheme?.lowercase(Locale.ROOT)) {
        "https" -> {
            val host = uri.host
            if (host.isNullOrBlank() || uri.rawUserInfo != null) null else ProfileRateTarget(normalizedUrl)
        }
        "market", "itms-apps" -> ProfileRateTarget(marketUrl, webUrl)
        else -> null
    }
}

/**
 * The two callbacks default to no-ops. contentPadding is applied after the header inset that
 * MaodouScrollEdgeLayout provides.
 */
@Composable
internal fun ProfileScreen(
    state: AppUiState,
    contentPadding: PaddingValues,
    onNavigate: (AppRoute) -> Unit,
    onRefreshTeslaAccount: () -> Unit = {},
    onAnalyticsEvent: (String, Map<String, String>) -> Unit = { _, _ -> },
) {
    val haptic = LocalHapticFeedback.current
    val context = LocalContext.current
    // Keyed on context, so the runtime is looked up once per context. Collecting its repository
    // state makes login changes recompose the screen.
    val phoneAccount = remember(context) { PhoneAccountRuntime.current(context) }
    val phoneState by phoneAccount.repository.state.collectAsState()
    val teslaAuthorizationStatus = profileTeslaAuthorizationStatus(state.account)
    // Falls back to the device locale when no tag is stored. The tag is lowercased before being
    // normalized.
    val languageTag = (state.settings.languageTag ?: Locale.getDefault().toLanguageTag()).lowercase(Locale.ROOT)
    // Underscores are turned into hyphens before normalizing. Owner-only content appears only when
    // the normalized result equals "zh-Hans" exactly.
    val canShowOwnerContent = normalizeLanguageTag(languageTag.replace('_', '-')) == "zh-Hans"

    // The Unit key makes the refresh run once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        onRefreshTeslaAccount()
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The same scroll state drives both the edge layout and the scrolling column, so both see
        // one scroll position.
        val scrollState = rememberScrollState()
        MaodouScrollEdgeLayout(
            scrollState = scrollState,
            navigationBar = {
                ProfileNavigationBar(
                    onBrand = { navigate(onAnalyticsEvent, onNavigate, haptic, AppRoute.VehicleBrandSelection) },
                    onSettings = { navigate(onAnalyticsEvent, onNavigate, haptic, AppRoute.GeneralSettings) },
                )
            },
        ) { headerInset ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(top = headerInset)
                    .padding(contentPadding),
            ) {
                Spacer(modifier = Modifier.height(12.dp))

                // rememberOwnerCenterMembership is called only in the logged-in branch. Its
                // remembered state and its timer are therefore dropped when the user logs out.
                if (phoneState.loggedIn) {
                    val membership = rememberOwnerCenterMembership(state, phoneAccount, phoneState)
                    MembershipHero(
                        membership = membership,
                        onClick = { navigate(onAnalyticsEvent, onNavigate, haptic, AppRoute.Membership) },
                    )
                } else {
                    IosGlassCard(
                        modifier = Modifier.padding(horizontal = MaodouDimensions.pageHorizontalPadding),
                        contentPadding = ProfileSettingsCardPadding,
                    ) {
                        IosSettingsRow(
                            title = "账号信息",
                            detail = "当前未登录",
                            onClick = {
                                navigate(
                                    onAnalyticsEvent,
                                    onNavigate,
                                    haptic,
                                    AppRoute.PhoneLogin(),
                                )
                            },
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                IosGlassCard(
                    modifier = Modifier.padding(horizontal = MaodouDimensions.pageHorizontalPadding),
                    contentPadding = ProfileSettingsCardPadding,
                ) {
                    IosSettingsRow(
                        title = "授权管理",
                        detail = if (phoneState.loggedIn) {
                            // A null detail hides the status text, so logged-out users see the row
                            // without an authorization label.
                            teslaAuthorizationStatus
                        } else {
                            null
                        },
                        onClick = {
                            performProfileAction(haptic) {
                                track(onAnalyticsEvent, "vehicle_manage")
                                // The session id is read when the row is tapped, not during
                                // composition, so the chosen route reflects the session at tap
                                // time. This row tracks "vehicle_manage" itself because it does
                                // not go through navigate.
                                onNavigate(ownerVehicleManagementEntry(phoneAccount.sessionUserId()))
                            }
                        },
                    )
                    IosSettingsRow(
                        title = "车辆外观",
                        onClick = {
                            navigate(onAnalyticsEvent, onNavigate, haptic, AppRoute.VehicleAppearance)
                        },
                    )
                }

                Spacer(modifier = Modifier.height(MaodouDimensions.sectionTopSpacing))

                IosSettingsSection(title = "支持我们", contentPadding = ProfileSettingsCardPadding) {
                    // The same simplified-Chinese flag also decides, below, whether contact opens
                    // an in-app page or a mail app.
                    if (canShowOwnerContent) {
                        IosSettingsRow(
                            title = "加入车友群",
                            accessory = { GroupAvatarCarousel() },
                            onClick = {
                                navigate(onAnalyticsEvent, onNavigate, haptic, AppRoute.CarOwnerGroup)
                            },
                        )
                    }
                    IosSettingsRow(
                        title = "联系开发者",
                        onClick = {
                            performProfileAction(haptic) {
                                track(onAnalyticsEvent, "contact_dev")
                                if (canShowOwnerContent) {
                                    onNavigate(AppRoute.ContactDeveloper)
                                } else {
                                    emailDeveloper(context)
                                }
                            }
                        },
                    )
                    IosSettingsRow(
                        title = "分享给朋友",
                        onClick = {
                            performProfileAction(haptic) {
                                // A blank configured website is passed on as null rather than as
                                // an empty string.
                                shareApp(context, state.appConfig.string("official_website_url").ifBlank { null })
                            }
                        },
                    )
                    // The row is hidden when no rate_url is configured. A configured URL can still
                    // do nothing on tap if resolveProfileRateTarget rejects it.
                    val rateUrl = state.appConfig.string("rate_url")
                    if (rateUrl.isNotBlank()) {
                        IosSettingsRow(
                            title = "五星好评",
                            onClick = { performProfileAction(haptic) { openConfiguredRateUrl(context, rateUrl) } },
                        )
                    }
                }

                Spacer(modifier = Modifier.height(MaodouDimensions.sectionTopSpacing))

                IosSettingsSection(title = "其他", contentPadding = ProfileSettingsCardPadding) {
                    IosSettingsRow(
                        title = "选择语言",
                        detail = languageDisplayName(state.settings.languageTag),
                        onClick = {
                            navigate(onAnalyticsEvent, onNavigate, haptic, AppRoute.LanguageSelection)
                        },
                    )
                    IosSettingsRow(
                        title = "速度单位",
                        detail = if (state.settings.speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) "km/h" else "mph",
                        onClick = { navigate(onAnalyticsEvent, onNavigate, haptic, AppRoute.UnitSelection) },
                    )
                    IosSettingsRow(
                        title = "关于",
                        onClick = { navigate(onAnalyticsEvent, onNavigate, haptic, AppRoute.About) },
                    )
                }
            }
        }
    }
}

/**
 * The haptic feedback fires before the action, so it occurs even when the action opens nothing.
 */
private fun performProfileAction(
    haptic: HapticFeedback,
    action: () -> Unit,
) {
    haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
    action()
}

/**
 * Every tracked row uses the same event name, and the "button" parameter tells the rows apart.
 */
private fun track(
    onAnalyticsEvent: (String, Map<String, String>) -> Unit,
    button: String,
) {
    onAnalyticsEvent("settings_tap", mapOf("button" to button))
}

/**
 * Membership sends "membership_tap" instead of "settings_tap". Routes in the when table send
 * "settings_tap" with their button name. Any other route is navigated without analytics; in this
 * file that includes VehicleBrandSelection, PhoneLogin and VehicleManagement.
 */
internal fun navigate(
    onAnalyticsEvent: (String, Map<String, String>) -> Unit,
    onNavigate: (AppRoute) -> Unit,
    haptic: HapticFeedback,
    route: AppRoute,
) {
    performProfileAction(haptic) {
        if (route == AppRoute.Membership) {
            onAnalyticsEvent("membership_tap", mapOf("button" to "settings_activate"))
        } else {
            when (route) {
                AppRoute.GeneralSettings -> "vehicle_settings"
                AppRoute.VehicleAppearance -> "vehicle_appearance"
                AppRoute.EngineSounds -> "engine_sounds"
                AppRoute.ShareMembership -> "share_membership"
                AppRoute.CarOwnerGroup -> "join_car_owner_group"
                AppRoute.LanguageSelection -> "language"
                AppRoute.UnitSelection -> "unit"
                AppRoute.About -> "about"
                else -> null
            }?.let { track(onAnalyticsEvent, it) }
        }
        // Runs after tracking, inside the haptic wrapper, on every branch. Each navigation
        // therefore gets feedback first, then any event, then the route change.
        onNavigate(route)
    }
}

@Composable
private fun ProfileNavigationBar(
    onBrand: () -> Unit,
    onSettings: () -> Unit,
) {
    // All three children are aligned inside one Box, so the title stays centered whatever the
    // widths of the side buttons.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(horizontal = MaodouDimensions.pageHorizontalPadding),
    ) {
        OwnerVehicleBrandButton(
            brand = "Tesla",
            onClick = onBrand,
            modifier = Modifier.align(Alignment.CenterStart),
        )
        MaodouText(
            text = "车主中心",
            modifier = Modifier.align(Alignment.Center),
            color = MaodouColors.primaryText,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 24.sp,
        )
        OwnerGeneralSettingsButton(modifier = Modifier.align(Alignment.CenterEnd), onClick = onSettings)
    }
}

/**
 * The gear drawing has no text, so the label is exposed through semantics. The default is the
 * general-settings label.
 */
@Composable
fun OwnerGeneralSettingsButton(
    modifier: Modifier = Modifier,
    contentDescription: String = "通用设置",
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .size(44.dp)
            .maodouGlassCard(shape = CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics {
                this.contentDescription = contentDescription
            },
        contentAlignment = Alignment.Center,
    ) {
        ProfileSettingsGear()
    }
}

@Composable
private fun ProfileSettingsGear() {
    // The gear is drawn on a 26dp canvas that sits inside the 44dp circular glass button.
    Canvas(modifier = Modifier.size(26.dp)) {
        val center = Offset(size.width / 2f, size.height / 2f)
        // The 1dp inset keeps half of the 1.8dp stroke inside the canvas at the outermost tooth
        // points.
        val radius = size.minDimension / 2f - 1.dp.toPx()
        val teethPath = Path()
        // 32 outline points; points 1 and 2 of every group of four form a tooth.
        repeat(32) { index ->
            val angle = (Math.PI * index / 16.0 - Math.PI / 2.0).toFloat()
            // Indices 1,2, 5,6, … 29,30 are tooth points, giving 8 teeth. All other points sit at
            // 79% of the radius and form the roots between teeth.
            val isTooth = index % 4 in 1..2
            val currentRadius = radius * if (isTooth) 1f else 0.79f
            val x = center.x + cos(angle) * currentRadius
            val y = center.y + sin(angle) * currentRadius
            if (index == 0) teethPath.moveTo(x, y) else teethPath.lineTo(x, y)
        }
        // close() joins index 31, a root point, back to index 0, which completes the last gap.
        teethPath.close()
        val stroke = Stroke(width = 1.8.dp.toPx(), join = StrokeJoin.Round)
        val color = MaodouColors.primaryText
        drawPath(teethPath, color, style = stroke)
        // The hub is a 4dp-radius ring drawn with the same stroke and color as the outline.
        drawCircle(color, radius = 4.dp.toPx(), style = stroke)
    }
}

@Composable
private fun MembershipHero(
    membership: MembershipSnapshot,
    onClick: () -> Unit,
) {
    // TRIAL and ACTIVE both count as subscribed. That choice selects both the artwork and the box
    // aspect ratio used with it.
    val isSubscribed = membership.state == MembershipState.ACTIVE || membership.state == MembershipState.TRIAL
    val imageRes = if (isSubscribed) R.drawable.member_subscribed else R.drawable.member_unsubscribed
    val aspectRatio = if (isSubscribed) 2.7944446f else 1.675f
    val isTrial =
        membership.state == MembershipState.TRIAL ||
            membership.kind.equals("trial", ignoreCase = true)
    // The order matters because isTrial is checked first. Example: state EXPIRED with kind "trial"
    // shows the trial-ended title, not the expired one. A subscribed non-trial membership with an
    // unknown productId falls to the yearly title.
    val membershipTitle = when {
        isTrial && isSubscribed -> "试用会员"
        isTrial -> "试用已结束"
        // Any expiresAt on an unsubscribed membership counts as expired, even when its state is
        // not EXPIRED.
        !isSubscribed && (membership.state == MembershipState.EXPIRED || membership.expiresAt != null) -> "会员已到期"
        !isSubscribed -> "成为会员"
        membership.productId == LifetimeMembershipProductId -> "终身会员"
        membership.productId == MonthMembershipProductId -> "会员 · 月卡"
        else -> "会员 · 年卡"
    }
    val expiryText = membershipExpiryText(membership, isSubscribed)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .aspectRatio(aspectRatio)
            .clip(RoundedCornerShape(MaodouDimensions.settingsCardRadius))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics {
                // The screen-reader text is the title joined to the expiry text with a full-width
                // comma. listOfNotNull drops a null expiry.
                contentDescription = listOfNotNull(membershipTitle, expiryText).joinToString("，")
            },
    ) {
        // The image is cropped to fill the box, whose aspect ratio switches together with the
        // image.
        Image(
            painter = painterResource(imageRes),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 20.dp, top = 16.dp, end = 110.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            MaodouText(
                text = membershipTitle,
                color = MaodouColors.memberCardText,
                fontSize = 26.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 32.sp,
                maxLines = 1,
                style = TextStyle(
                    fontFamily = MaodouFonts.text,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
            expiryText?.let { text ->
                MaodouText(
                    text = text,
                    color = MaodouColors.memberCardText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }
        // The pill reuses the hero's onClick, so tapping the card or the button goes to the same
        // place.
        if (!isSubscribed) {
            IosPillButton(
                title = "去开通",
                onClick = onClick,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 16.dp),
            )
        }
    }
}

@Composable
private fun rememberOwnerCenterMembership(
    state: AppUiState,
    phoneAccount: PhoneAccountRuntime,
    phoneSnapshot: PhoneAccountSnapshot,
): MembershipSnapshot {
    val context = LocalContext.current
    // The environment name is also used to match the cached owner and the live vehicle session
    // below.
    val environment = ApiServerSelection.environmentName(context)
    // A phone session is built only when the runtime's user id equals the snapshot's user id. On a
    // mismatch phone stays null, and cachedMembershipForProfile then rejects any cached entry.
    val phone = phoneAccount.sessionUserId()
        ?.takeIf { it == phoneSnapshot.userId }
        ?.let { ProfileMembershipPhoneSession(it, phoneSnapshot.sessionGeneration) }
    // The lambda is remembered per context, so the same function instance is passed on each
    // recomposition.
    val isActiveSlot = remember(context) {
        { user: String, slot: String -> TeslaAuthorizationProfiles.directory(context).isActiveSlot(user, slot) }
    }
    val cached = state.cachedMembershipForProfile(environment, phone, isActiveSlot)
    // Keyed on cached, so a new cached entry resets the shown value to that entry evaluated at the
    // current time.
    val cachedSnapshot = remember(cached) { mutableStateOf<MembershipSnapshot?>(cached?.at(Instant.now())) }
    // A change of either key cancels pending delays and restarts the timer. Without a cached entry
    // or a phone expiry it returns early, and the snapshot keeps its initial value.
    LaunchedEffect(cached, phoneSnapshot.expiresAt) {
        val entry = cached ?: return@LaunchedEffect
        val phoneExpiresAt = phoneSnapshot.expiresAt ?: return@LaunchedEffect
        val loadedAt = Instant.now()
        val untilPhoneExpiry = Duration.between(loadedAt, phoneExpiresAt)
        val grace = entry.expiresIn(loadedAt)
        // Re-evaluate the cached entry when it lapses before the phone session does.
        if (grace != null && grace < untilPhoneExpiry) {
            // The extra millisecond makes the wake-up fall after the lapse instant. Example: grace
            // 10 min with the phone expiring in 1 h re-evaluates after about 10 min, then clears
            // at phone expiry. If grace is not shorter, the code goes straight to the clearing
            // delay.
            delay(grace.toMillis() + 1L)
            cachedSnapshot.value = entry.at(Instant.now())
        }
        // The cached entry is only valid while the phone session is.
        delay(Duration.between(Instant.now(), phoneExpiresAt).toMillis().coerceAtLeast(1L))
        cachedSnapshot.value = null
    }
    // A null live value stays null, which makes ownerCenterMembership use the fallback.
    val live = state.profileMembership.live?.let { current ->
        val ownerSession = state.account.profileVinMembershipOwner(environment)?.session
        if (
            !state.accountDisconnecting &&
            state.accountSwitchingVin == null &&
            (current.vehicleSession == null || current.vehicleSession == ownerSession)
        ) {
            current
        } else {
            // The live result is replaced, not dropped. This happens while disconnecting, while
            // switching VIN, or when the live result belongs to another vehicle session. The empty
            // snapshot with vinChecked false stops the fallback from being used and lets the
            // cached overlay apply, subject to the entitlement check in ownerCenterMembership.
            ProfileMembershipLive(MembershipSnapshot(), false)
        }
    }
    return ownerCenterMembership(
        live = live,
        cached = cachedSnapshot.value,
        fallback = state.membership,
    )
}

/**
 * No live value returns fallback. A live value that is VIN-checked or entitled (TRIAL or ACTIVE)
 * wins outright. Otherwise cached overrides live, except that a cached REQUIRED never hides a live
 * EXPIRED. Example: live EXPIRED, unchecked, with cached ACTIVE shows ACTIVE. With cached REQUIRED
 * it shows EXPIRED. With no cache it shows live.
 */
internal fun ownerCenterMembership(
    live: ProfileMembershipLive?,
    cached: MembershipSnapshot?,
    fallback: MembershipSnapshot,
): MembershipSnapshot {
    val liveMembership = live?.membership ?: return fallback
    val isEntitled = liveMembership.state in setOf(MembershipState.TRIAL, MembershipState.ACTIVE)
    val overlay = cached.takeUnless { live.vinChecked || isEntitled } ?: return liveMembership
    val effective = if (
        overlay.state == MembershipState.REQUIRED &&
        liveMembership.state == MembershipState.EXPIRED
    ) {
        null
    } else {
        overlay
    }
    return effective ?: liveMembership
}

internal fun AppUiState.cachedMembershipForProfile(
    environment: String,
    phone: ProfileMembershipPhoneSession?,
    isActiveSlot: (String, String) -> Boolean,
): ProfileVinMembership? {
    // The first gate needs all of the following: the same phone session, meaning user and
    // generation; the same environment; no disconnect or VIN switch in progress; and the cache's
    // profile slot being active for that user. A null phone makes the last test null == true,
    // which is false, so the cache is rejected.
    val cachedMembership = profileMembership.cached?.takeIf {
        it.phone == phone &&
            it.owner.session.environment == environment &&
            !accountDisconnecting &&
            accountSwitchingVin == null &&
            phone?.let { session -> isActiveSlot(session.userId, it.profileSlot) } == true
    } ?: return null
    val currentOwner = account.profileVinMembershipOwner(environment)
    // With a known owner, the cache must belong to that owner, and the owner's VIN must appear in
    // accountVehicles, compared case-insensitively.
    return if (currentOwner != null) {
        cachedMembership.takeIf {
            it.owner == currentOwner && accountVehicles.any { vehicle ->
                vehicle.vin.equals(currentOwner.session.vin, ignoreCase = true)
            }
        }
    } else {
        // Without an owner, the cache survives only before the account is restored, and only while
        // the account is loading or when the error message permits the fallback.
        cachedMembership.takeIf { !accountRestored && (accountLoading || accountErrorMessage.permitsProfileVinMembershipFallback()) }
    }
}

@Composable
internal fun GroupAvatarCarousel() {
    // Six avatars cycle through four image slots; startIndex wraps modulo 6.
    val avatars = remember {
        intArrayOf(
            R.drawable.setting_group_avatar_01,
            R.drawable.setting_group_avatar_02,
            R.drawable.setting_group_avatar_03,
            R.drawable.setting_group_avatar_04,
            R.drawable.setting_group_avatar_05,
            R.drawable.setting_group_avatar_06,
        )
    }
    val startIndex = remember { mutableIntStateOf(0) }
    val progress = remember { Animatable(0f) }

    // Slides the row left by one avatar, then advances the start index and resets.
    LaunchedEffect(Unit) {
        // The first slide starts after 2.2s. After that each cycle is a 520ms slide plus a 1680ms
        // pause, so a step happens every 2.2s.
        delay(2_200)
        while (true) {
            progress.animateTo(1f, tween(durationMillis = 520, easing = FastOutSlowInEasing))
            // The index advances before progress snaps back to 0. The shifted row is therefore
            // redrawn with the next avatars in the same places instead of jumping back to the old
            // ones.
            startIndex.intValue = (startIndex.intValue + 1) % avatars.size
            progress.snapTo(0f)
            delay(1_680)
        }
    }

    // Slots sit 20dp apart and are 28dp wide, so slots 0–2 span exactly 68dp. Slot 3 starts at
    // 60dp and is clipped by the box until the slide moves it to 40dp.
    Box(
        modifier = Modifier
            .size(width = 68.dp, height = 28.dp)
            .clipToBounds(),
        contentAlignment = Alignment.TopStart,
    ) {
        repeat(4) { index ->
            val value = progress.value
            Image(
                painter = painterResource(avatars[(startIndex.intValue + index) % avatars.size]),
                contentDescription = null,
                modifier = Modifier
                    .offset(x = (index * 20 - 20 * value).dp, y = 0.dp)
                    .size(28.dp)
                    .zIndex(index.toFloat())
                    .graphicsLayer {
                        // Slot 0 fades out while slot 3 fades in, so the visible count stays at
                        // three when the slide ends.
                        alpha = when (index) {
                            0 -> 1f - value
                            3 -> value
                            else -> 1f
                        }
                        // The leaving avatar shrinks to 82% as it fades out.
                        val scale = if (index == 0) 1f - value * 0.18f else 1f
                        scaleX = scale
                        scaleY = scale
                    }
                    .clip(RoundedCornerShape(14.dp))
                    .border(1.5.dp, Color.White, RoundedCornerShape(14.dp)),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

internal fun membershipExpiryText(
    membership: MembershipSnapshot,
    subscribed: Boolean,
): String? {
    // The permanent label applies only to a subscribed lifetime product. An unsubscribed lifetime
    // product falls through to the normal expiry handling.
    if (membership.productId == LifetimeMembershipProductId && subscribed) {
        return "永久有效"
    }
    val expiresAt = membership.expiresAt ?: return null
    // A missing startsAt leaves trialDuration null, and the text then shows the date only.
    val trialDuration = membership.startsAt?.let { Duration.between(it, expiresAt) }
    val isTrial =
        membership.state == MembershipState.TRIAL ||
            membership.kind.equals("trial", ignoreCase = true)
    val formatter = (
        if (isTrial && trialDuration != null && !trialDuration.isNegative && !trialDuration.isZero && trialDuration < Duration.ofHours(24)) {
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        } else {
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        }
        )
        .withLocale(Locale.getDefault())
    // Default locale and system zone are read at call time, so the same instant can render
    // differently on different devices.
    val formatted = formatter.format(expiresAt.atZone(ZoneId.systemDefault()))
    // The label is worded as valid-until when subscribed and as expired-on otherwise.
    return if (subscribed) "有效期至 $formatted" else "已于 $formatted 到期"
}

internal fun languageDisplayName(languageTag: String?): String {
    // A null from normalizeLanguageTag and any unlisted tag both show the follow-system label.
    // Several aliases share one display name.
    return when (normalizeLanguageTag(languageTag)) {
        null -> "跟随系统"
        "zh-Hans", "zh-CN" -> "简体中文"
        "en" -> "English"
        "zh-TW", "zh-Hant" -> "繁體中文"
        "de" -> "Deutsch"
        "en-AU" -> "English (Australia)"
        "fr" -> "Français (France)"
        "fr-CA" -> "Français (Canada)"
        "ja" -> "日本語"
        "ko" -> "한국어"
        "nb", "no" -> "Norsk"
        "nl" -> "Nederlands"
        "th" -> "ไทย"
        "tr" -> "Türkçe"
        else -> "跟随系统"
    }
}

private fun shareApp(context: Context, officialWebsiteUrl: String?) {
    // The official URL may be null when the config value was blank.
    launchShareAppSystemShare(context, officialWebsiteUrl)
}

private fun openConfiguredRateUrl(context: Context, url: String) {
    // An unusable URL makes the tap do nothing beyond the haptic already played.
    val target = resolveProfileRateTarget(url, context.packageName) ?: return
    val primary = Intent(Intent.ACTION_VIEW, Uri.parse(target.primaryUrl))
    // startActivity throws when no activity can handle the intent. runCatching turns that into
    // opened = false instead of a crash.
    val opened = runCatching { context.startActivity(primary) }.isSuccess
    if (!opened) {
        // Only market targets carry a fallback, so a failed https target ends here. A failure of
        // the fallback is also swallowed.
        target.fallbackUrl?.let { fallback ->
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallback)))
            }
        }
    }
}

private fun emailDeveloper(context: Context) {
    // ACTION_SENDTO with a mailto URI lets mail apps handle it. The non-ASCII subject is
    // percent-encoded with Uri.encode.
    val mail = Intent(
        Intent.ACTION_SENDTO,
        Uri.parse("mailto:developer@mail.example?subject=${Uri.encode("联系开发者")}"),
    )
    // When no mail app is installed, the exception is swallowed and the tap does nothing.
    runCatching { context.startActivity(mail) }
}

@Preview
@Composable
private fun ProfileScreenParityPreview() {
    // AppUiState is filled positionally, with an active paid membership and a config that sets
    // both website and rate URLs, so the hero and the rate row have data. Whether the hero or the
    // login row shows still depends on PhoneAccountRuntime's state.
    val state =
        AppUiState(
            AppDestination.PROFILE,
            emptyList(),
            AccountSnapshot(
                status = AccountStatus.CONNECTED,
                displayName = "车主",
                selectedVin = "LRW3E7EL0MC456561",
                grantedScopes =
                    setOf(
                        "vehicle_device_data",
                        "vehicle_location",
                        "vehicle_cmds",
                        "vehicle_charging_cmds",
                    ),
                missingScopes = emptySet(),
                teslaSubject = "preview-owner",
                teslaIssuer = "https://auth.tesla.com",
            ),
            emptyList(),
            null,
            true,
            false,
            false,
            false,
            null,
            false,
            MembershipSnapshot(
                state = MembershipState.ACTIVE,
                kind = "paid",
                productId = "com.telnovel.tesla.year",
                startsAt = Instant.parse("2026-09-22T00:00:00Z"),
                expiresAt = Instant.parse("2027-09-22T00:00:00Z"),
            ),
            null,
            PreviewThemeDataRepository().themeData.value,
            EmptyTripRepository().aggregate.value,
            EmptyChargingRepository().summary.value,
            LocalSettingsSnapshot(
                languageTag = "zh-Hans",
            ),
            0.0,
            TeslaOAuthUiState.IDLE,
            null,
            AddressSearchUiState(),
            AddressDetailMapUiState(),
            AddressTeslaSendState.Idle,
            BluetoothAvailability.READY,
            VehiclePairingState.Idle,
            null,
            null,
            false,
            null,
            VehicleControlExecutionState.Idle,
            homeCards = HomeCardsUiState(),
            appConfig =
                AppConfigSnapshot(
                    mapOf(
                        "official_website_url" to "https://www.site.example",
                        "rate_url" to "https://example.com/review",
                    ),
                ),
        )
    // The 104dp bottom padding lets the last rows scroll clear of the tab bar overlaid at the
    // bottom.
    MaodouTheme {
        Box(modifier = Modifier.fillMaxSize()) {
            ProfileScreen(
                state = state,
                contentPadding = PaddingValues(bottom = 104.dp),
                onNavigate = { _: AppRoute -> },
            )
            FloatingHomeTabBar(
                selectedDestination = AppDestination.PROFILE,
                onDestinationSelected = {},
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}
