/*
 * Renders the home screen in portrait and landscape. The top shows a vehicle summary, an
 * announcement and a shortcut capsule, then comes the vehicle stage, then an entry capsule or a
 * row of charging buttons, and below that a horizontal pager of glass cards for vehicle control,
 * live charging, vehicle finder, battery health, tire pressure and page background. NewHomeScreen
 * derives authorization, membership and visibility flags from AppUiState and owns the dialog,
 * editor and hint state holders. It hands all of these by position to NewHomeScreenBoxContent,
 * which lays things out from the box size and passes them on to HomeCardPage for each page. Card
 * taps go back through small routing helpers such as authorizeOrExecute, openChargingDetail and
 * onBatteryCardClick to the navigation and action callbacks. Lifecycle observers and effects close
 * dialogs on pause or stop, keep the screen on in landscape and drive the charging clocks.
 */
package com.telnovel.tesla.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import android.text.format.DateFormat
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.TargetedFlingBehavior
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerSnapDistance
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.FlashOn
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewScreenSizes
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.repeatOnLifecycle
import com.telnovel.tesla.R
import com.telnovel.tesla.data.EmptyChargingRepository
import com.telnovel.tesla.data.EmptyTripRepository
import com.telnovel.tesla.data.PreviewThemeDataRepository
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.BatteryStatus
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingSample
import com.telnovel.tesla.model.ChargingTelemetry
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.model.LocationAvailability
import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.PageBackgroundPreference
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.TirePressureStatus
import com.telnovel.tesla.model.VehicleControlCatalog
import com.telnovel.tesla.model.VehicleRecipeResult
import com.telnovel.tesla.ui.components.AppleLoadingIndicator
import com.telnovel.tesla.ui.components.LocalPageWallpaperBackdrop
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouEditIcon
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouFrostedGlass
import com.telnovel.tesla.ui.components.maodouLiquidGlass
import com.telnovel.tesla.ui.parity.IosAlertDialog
import com.telnovel.tesla.ui.parity.IosToastCenter
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.MaodouTheme
import com.telnovel.tesla.ui.theme.maodouNumberVisualTransformation
import com.telnovel.tesla.vehicleble.BluetoothAvailability
import com.telnovel.tesla.vehicleble.VehiclePairingState
import com.telnovel.tesla.vehiclelab.LabChargingState
import java.io.Closeable
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.comparisons.maxOf
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.text.equals
import kotlin.text.isBlank
import kotlinx.coroutines.delay

/**
 * Miles per kilometre. formatHomeChargingSummary multiplies the range in kilometres by this value
 * when the speed unit is miles per hour, so 80 km becomes 49.7 and is printed with no decimals as
 * "50 mi".
 */
private const val KilometersToMiles = 0.6213711922
/**
 * Shared foreground colour for card text, icons and the selected-thumbnail border. It is internal,
 * so other files in the module use it as well.
 */
internal val HomeWhite = Color(0xFFF3F3F3)
private val HomeMuted = MaodouColors.secondaryText
private val HomeCyan = Color(0xFF2EB7F3)
/**
 * Translucent fill behind background thumbnails, battery metric cells and the finder's horn and
 * light buttons.
 */
private val HomeCell = Color.White.copy(alpha = 0.1f)
/**
 * Default border colour of HomeGlassCard. Only a colour different from this one makes the card add
 * its own 0.5dp border on top of the frosted glass.
 */
internal val HomeBorder = Color.White.copy(alpha = 0.25f)
private val HomeCritical = Color(0xFFFF4A4A)
/**
 * Height shared by the vehicle entry capsule and the charging action buttons, so either row fills
 * the same slot at the same height.
 */
private val HomeVehicleEntryHeight = 40.dp
/**
 * Gap below the status bar inset, used by both the portrait summary column and the shortcut
 * capsule so their tops line up.
 */
private val HomeTopControlInset = 16.dp
val HomeLandscapeControlsTopSpacing = 4.dp
/**
 * The cards sorted by HomeCardId.priority. Pager page n shows orderedHomeCardIds[n], so changing a
 * priority reorders the pages and shifts every page index found here with indexOf, such as the
 * starting page and the live charging focus target.
 */
internal val orderedHomeCardIds: List<HomeCardId> = HomeCardId.entries.sortedBy { it.priority }

/**
 * Creates the home card pager starting on the vehicle control card. At most once per saved state,
 * it may move the pager to the tire pressure card when initialHomeTirePressureFocus asks for it
 * and nothing else has picked a page first.
 */
@Composable
internal fun rememberHomeCardPagerState(
    state: AppUiState
): PagerState {
    // Starting page, and also the page the one-time focus check requires the pager to still be on
    // before it may move.
    val vehicleControlIndex = orderedHomeCardIds.indexOf(HomeCardId.VEHICLE_CONTROL)
    val pagerState = rememberPagerState(
        initialPage = vehicleControlIndex,
        pageCount = { orderedHomeCardIds.size }
    )
    // Saved across recreation, so the one-time focus decision is not replayed after a rotation or
    // state restore. Nothing in this function ever sets it back to false.
    val initialFocusHandled = rememberSaveable { mutableStateOf(false) }
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Read as state so that reaching RESUMED restarts the focus effect below, which waits for that
    // state before acting.
    val lifecycleState by lifecycle.currentStateAsState()
    // Leaving the screen counts as having handled the focus, so returning later never causes a
    // delayed jump to another card.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                initialFocusHandled.value = true
            }
        }
        lifecycle.addObserver(observer)
        // Removes the observer when the lifecycle instance changes or this composable leaves, so
        // the observer does not outlive the screen.
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Once the user interacts with the carousel, the initial focus jump is skipped.
    LaunchedEffect(pagerState) {
        // Runs for as long as this pager state is kept. Only a drag start or a press marks the
        // focus handled; releases and cancels are ignored.
        pagerState.interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is DragInteraction.Start, is PressInteraction.Press -> initialFocusHandled.value = true
            }
        }
    }
    // Holds the owner returned by homeBatteryCapacityOwner for the current API server environment,
    // or null. It is compared below with the owner of the account whose battery data the cards
    // hold.
    val environment = state.account.homeBatteryCapacityOwner(
        environment = ApiServerSelection.environmentName(LocalContext.current)
    )
    // True only when that owner matches the battery account's owner and no vehicle switch,
    // disconnect or expired membership is in progress. It tells initialHomeTirePressureFocus
    // whether tire data may decide the focus.
    val viewingCurrentHomeAccount = environment != null &&
        environment == state.homeCards.batteryAccount?.owner &&
        state.accountSwitchingVin == null &&
        !state.accountDisconnecting &&
        state.membership.state != MembershipState.EXPIRED
    // Null means there is no card to focus yet. The effect then returns without marking the focus
    // handled, so it can still act once tire data arrives.
    val initialTirePressureFocus = initialHomeTirePressureFocus(
        status = state.homeCards.tirePressureStatus,
        batteryVin = state.homeCards.batteryStatus?.vin,
        selectedVin = state.account.selectedVin,
        authorized = viewingCurrentHomeAccount
    )
    // The default page counts as settled only on the HOME destination, with no routes pushed and
    // no vehicle brand name set in the theme data.
    val defaultPageSettled = state.selectedDestination == AppDestination.HOME &&
        state.routeStack.isEmpty() &&
        state.themeData.vehicleBrandName == null
    // Every orientation other than landscape counts as portrait, including an undefined one.
    val isPortrait = LocalConfiguration.current.orientation != Configuration.ORIENTATION_LANDSCAPE
    // A pending charging notification takes precedence over the tire focus. Its id keys the effect
    // and, when present, cancels the jump for good.
    val chargingId = state.homeCards.chargingNotification?.id
    // Re-runs whenever one of these keys changes. The pager's current page and scroll state are
    // read inside the effect but are not keys.
    LaunchedEffect(
        defaultPageSettled,
        lifecycleState,
        isPortrait,
        initialTirePressureFocus,
        chargingId
    ) {
        // Once handled, no later run moves the pager.
        if (initialFocusHandled.value) return@LaunchedEffect
        // If a charging notification exists, the page is not the default, a scroll is running or
        // another page is already shown, the check gives up permanently instead of waiting.
        if (chargingId != null ||
            !defaultPageSettled ||
            pagerState.isScrollInProgress ||
            pagerState.currentPage != vehicleControlIndex
        ) {
            initialFocusHandled.value = true
            return@LaunchedEffect
        }
        // No target yet, so return without marking handled; a later run with tire data can still
        // act.
        val targetCard = initialTirePressureFocus ?: return@LaunchedEffect
        // In landscape or before RESUMED the effect waits and does not give up, because either key
        // changing starts it again.
        if (!isPortrait || !lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) return@LaunchedEffect
        // Marked before scrolling, so a scroll cancelled by a key change is not attempted again.
        initialFocusHandled.value = true
        // initialHomeTirePressureFocus may return another card id. Only TIRE_PRESSURE moves the
        // pager; any other target just ends the check.
        if (targetCard == HomeCardId.TIRE_PRESSURE) {
            pagerState.scrollToPage(orderedHomeCardIds.indexOf(targetCard))
        }
    }
    return pagerState
}

/**
 * Clickable that plays a ContextClick haptic and then runs onClick. The wrapping lambda is
 * remembered per haptic instance and callback, so an unchanged callback keeps an equal modifier
 * between recompositions.
 */
@Composable
private fun Modifier.homeClickable(
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier {
    val hapticFeedback = LocalHapticFeedback.current
    val handleClick = remember(hapticFeedback, onClick) {
        {
            hapticFeedback.performHapticFeedback(HapticFeedbackType.ContextClick)
            onClick()
        }
    }
    // When enabled is false, clickable ignores the tap, so neither the haptic nor onClick runs.
    return clickable(enabled = enabled, onClick = handleClick)
}

/**
 * Top-level home screen. It derives the authorization, membership and visibility flags, owns the
 * dialog, editor and hint state, lays out the size-dependent content inside BoxWithConstraints and
 * draws the price editor and the three alert dialogs above it. carouselState defaults to
 * rememberHomeCardPagerState, so the one-time tire focus applies unless the caller passes its own
 * pager state.
 */
@Composable
internal fun NewHomeScreen(
    state: AppUiState,
    onNavigate: (AppRoute) -> Unit,
    onExecuteControl: (HomeVehicleControlRequest) -> Unit,
    onExecuteChargingAction: (HomeChargingAction) -> Boolean,
    onSaveChargingUnitPrice: (String, Double) -> Unit,
    onChargingFeatureAction: (ChargingFeatureAction) -> Unit = {},
    onHomeChargingNotification: (HomeChargingNotificationAction) -> Boolean = { false },
    onRefreshControls: () -> Unit,
    onRefreshHomeCards: () -> Unit,
    onUpdateBatteryCapacity: (HomeBatteryCapacityRequest) -> Unit,
    onVehicleFinderAction: (VehicleFinderAction) -> Unit,
    onSelectPageBackground: (PageBackgroundPreference) -> Unit,
    onLocationPermissionResult: (Boolean) -> Unit = {},
    onEnterHomeDrivingMode: () -> Unit = {},
    onExitHomeDrivingMode: () -> Unit = {},
    onDrivingRuntimeActivated: () -> Unit = {},
    carouselState: PagerState = rememberHomeCardPagerState(state),
    homeVehicleSnapshotCache: HomeVehicleSnapshotCache<Bitmap> = remember { HomeVehicleSnapshotCache() },
    homeVehicleStartupSelection: HomeVehicleStartupSelection? = null,
    vehicleEntryPresentation: HomeVehicleEntryState? = null,
    persistHintPresentations: Boolean = true,
    vehicleTapHintHostClear: Boolean = false,
    dashboardTransition: HomeDashboardTransitionState? = null,
) {
    val view = LocalView.current
    val hapticFeedback = LocalHapticFeedback.current
    val density = LocalDensity.current
    // Passed to NewHomeScreenBoxContent as hiddenState. There it receives the pixel height of the
    // portrait header column, and it stays 0 until the first measurement.
    val dashboardRefreshTick = remember { mutableStateOf(0) }
    // Walks the ContextWrapper chain to the hosting Activity. It is null when the view is not
    // inside one, and the window-based effects then do nothing.
    val activity = view.context.findHomeActivity()
    // Forces haptic feedback on for the activity's decor view while this screen is composed,
    // because homeClickable's ContextClick depends on it. The earlier setting is restored on
    // dispose; without a decor view there is nothing to restore.
    DisposableEffect(view, activity) {
        val decorView = activity?.window?.decorView
        val previousHapticFeedbackEnabled = decorView?.isHapticFeedbackEnabled
        decorView?.isHapticFeedbackEnabled = true
        onDispose {
            previousHapticFeedbackEnabled?.let { decorView?.isHapticFeedbackEnabled = it }
        }
    }
    val selectedTheme = rememberSelectedDashboardThemeId()
    // Home counts as visible only on the HOME destination, with an empty route stack and no busy
    // dashboard transition. Most automatic behaviour below, such as opening editors, dialogs and
    // finder location requests, is gated on this flag.
    val homeVisible = state.routeStack.isEmpty() &&
        state.selectedDestination == AppDestination.HOME &&
        dashboardTransition?.busy != true
    // Checks the default locale's country, not its language: zh_TW gives false and en_CN gives
    // true. The result reaches HomeShortcutCapsule as navigationEnabled, so the navigation
    // shortcut is tappable only when it is true.
    val appIsZh = Locale.getDefault().country.equals("CN", ignoreCase = true)
    // A trial counts as active membership. EXPIRED and every other state do not.
    val membershipActive = state.membership.state in setOf(MembershipState.ACTIVE, MembershipState.TRIAL)
    val membershipExpired = state.membership.state == MembershipState.EXPIRED
    // State of the entry capsule, resolved from the account, the stored vehicle key and Bluetooth
    // availability.
    val vehicleEntryState = resolveHomeVehicleEntryState(
        state.account,
        state.storedVehicleKey,
        state.bluetoothAvailability,
    )
    // Vehicle commands need a connected account that needs no device authorization, has a
    // non-blank issuer and was granted the vehicle_cmds scope.
    val vehicleCommandsAuthorized = state.account.status == AccountStatus.CONNECTED &&
        !state.account.requiresDeviceAuthorization &&
        !state.account.teslaIssuer.isNullOrBlank() &&
        state.account.grantedScopes.contains("vehicle_cmds")
    // Adds the account's command capability, a non-blank subject and no switch or disconnect in
    // progress. This flag reaches HomeCardPage as vehicleReady and gates the vehicle control card.
    val vehicleControlsEnabled = vehicleCommandsAuthorized &&
        state.account.canIssueVehicleCommands &&
        !state.account.teslaSubject.isNullOrBlank() &&
        state.accountSwitchingVin == null &&
        !state.accountDisconnecting
    // Saved flag for the full-charge calibration notice dialog. The battery card's detail tap sets
    // it through HomeCardPage's batteryDetailOpen.
    val showHomeNoticeDialog = rememberSaveable { mutableStateOf(false) }
    val orientation = LocalConfiguration.current.orientation
    // True in portrait. It reaches onBatteryCardClick as its second check, so the capacity editor
    // can only open in portrait.
    val showSharedWhiteVehicle = orientation != Configuration.ORIENTATION_LANDSCAPE

    // The battery capacity owner is only offered on the visible portrait home page of a usable account.
    val batteryCapacityOwner = state.account.homeBatteryCapacityOwner(
        ApiServerSelection.environmentName(view.context),
    ).takeUnless {
        // takeUnless discards the owner when any of these holds, so the capacity dialog below
        // cannot appear on a hidden, expired, switching, disconnecting or landscape screen.
        !homeVisible ||
            membershipExpired ||
            state.accountDisconnecting ||
            state.accountSwitchingVin != null ||
            !showSharedWhiteVehicle
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the owner, so a different owner, or null, gets a fresh false flag. A request made
    // for one vehicle therefore never opens the dialog for another.
    val batteryCapacityDialogRequested = remember(batteryCapacityOwner) { mutableStateOf(false) }
    // Needs both the request and a current owner, so losing the owner hides the dialog even while
    // the request flag stays true.
    val showBatteryCapacityDialog = batteryCapacityDialogRequested.value && batteryCapacityOwner != null
    // ON_STOP closes the capacity dialog, so it is not shown again when the app returns. The
    // observer is registered again whenever the lifecycle or the owner changes.
    DisposableEffect(lifecycle, batteryCapacityOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                batteryCapacityDialogRequested.value = false
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }
    // Saved flag for the dialog shown when there is no charging record. openChargingPriceEditor
    // and openChargingDetail set it when the session has no event id.
    val showHomeHintDialog = rememberSaveable { mutableStateOf(false) }
    // Text and error of the capacity field. Both reset to empty and null whenever the owner
    // changes, and onBatteryCardClick prefills them before opening the dialog.
    val batteryCapacityInput = remember(batteryCapacityOwner) { mutableStateOf("") }
    val batteryCapacityError = remember(batteryCapacityOwner) { mutableStateOf<String?>(null) }
    // Saved flag flipped by tapping the vehicle summary's energy row. It reaches
    // resolveHomeVehicleSummary as one of its inputs through startupState.
    val homeHintDismissed = rememberSaveable { mutableStateOf(false) }
    // The device data scope alone. It gates the battery and tire cards, where it arrives as
    // batteryVehicleReady.
    val vehicleDataAuthorized = state.account.hasNewHomeScopes(arrayOf("vehicle_device_data"), true)
    // Live charging needs both the device data scope and the charging command scope.
    val chargingAuthorized = state.account.hasNewHomeScopes(
        arrayOf("vehicle_device_data", "vehicle_charging_cmds"),
        true,
    )
    // The current live charging session, if any. The price editor, the charging card and the
    // notification price flow all depend on it.
    val session = state.homeCards.liveCharging.status?.session
    val chargingNotification = state.homeCards.chargingNotification
    // Page the pager scrolls to when a charging notification asks for focus.
    val liveChargingPage = orderedHomeCardIds.indexOf(HomeCardId.LIVE_CHARGING)
    // Id of the notification whose price editor was opened by NewHomeScreenBoxContent, or null. It
    // is not saved, so recreation forgets it.
    val notificationPriceEditorId = remember { mutableStateOf<Long?>(null) }
    // Keyed on the account identity, the selected vehicle and the session id, so a change to any
    // of them resets the flag and closes the manually opened price editor.
    val priceEditorOpen = rememberSaveable(
        state.account.teslaIssuer,
        state.account.teslaSubject,
        state.account.selectedVin,
        session?.eventId,
    ) { mutableStateOf(false) }
    // The finder needs both the device data scope and the location scope.
    val finderAuthorized = state.account.hasNewHomeScopes(
        arrayOf("vehicle_device_data", "vehicle_location"),
        false,
    )
    // Last settled page seen by the effect below. Starting at the current page means the initial
    // page alone never enables the finder's location entry.
    val previousSettledPage = remember { mutableStateOf(carouselState.settledPage) }
    // Whether landing on the finder card may ask for the phone location right away. HomeCardPage
    // receives it as finderReadyState.
    val finderLocationEntryAllowed = remember { mutableStateOf(false) }
    val notificationNeedsFocus = chargingNotification?.needsFocus == true
    // Location entry for the finder card is re-evaluated each time the carousel settles on a new page.
    LaunchedEffect(homeVisible, carouselState.isScrollInProgress, carouselState.settledPage, notificationNeedsFocus) {
        // A notification that needs focus withdraws the permission at once, even in the middle of
        // a scroll.
        if (notificationNeedsFocus) {
            finderLocationEntryAllowed.value = false
        }
        // Evaluated only when a scroll has ended on a page other than the last one, so scrolling
        // without landing on a new page leaves the flag as it was.
        if (!carouselState.isScrollInProgress && previousSettledPage.value != carouselState.settledPage) {
            // Becomes true only when landing on the finder page with every condition met. Landing
            // on any other page sets it to false.
            finderLocationEntryAllowed.value = !notificationNeedsFocus &&
                homeVisible &&
                state.accountRestored &&
                finderAuthorized &&
                membershipActive &&
                !state.account.selectedVin.isNullOrBlank() &&
                orderedHomeCardIds[carouselState.settledPage] == HomeCardId.VEHICLE_FINDER
            previousSettledPage.value = carouselState.settledPage
        }
    }
    // At most one page per fling, and a drag past 15% of a page is enough to snap to the
    // neighbouring page.
    val flingBehavior = PagerDefaults.flingBehavior(
        state = carouselState,
        pagerSnapDistance = PagerSnapDistance.atMost(1),
        snapPositionalThreshold = 0.15f,
    )
    // BoxWithConstraints supplies maxWidth and maxHeight, which the layout uses for orientation,
    // scaling and card width.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Arguments are matched by position, not by name. For example, notificationNeedsFocus
        // fills isWide, homeVisible fills hasAccountBinding, showBatteryCapacityDialog fills
        // isSubscribed and homeHintDismissed fills startupState, so reordering either list changes
        // behaviour.
        NewHomeScreenBoxContent(
            chargingNotification,
            notificationNeedsFocus,
            homeVisible,
            carouselState,
            liveChargingPage,
            onHomeChargingNotification,
            chargingAuthorized,
            showBatteryCapacityDialog,
            session,
            state,
            membershipActive,
            vehicleEntryState,
            onDrivingRuntimeActivated,
            vehicleEntryPresentation,
            persistHintPresentations,
            view,
            onNavigate,
            onExitHomeDrivingMode,
            activity,
            density,
            vehicleTapHintHostClear,
            homeVehicleStartupSelection,
            dashboardTransition,
            selectedTheme,
            homeVehicleSnapshotCache,
            appIsZh,
            onExecuteChargingAction,
            onEnterHomeDrivingMode,
            flingBehavior,
            finderLocationEntryAllowed,
            priceEditorOpen,
            showHomeNoticeDialog,
            showHomeHintDialog,
            notificationPriceEditorId,
            homeHintDismissed,
            dashboardRefreshTick,
            vehicleControlsEnabled,
            membershipExpired,
            onRefreshControls,
            onExecuteControl,
            onChargingFeatureAction,
            hapticFeedback,
            finderAuthorized,
            vehicleCommandsAuthorized,
            onVehicleFinderAction,
            onLocationPermissionResult,
            vehicleDataAuthorized,
            onRefreshHomeCards,
            showSharedWhiteVehicle,
            lifecycle,
            batteryCapacityOwner,
            batteryCapacityInput,
            batteryCapacityError,
            batteryCapacityDialogRequested,
            onSelectPageBackground,
        )
    }
    // The notification editor id counts only while it still equals the id held in homeCards. A
    // stale id is ignored at once, before the effect below clears it.
    val activePriceEditorId = notificationPriceEditorId.value
        ?.takeIf { it == state.homeCards.notificationPriceEditorId }
    // Clears the notification editor id when home is hidden or when the id in homeCards has moved
    // on.
    LaunchedEffect(homeVisible, state.homeCards.notificationPriceEditorId) {
        if (!homeVisible || state.homeCards.notificationPriceEditorId != notificationPriceEditorId.value) {
            notificationPriceEditorId.value = null
        }
    }
    // One editor serves both entry points: the manual flag from the charging card and a
    // notification id. Either way it needs home visible, charging scopes and a live session.
    if ((priceEditorOpen.value || activePriceEditorId != null) && homeVisible && chargingAuthorized && session != null) {
        ChargingUnitPriceEditor(
            session,
            state.dataCenter.pricingSaveState,
            state.dataCenter.pricingSaveError,
            {
                // Dismiss closes whichever entry opened the editor, checking the notification id
                // first.
                if (activePriceEditorId != null) {
                    notificationPriceEditorId.value = null
                } else {
                    priceEditorOpen.value = false
                }
            },
            { price ->
                onSaveChargingUnitPrice(session.eventId, price)
                // Saving clears only the notification id. The manual flag is not changed here.
                if (activePriceEditorId != null) {
                    notificationPriceEditorId.value = null
                }
            },
        )
    }
    // Calibration notice dialog, opened by tapping the battery card when no error is shown. Its
    // button only closes it.
    if (showHomeNoticeDialog.value) {
        IosAlertDialog(
            onDismissRequest = { showHomeNoticeDialog.value = false },
            confirmButton = { PriceDialogConfirmButton(showHomeNoticeDialog) },
            title = { HomeNoticeDialogTitle() },
            text = { HomeNoticeDialogText() },
        )
    }
    // The owner is checked again here so CapacitySaveButton receives it as non-null.
    if (showBatteryCapacityDialog && batteryCapacityOwner != null) {
        IosAlertDialog(
            onDismissRequest = { batteryCapacityDialogRequested.value = false },
            confirmButton = {
                CapacitySaveButton(
                    showCapacityDialog = batteryCapacityDialogRequested,
                    lifecycle = lifecycle,
                    capacityValue = batteryCapacityInput,
                    capacityError = batteryCapacityError,
                    onViewAction = onUpdateBatteryCapacity,
                    activeControlOwner = batteryCapacityOwner,
                )
            },
            dismissButton = { CapacityCancelButton(batteryCapacityDialogRequested) },
            title = { BatteryCapacityDialogTitle() },
            text = { CapacityInputSection(batteryCapacityInput, batteryCapacityError) },
        )
    }
    // No-record dialog, opened from the charging card when the session has no event id.
    if (showHomeHintDialog.value) {
        IosAlertDialog(
            onDismissRequest = { showHomeHintDialog.value = false },
            confirmButton = { PriceDialogConfirmButton(showHomeHintDialog) },
            text = { HomeHintDialogText() },
        )
    }
}

/**
 * With a run, dismisses the landscape hint for the dashboard and opens the run. Without one, shows
 * a toast and opens the theme catalog so the user can pick a dashboard.
 */
private fun onDashboardSelected(presentation: HomeLandscapeHintPresentation, onOpenRoute: (AppRoute) -> Unit, run: AppRoute.DashboardRun?) {
    if (run != null) {
        presentation.dismissForDashboard()
        onOpenRoute(run)
    } else {
        IosToastCenter.show("请先收藏一个可用的仪表盘")
        onOpenRoute(AppRoute.ThemeCatalog)
    }
}

// Runs the fallback when requested; otherwise opens the target for members and the membership page for everyone else.
private fun openMembershipOrRoute(
    useFallback: Boolean,
    onOpenRoute: (AppRoute) -> Unit,
    isMember: Boolean,
    onFallback: () -> Unit,
    target: AppRoute,
) {
    if (!useFallback) {
        onOpenRoute(if (isMember) target else AppRoute.Membership)
        return
    }
    onFallback()
}

/**
 * Holds a KeepScreenOnWindowLease only while keepOn is true and the activity has a window, and
 * closes it on dispose. Without a lease, the dispose does nothing.
 */
private fun keepScreenOnDisposer(scope: DisposableEffectScope, keepOn: Boolean, activity: Activity?): DisposableEffectResult {
    var lease: Closeable? = null
    if (keepOn && activity != null) {
        activity.window?.let { w -> lease = KeepScreenOnWindowLease.acquire(w) }
    }
    return scope.onDispose { lease?.close() }
}

private fun setContainerHeight(containerHeight: MutableState<Int>, height: Int) {
    containerHeight.value = height
}

private fun isExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun setExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

/**
 * Sets now to the current time once a second until it is no longer before endAt. For an end 3
 * seconds away it ticks about three times and stops, so the remaining-time text stops at the end.
 * Cancelling the caller's coroutine stops it at the delay.
 */
private suspend fun homeVehicleSummaryTicker(endAt: Instant, now: MutableState<Instant>) {
    while (now.value.isBefore(endAt)) {
        delay(1_000)
        now.value = Instant.now()
    }
}

/**
 * Accessibility for a vehicle control: a labelled button, also marked disabled when enabled is
 * false.
 */
private fun Modifier.vehicleControlSemantics(label: String, enabled: Boolean = true): Modifier = semantics {
    contentDescription = label
    role = Role.Button
    if (!enabled) disabled()
}

/**
 * Takes the first of BatteryLevel or Soc that is a Number, then rounds it. The 0 to 100 check runs
 * after that pick, so BatteryLevel 120 with Soc 80 gives null rather than 80; 79.5 becomes 80.
 */
private val BatteryStatus.batteryPercent: Int?
    get() = listOf("BatteryLevel", "Soc").firstNotNullOfOrNull { (values[it] as? Number)?.toDouble() }
        ?.takeIf { it.isFinite() && it in 0.0..100.0 }?.roundToInt()

/**
 * Takes the first of the three keys holding a finite, non-negative number and multiplies it by
 * 1.609344, the kilometres in a mile. An invalid value falls through to the next key, so
 * RatedRange −1 with EstBatteryRange 200 gives about 321.9.
 */
private val BatteryStatus.rangeKm: Double?
    get() = listOf("RatedRange", "EstBatteryRange", "IdealBatteryRange")
        .firstNotNullOfOrNull { (values[it] as? Number)?.toDouble()?.takeIf { v -> v.isFinite() && v >= 0.0 } }
        ?.times(1.609344)

/**
 * Stores the measured height in pixels, not dp.
 */
private fun containerSizeChangeCallback(containerHeight: MutableState<Int>) = { size: IntSize -> setContainerHeight(containerHeight, size.height) }

private fun expandToggleCallback(expanded: MutableState<Boolean>) = { setExpanded(expanded, !isExpanded(expanded)) }

/**
 * Ignores taps while a dashboard transition is busy. Otherwise it routes through
 * openMembershipOrRoute to the dashboard run for runId.
 */
private fun dashboardItemCallback(
    dashboardTransition: HomeDashboardTransitionState?,
    runId: String,
    useFallback: Boolean,
    onOpenRoute: (AppRoute) -> Unit,
    isMember: Boolean,
    onFallback: () -> Unit,
) = {
    if (dashboardTransition?.busy != true) openMembershipOrRoute(useFallback, onOpenRoute, isMember, onFallback, AppRoute.DashboardRun(runId))
}

/**
 * Fades controls with the dashboard transition's controlsAlpha, fully opaque when there is no
 * transition.
 */
private fun rememberControlsGraphicsLayerBlock(dashboardTransition: HomeDashboardTransitionState?) = { layer: GraphicsLayerScope ->
    layer.alpha = dashboardTransition?.controlsAlpha ?: 1f
}

private fun rememberAppearanceClickHandler(onOpenRoute: (AppRoute) -> Unit) = { onOpenRoute(AppRoute.VehicleAppearance) }

private fun searchClickHandler(onOpenRoute: (AppRoute) -> Unit) = { onOpenRoute(AppRoute.AddressSearch) }

/**
 * Same alpha rule as rememberControlsGraphicsLayerBlock, used for the shortcut capsule.
 */
private fun rememberSecondaryControlsGraphicsLayerBlock(dashboardTransition: HomeDashboardTransitionState?) = { layer: GraphicsLayerScope ->
    layer.alpha = dashboardTransition?.controlsAlpha ?: 1f
}

/**
 * Same alpha rule, used for the bottom control row.
 */
private fun rememberTertiaryControlsGraphicsLayerBlock(dashboardTransition: HomeDashboardTransitionState?) = { layer: GraphicsLayerScope ->
    layer.alpha = dashboardTransition?.controlsAlpha ?: 1f
}

/**
 * Sends HomeChargingAction.OpenPort. It backs the unlock charge port button.
 */
private fun OpenPortHandler(launchChargingAction: (HomeChargingAction) -> Unit) = { launchChargingAction(HomeChargingAction.OpenPort) }

private fun chargingActionHandler(launchChargingAction: (HomeChargingAction) -> Unit) = { action: HomeChargingAction -> launchChargingAction(action) }

/**
 * Maps the entry state, membership and in-flight flag through homeVehicleEntryAction to a single
 * action and performs it; NONE does nothing.
 */
private fun vehicleEntryClickCallback(
    state: HomeVehicleEntryState,
    isMember: Boolean,
    isVehicleEntryRequesting: Boolean,
    onOpenRoute: (AppRoute) -> Unit,
    context: View,
    enterHomeDrivingMode: () -> Unit,
    selectedDashboardRunId: String,
    useFallback: Boolean,
    onFallback: () -> Unit,
) = {
    val action = homeVehicleEntryAction(state, isMember, isVehicleEntryRequesting)
    when (action) {
        // Opens vehicle authorization asking for the vehicle_device_data scope, with the other two
        // route arguments passed as written.
        HomeVehicleEntryAction.OPEN_AUTHORIZATION_MANAGEMENT -> onOpenRoute(
            AppRoute.VehicleAuthorization(
                setOf("vehicle_device_data"),
                "home_vehicle_data",
                true,
            )
        )
        // Opens the system app details settings page for this package, where the app's permissions
        // can be changed.
        HomeVehicleEntryAction.OPEN_APP_SETTINGS -> {
            context.context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${context.context.packageName}")
                }
            )
        }
        HomeVehicleEntryAction.OPEN_MEMBERSHIP -> onOpenRoute(AppRoute.Membership)
        HomeVehicleEntryAction.ENTER_HOME_DRIVING_MODE -> enterHomeDrivingMode()
        // Dashboard opening follows the same fallback and membership rule as
        // dashboardItemCallback, aimed at the selected run id.
        HomeVehicleEntryAction.OPEN_DASHBOARD -> openMembershipOrRoute(
            useFallback = useFallback,
            onOpenRoute = onOpenRoute,
            isMember = isMember,
            onFallback = onFallback,
            target = AppRoute.DashboardRun(selectedDashboardRunId),
        )
        HomeVehicleEntryAction.NONE -> Unit
    }
}

private fun rememberEndControlsGraphicsLayerBlock(dashboardTransition: HomeDashboardTransitionState?) = { layer: GraphicsLayerScope ->
    layer.alpha = dashboardTransition?.controlsAlpha ?: 1f
}

private fun rememberFooterControlsGraphicsLayerBlock(dashboardTransition: HomeDashboardTransitionState?) = { layer: GraphicsLayerScope ->
    layer.alpha = dashboardTransition?.controlsAlpha ?: 1f
}

/**
 * Stable id of the card shown on the given page index.
 */
private fun homeCardStableId(index: Int): Any = orderedHomeCardIds[index].stableId

/**
 * Slides the cards horizontally by the transition's cardX, or not at all when there is no
 * transition.
 */
private fun rememberCardGraphicsLayerBlock(dashboardTransition: HomeDashboardTransitionState?) = { layer: GraphicsLayerScope ->
    layer.translationX = dashboardTransition?.cardX ?: 0f
}

// Builds the page content of the horizontal pager, choosing and wiring the home card for each index.
@Composable
private fun PagerScope.HomeCardPage(
    state: AppUiState,
    vehicleReady: Boolean,
    needsMembership: Boolean,
    cardWidth: Dp,
    onNavigate: (AppRoute) -> Unit,
    onAccountAction: () -> Unit,
    view: View,
    onControlAction: (HomeVehicleControlRequest) -> Unit,
    hasCharging: Boolean,
    chargingEvent: ChargingEvent?,
    chargingSheetOpen: MutableState<Boolean>,
    chargingPending: MutableState<Boolean>,
    chargingAvailable: Boolean,
    onChargingAction: (ChargingFeatureAction) -> Unit,
    presentation: HomeVehicleSummaryPresentation,
    haptics: HapticFeedback,
    onSetLimit: (HomeChargingAction) -> Boolean,
    hasVehicle: Boolean,
    finderLinked: Boolean,
    pagerState: PagerState,
    selectedVinReady: Boolean,
    locationPending: Boolean,
    onFinderAction: (VehicleFinderAction) -> Unit,
    onFinderOpen: (Boolean) -> Unit,
    batteryVehicleReady: Boolean,
    tireShown: Boolean,
    onBatteryAction: () -> Unit,
    batteryDetailOpen: MutableState<Boolean>,
    batteryNotificationsOn: Boolean,
    lifecycle: Lifecycle,
    controlOwner: HomeControlOwner?,
    batteryPromptState: MutableState<String>,
    batteryRetryState: MutableState<String?>,
    batteryTimerState: MutableState<Boolean>,
    onPageBackgroundChange: (PageBackgroundPreference) -> Unit,
    finderReadyState: MutableState<Boolean>,
    cardIndex: Int,
) {
    // Values arrive here by position from NewHomeScreenBoxContent. For example, needsMembership
    // carries membershipExpired, chargingSheetOpen the no-record dialog flag, chargingPending the
    // manual price editor flag and batteryDetailOpen the calibration notice flag.
    when (orderedHomeCardIds[cardIndex]) {
        HomeCardId.VEHICLE_CONTROL -> {
            // Header tap on the control card. Expired membership goes to membership, a switch or
            // disconnect in progress does nothing, a card without control readiness goes to
            // vehicle management, and otherwise the full controls open.
            val openVehicleControls = remember(needsMembership, onNavigate, state, vehicleReady) {
                {
                    when {
                        needsMembership -> onNavigate(AppRoute.Membership)
                        state.accountSwitchingVin != null || state.accountDisconnecting -> Unit
                        !vehicleReady -> onNavigate(AppRoute.VehicleManagement)
                        else -> onNavigate(AppRoute.VehicleControls)
                    }
                }
            }
            // Each control tap goes through authorizeOrExecute, which checks membership, an owner
            // for the environment and whether the control needs membership before sending it.
            val openControlAction = remember(needsMembership, onNavigate, state, view, onControlAction) {
                { control: RenderedVehicleControl ->
                    authorizeOrExecute(needsMembership, onNavigate, state, view, onControlAction, control)
                }
            }
            VehicleControlHomeCard(
                state,
                vehicleReady,
                needsMembership,
                cardWidth,
                openVehicleControls,
                onAccountAction,
                openControlAction,
            )
        }

        HomeCardId.LIVE_CHARGING -> {
            val issuerIdentity = state.account.teslaIssuer
            val subjectIdentity = state.account.teslaSubject
            val selectedVinIdentity = state.account.selectedVin
            val authorizationGeneration = state.account.authorizationGeneration
            // Keyed on issuer, subject, selected vehicle and authorization generation. Any change
            // discards the card's remembered state, including its charge limit editor and clock.
            key(
                issuerIdentity,
                subjectIdentity,
                selectedVinIdentity,
                authorizationGeneration,
            ) {
                val liveCharging = state.homeCards.liveCharging
                val speedUnit = state.settings.speedUnit
                val vehicleControlExecutionState = state.vehicleControlExecutionState
                val homeChargingActionPending = state.homeChargingActionPending
                // Price chip tap. Without charging scopes it goes to vehicle management, without a
                // session id it shows the no-record dialog, and otherwise it opens the manual
                // price editor.
                val openChargingSheet = remember(
                    hasCharging,
                    onNavigate,
                    chargingEvent,
                    chargingSheetOpen,
                    chargingPending,
                ) {
                    { openChargingPriceEditor(hasCharging, onNavigate, chargingEvent, chargingSheetOpen, chargingPending) }
                }
                // Card tap, handed to openChargingDetail together with home visibility, charging
                // scopes and the no-record dialog flag.
                val openChargingDetailAction = remember(
                    chargingAvailable,
                    state,
                    hasCharging,
                    onNavigate,
                    chargingEvent,
                    onChargingAction,
                    chargingSheetOpen,
                ) {
                    {
                        openChargingDetail(
                            chargingAvailable,
                            state,
                            hasCharging,
                            onNavigate,
                            chargingEvent,
                            onChargingAction,
                            chargingSheetOpen,
                        )
                    }
                }
                // Plays a haptic on each limit change and then sends the limit. The Boolean result
                // of onSetLimit is returned to the caller.
                val setChargingLimit = remember(haptics, onSetLimit) {
                    { limit: Int ->
                        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                        onSetLimit(HomeChargingAction.SetLimit(limit))
                    }
                }
                LiveChargingHomeCard(
                    liveCharging,
                    hasCharging,
                    speedUnit,
                    cardWidth,
                    openChargingSheet,
                    openChargingDetailAction,
                    presentation,
                    vehicleControlExecutionState,
                    homeChargingActionPending,
                    setChargingLimit,
                )
            }
        }

        HomeCardId.VEHICLE_FINDER -> {
            val finderCardState = state.homeCards.vehicleFinder
            // Any vehicle command that is executing disables the finder's horn and flash buttons.
            val finderExecuting = state.vehicleControlExecutionState is VehicleControlExecutionState.Executing
            val finderAccuracyLimit = finderLocationAccuracyLimit(state.appConfig)
            // The finder may track the phone only while home is visible, the account is restored,
            // this exact page is current and not scrolling, finder scopes are granted (hasVehicle)
            // and membership is active (selectedVinReady).
            val runtimePageVisible = chargingAvailable &&
                state.accountRestored &&
                pagerState.currentPage == cardIndex &&
                !pagerState.isScrollInProgress &&
                hasVehicle &&
                selectedVinReady
            val activeFinderVin = state.account.selectedVin
            // Location is available only when a vehicle is also selected.
            val finderLocationAvailable = runtimePageVisible && !activeFinderVin.isNullOrBlank()
            // Asking for location on entry needs the landing flag from NewHomeScreen and no
            // pending notification focus.
            val finderLocationPromptVisible = finderReadyState.value && !locationPending
            val setPhoneTracking = remember(onFinderAction) {
                { enabled: Boolean -> onFinderAction(VehicleFinderAction.SetPhoneTracking(enabled)) }
            }
            val requestPhoneLocation = remember(onFinderAction) {
                { onFinderAction(VehicleFinderAction.RequestPhoneLocation) }
            }
            // Card tap. Expired membership goes to membership, missing finder scopes go to vehicle
            // management, and otherwise the full finder page opens.
            val openVehicleFinderAction = remember(needsMembership, onNavigate, hasVehicle) {
                {
                    when {
                        needsMembership -> onNavigate(AppRoute.Membership)
                        !hasVehicle -> onNavigate(AppRoute.VehicleManagement)
                        else -> onNavigate(AppRoute.VehicleFinder)
                    }
                }
            }
            // Refresh label tap. With command authorization and finder scopes it asks for a fresh
            // vehicle location; otherwise it goes to vehicle management.
            val refreshFinderLocation = remember(needsMembership, onNavigate, finderLinked, hasVehicle, onFinderAction) {
                {
                    when {
                        needsMembership -> onNavigate(AppRoute.Membership)
                        finderLinked && hasVehicle -> onFinderAction(VehicleFinderAction.RefreshLocation)
                        else -> onNavigate(AppRoute.VehicleManagement)
                    }
                }
            }
            // Horn and lights are sent only with command authorization. The finder scopes are not
            // checked again here.
            val dispatchFinderAction = remember(needsMembership, onNavigate, finderLinked, onFinderAction) {
                { action: VehicleFinderAction ->
                    when {
                        needsMembership -> onNavigate(AppRoute.Membership)
                        !finderLinked -> onNavigate(AppRoute.VehicleManagement)
                        else -> onFinderAction(action)
                    }
                }
            }
            VehicleFinderHomeCard(
                finderCardState,
                hasVehicle,
                needsMembership,
                finderLinked,
                finderExecuting,
                cardWidth,
                finderAccuracyLimit,
                finderLocationAvailable,
                finderLocationPromptVisible,
                setPhoneTracking,
                onFinderOpen,
                requestPhoneLocation,
                openVehicleFinderAction,
                refreshFinderLocation,
                dispatchFinderAction,
            )
        }

        HomeCardId.BATTERY_HEALTH -> {
            val batteryStatus = state.homeCards.batteryStatus
            val batteryCardLoading = state.homeCards.batteryLoading
            val batteryCardHasError = state.homeCards.batteryError != null
            // Battery card tap. Expired membership goes to membership, missing device data scope
            // goes to vehicle management, an error triggers a retry, and otherwise the calibration
            // notice dialog opens.
            val openBatteryDetailAction = remember(needsMembership, onNavigate, batteryVehicleReady, state, onBatteryAction, batteryDetailOpen) {
                {
                    when {
                        needsMembership -> onNavigate(AppRoute.Membership)
                        !batteryVehicleReady -> onNavigate(AppRoute.VehicleManagement)
                        state.homeCards.batteryError != null -> onBatteryAction()
                        else -> { batteryDetailOpen.value = true }
                    }
                }
            }
            // Tap on the capacity bars. It goes to onBatteryCardClick, which may prefill and open
            // the capacity dialog.
            val openBatteryHealthAction = remember(
                chargingAvailable,
                batteryNotificationsOn,
                state,
                lifecycle,
                needsMembership,
                onNavigate,
                controlOwner,
                haptics,
                batteryPromptState,
                batteryRetryState,
                batteryTimerState,
            ) {
                {
                    onBatteryCardClick(
                        chargingAvailable,
                        batteryNotificationsOn,
                        state,
                        lifecycle,
                        needsMembership,
                        onNavigate,
                        controlOwner,
                        haptics,
                        batteryPromptState,
                        batteryRetryState,
                        batteryTimerState,
                    )
                }
            }
            BatteryHealthHomeCard(
                batteryStatus,
                batteryVehicleReady,
                needsMembership,
                batteryCardLoading,
                batteryCardHasError,
                tireShown,
                cardWidth,
                openBatteryDetailAction,
                openBatteryHealthAction,
            )
        }
        HomeCardId.TIRE_PRESSURE -> {
            val tireStatus = state.homeCards.tirePressureStatus
            val batteryCardLoading = state.homeCards.batteryLoading
            val batteryCardHasError = state.homeCards.batteryError != null
            // Tire card tap. It goes to membership or vehicle management as needed, retries when
            // the battery fetch failed, and does nothing otherwise; the tire card shares the
            // battery loading and error flags.
            val openTireDetailAction = remember(needsMembership, onNavigate, batteryVehicleReady, state, onBatteryAction) {
                {
                    onBatteryErrorClick(
                        needsMembership,
                        onNavigate,
                        batteryVehicleReady,
                        state,
                        onBatteryAction,
                    )
                }
            }
            TirePressureHomeCard(
                tireStatus,
                batteryVehicleReady,
                needsMembership,
                batteryCardLoading,
                batteryCardHasError,
                tireShown,
                cardWidth,
                openTireDetailAction,
            )
        }

        // Background picker, the only card that ignores membership and authorization.
        HomeCardId.PAGE_BACKGROUND -> PageBackgroundHomeCard(
            preference = state.settings.pageBackground,
            width = cardWidth,
            onSelect = onPageBackgroundChange,
        )
    }
}

// Home screen card for picking a page background. The options are the built-in default,
// the backgrounds from the repository catalog and, if set, the custom image; they are laid out in a grid.
@Composable
internal fun PageBackgroundHomeCard(
    preference: PageBackgroundPreference,
    width: Dp,
    onSelect: (PageBackgroundPreference) -> Unit,
    isolatedPreview: Boolean = false,
) {
    val appContext = LocalContext.current.applicationContext
    // There is no repository in isolated previews, so the grid then shows only the built-in option
    // and any custom image.
    val repository = remember(appContext, isolatedPreview) {
        if (isolatedPreview) null else PageBackgroundRuntime.repository(appContext)
    }
    // Collected on every composition; null when there is no repository.
    val repositoryState = repository?.state?.collectAsState()?.value
    // Generation of the change bus, which publish() increases. It is added into each tile's
    // contentVersion, so thumbnails are decoded again after a change.
    val generation = if (isolatedPreview) 0 else PageBackgroundChangeBus.generation.collectAsState().value.toInt()
    // Refreshes only from IDLE, so a load in any other phase is not started again when the
    // selected option changes.
    LaunchedEffect(repository, preference.optionId) {
        if (repository != null && repository.state.value.phase == PageBackgroundRepositoryPhase.IDLE) {
            repository.refresh(preference.optionId)
        }
    }
    // Built-in option first, then catalog entries, then the custom image. The grid keys tiles by
    // id, so ids must be distinct across all three, or LazyVerticalGrid throws on duplicate keys.
    val options = buildList {
        add(builtInPageBackgroundOptions().first())
        // A catalog tile's version moves when either the repository's asset generation or the bus
        // generation moves; for example, 2 and 3 give version 5.
        repositoryState?.catalog?.backgrounds.orEmpty().forEach { background ->
            add(
                PageBackgroundOption(
                    id = background.id,
                    title = background.name,
                    imageFilePath = repository?.imagePath(background.id, thumbnail = false),
                    thumbnailFilePath = repository?.imagePath(background.id, thumbnail = true),
                    contentVersion = (repositoryState?.assetGeneration ?: 0) + generation,
                ),
            )
        }
        // A blank custom uri adds no custom tile.
        preference.customUri?.takeIf { it.isNotBlank() }?.let { uri ->
            add(PageBackgroundOption("custom", "自定义", localImageUri = uri, contentVersion = generation))
        }
    }
    HomeGlassCard(width, null) {
        HomeCardHeader(
            title = "自定义背景",
            status = null,
        )
        Spacer(modifier = Modifier.height(12.dp))
        // Three fixed columns of square tiles spaced 10dp apart.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(options, key = { it.id }) { option ->
                val isCustomOption = option.id == CustomPageBackgroundOptionId
                // Every branch reduces to comparing the preference's option id with the tile's own
                // id.
                val selected = when {
                    isCustomOption -> preference.optionId == CustomPageBackgroundOptionId
                    option.id == BuiltInPageBackgroundOptionId -> preference.optionId == BuiltInPageBackgroundOptionId
                    else -> preference.optionId == option.id
                }
                // Both branches give 0, because pageBackgroundCropBias always returns 0.
                val optionCropBias = if (isolatedPreview) {
                    pageBackgroundCropBias("home_default_bg")
                } else {
                    pageBackgroundCropBias(option.id)
                }
                // For the custom tile, prefers a file: URI when the image lies under the app's
                // files directory; otherwise the raw reference is decoded below.
                val customThumbnailUri = if (isCustomOption) {
                    option.localImageUri?.let { uri ->
                        localCustomPageBackgroundFile(
                            context = appContext,
                            reference = uri,
                        )?.let(CustomPageBackgroundThumbnail::uriString)
                    }
                } else {
                    null
                }
                PageBackgroundThumbnail(
                    modifier = Modifier.aspectRatio(1f),
                    selected = selected,
                    isAdd = false,
                    assetResId = option.thumbnailResource,
                    wideAssetResId = option.imageResource,
                    label = option.title,
                    onClick = {
                        when {
                            // Tapping the already selected custom tile only bumps the change bus,
                            // so views keyed on its generation reload the image.
                            isCustomOption && preference.optionId == CustomPageBackgroundOptionId -> {
                                PageBackgroundChangeBus.publish()
                            }
                            // Selecting custom keeps the image reference in the preference.
                            isCustomOption -> {
                                onSelect(
                                    PageBackgroundPreference(
                                        optionId = CustomPageBackgroundOptionId,
                                        customUri = option.localImageUri,
                                    ),
                                )
                            }
                            // The built-in option also bumps the bus before it is selected.
                            option.id == BuiltInPageBackgroundOptionId -> {
                                PageBackgroundChangeBus.publish()
                                onSelect(PageBackgroundPreference(optionId = BuiltInPageBackgroundOptionId))
                            }
                            else -> {
                                onSelect(pageBackgroundPreference(option.id))
                            }
                        }
                    },
                    imagePath = option.thumbnailFilePath ?: option.imageFilePath,
                    pageBackgroundVersion = option.contentVersion,
                    cropBias = option.localImageUri?.let(::customPageBackgroundCropBias) ?: optionCropBias,
                    imageUri = if (isCustomOption) customThumbnailUri ?: option.localImageUri else null,
                )
            }
        }
    }
}

/**
 * Equals the literal id given to the custom tile in PageBackgroundHomeCard's option list.
 */
private const val CustomPageBackgroundOptionId = "custom"
/**
 * Option id treated as the built-in default background in selection and tap handling.
 */
private const val BuiltInPageBackgroundOptionId = "asset-01"

/** Vertical crop bias of a background tile, from -1 (top) to 1 (bottom); tiles crop around the middle. */
private fun pageBackgroundCropBias(optionId: String): Float = 0f

/**
 * Custom images are also cropped around their vertical middle.
 */
private fun customPageBackgroundCropBias(uri: String): Float = 0f

private fun pageBackgroundPreference(optionId: String) = PageBackgroundPreference(optionId = optionId)

/** The custom image copied into app storage, when the reference points at an existing file. */
private fun localCustomPageBackgroundFile(context: Context, reference: String): java.io.File? {
    val uri = Uri.parse(reference)
    // Only plain paths and file: URIs yield a path; content: and other schemes give null.
    val path = if (uri.scheme == null || uri.scheme == "file") uri.path else null
    // The canonical path resolves ".." and links before the prefix check against the files
    // directory, and the file must exist as a regular file.
    return path?.let(::File)?.takeIf { it.isFile && it.canonicalPath.startsWith(context.filesDir.canonicalPath) }
}

private object CustomPageBackgroundThumbnail {
    /**
     * Turns a stored file into a file: URI string for the thumbnail loader.
     */
    fun uriString(file: java.io.File): String = Uri.fromFile(file).toString()
}

/**
 * Square tile showing, in order of preference, a plus sign, a decoded image or a bundled resource.
 * The label sits over the bottom, and a 2dp white border marks the selected tile.
 */
@Composable
private fun PageBackgroundThumbnail(
    modifier: Modifier,
    selected: Boolean,
    isAdd: Boolean,
    assetResId: Int?,
    wideAssetResId: Int?,
    label: String,
    onClick: () -> Unit,
    imagePath: String?,
    pageBackgroundVersion: Int,
    cropBias: Float,
    imageUri: String?,
) {
    val context = LocalContext.current
    // Decoded synchronously during composition and cached per path, uri and version. Any exception
    // or unreadable image gives null, and the tile then falls back to the resource.
    val bitmap = remember(imagePath, imageUri, pageBackgroundVersion) {
        runCatching {
            when {
                // A uri takes priority over a file path; use closes the stream after decoding.
                imageUri != null -> context.contentResolver.openInputStream(Uri.parse(imageUri))?.use(android.graphics.BitmapFactory::decodeStream)
                imagePath != null -> android.graphics.BitmapFactory.decodeFile(imagePath)
                else -> null
            }
        }.getOrNull()?.asImageBitmap()
    }
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(HomeCell)
            .then(if (selected) Modifier.border(2.dp, HomeWhite, shape) else Modifier)
            .homeClickable(onClick = onClick)
            .semantics { contentDescription = label; role = Role.Button },
        contentAlignment = Alignment.Center,
    ) {
        // Centred horizontally, with cropBias as the vertical bias: −1 keeps the top of the
        // cropped image and 1 the bottom.
        val alignment = androidx.compose.ui.BiasAlignment(0f, cropBias)
        // Checks isAdd first, then the decoded bitmap, then the thumbnail or wide resource. With
        // none of them, only the label shows.
        when {
            isAdd -> MaodouText("+", color = HomeWhite, fontSize = 24.sp)
            bitmap != null -> Image(bitmap, null, Modifier.fillMaxSize(), alignment, ContentScale.Crop)
            (assetResId ?: wideAssetResId) != null -> Image(painterResource(assetResId ?: wideAssetResId!!), null, Modifier.fillMaxSize(), alignment, ContentScale.Crop)
        }
        MaodouText(
            label,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 4.dp),
            color = HomeWhite,
            fontSize = 11.sp,
            maxLines = 1,
        )
    }
}

// Home vehicle summary: the energy text with a battery indicator and a charging icon, and a status
// text that shows the remaining charge time while charging.
// Members used here and declared elsewhere:
// @Composable private fun Modifier.homeClickable(enabled: Boolean, onClick: () -> Unit): Modifier
// private fun homeVehicleSummaryEnergySemantics(presentation: HomeVehicleSummaryPresentation, semantics: SemanticsPropertyReceiver)
// private fun homeVehicleSummaryBatteryCanvas(color: Color, batteryPercent: Int?, scope: DrawScope)
// private suspend fun homeVehicleSummaryTicker(endAt: Instant, now: MutableState<Instant>)
@Composable
private fun HomeVehicleSummary(
    active: Boolean,
    presentation: HomeVehicleSummaryPresentation,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Nothing is shown, and no ticker starts, when both texts are null.
    if (presentation.energyText == null && presentation.statusText == null) {
        return
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val summaryNow = remember { mutableStateOf(Instant.now()) }
    val chargingEstimatedEndAt = presentation.chargingEstimatedEndAt
    // Restarts when the lifecycle owner, the active flag, the charging flag or the end time
    // changes, and first refreshes now so a restart does not show an old remainder.
    LaunchedEffect(lifecycleOwner, active, presentation.charging, chargingEstimatedEndAt) {
        summaryNow.value = Instant.now()
        // The clock ticks only when active, charging and with a known end time.
        if (!active || !presentation.charging || chargingEstimatedEndAt == null) {
            return@LaunchedEffect
        }
        // repeatOnLifecycle cancels the ticker on pause and starts it again on resume, where it
        // continues until the end time.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            homeVehicleSummaryTicker(chargingEstimatedEndAt, summaryNow)
        }
    }
    val batteryPercent = presentation.batteryPercent
    // The charging colour wins. Otherwise below 10% is critical and 10 to 19% is low, so 15% uses
    // the low warning colour and null uses the primary text colour.
    val color =
        when {
            presentation.charging -> MaodouColors.chargingProgress
            batteryPercent != null && batteryPercent < 10 -> MaodouColors.criticalBatteryWarning
            batteryPercent != null && batteryPercent < 20 -> MaodouColors.lowBatteryWarning
            else -> MaodouColors.primaryText
        }
    // While charging, the status line is the remaining time from the estimated end and the ticking
    // clock, replacing presentation.statusText.
    val statusText =
        if (presentation.charging) {
            formatHomeChargeRemaining(chargingEstimatedEndAt, summaryNow.value)
        } else {
            presentation.statusText
        }
    val energyFontSize = 18.sp
    // The battery indicator is as tall as the energy text.
    val energyTextHeight = with(LocalDensity.current) { energyFontSize.toDp() }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        presentation.energyText?.let { energyText ->
            Row(
                modifier =
                    Modifier
                        .height(24.dp)
                        .semantics(mergeDescendants = true) {
                            // Merged semantics read the energy text, plus a charging suffix; the
                            // row is a button only when toggling is allowed.
                            homeVehicleSummaryDescription(presentation)
                        }.homeClickable(presentation.canToggleEnergy, onToggle),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Width is 2.1471665 times the height, the same ratio as the 19.82 by 9.23077
                // battery drawing, so the icon fills its box without side gaps.
                Canvas(
                    modifier = Modifier.size(width = energyTextHeight * 2.1471665f, height = energyTextHeight),
                ) {
                    homeVehicleSummaryEnergyRing(color, batteryPercent)
                }
                MaodouText(
                    text = energyText,
                    color = color,
                    style = MaodouFonts.numericStyle,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = energyFontSize,
                    maxLines = 1,
                )
                if (presentation.charging) {
                    Image(
                        painter = painterResource(R.drawable.vehicle_control_charging),
                        contentDescription = null,
                        colorFilter = ColorFilter.tint(MaodouColors.chargingProgress),
                        modifier = Modifier.size(15.dp),
                    )
                }
            }
        }
        statusText?.let { text ->
            MaodouText(
                text = text,
                color = MaodouColors.homeVehicleStatusText,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}


private fun SemanticsPropertyReceiver.homeVehicleSummaryDescription(presentation: HomeVehicleSummaryPresentation) {
    // Appends a charging suffix to the energy text while charging.
    contentDescription = presentation.energyText + if (presentation.charging) "，充电中" else ""
    if (presentation.canToggleEnergy) {
        role = Role.Button
    }
}

// Draws a battery outline, its terminal cap and a fill proportional to the battery level,
// scaled to fit and centred in the available size.
private fun DrawScope.homeVehicleSummaryEnergyRing(color: Color, batteryLevel: Int?) {
    // The icon is designed on a 19.82 by 9.23077 grid. Taking the smaller axis scale keeps it
    // undistorted; for example, a 43 by 18 px box gives min(2.17, 1.95) = 1.95.
    val scale = min(size.width / 19.82f, size.height / 9.23077f)
    // Centres the scaled drawing in the spare space left on the other axis.
    val origin = Offset(
        x = (size.width - 19.82f * scale) / 2f,
        y = (size.height - 9.23077f * scale) / 2f
    )
    fun center(xRatio: Float, yRatio: Float) = origin + Offset(xRatio * scale, yRatio * scale)

    // Battery body outline, inset by half its stroke width from the grid edge.
    drawRoundRect(
        color = color,
        topLeft = center(0.346154f, 0.346154f),
        size = Size(16.8462f * scale, 8.53846f * scale),
        cornerRadius = CornerRadius(1.5f * scale),
        style = Stroke(width = 0.692308f * scale)
    )
    // Terminal cap on the right of the body.
    drawRoundRect(
        color = color,
        topLeft = center(18.8969f, 2.76897f),
        size = Size(0.9231f * scale, 3.23077f * scale),
        cornerRadius = CornerRadius(0.46155f * scale)
    )
    // The fill spans up to 14.7692 grid units; 50% gives 7.3846. Levels outside 0 to 100 are
    // clamped, and null or 0 draws no fill.
    val fillWidth = 14.7692f * (batteryLevel?.coerceIn(0, 100) ?: 0) / 100f
    if (fillWidth > 0f) {
        // The corner radius is capped at half the fill width, so a small fill such as 1% (0.1477
        // units) still draws as a valid rounded rectangle.
        drawRoundRect(
            color = color,
            topLeft = center(1.3847f, 1.38449f),
            size = Size(fillWidth * scale, 6.46154f * scale),
            cornerRadius = CornerRadius(minOf(0.708f, fillWidth / 2f) * scale)
        )
    }
}

/**
 * Frosted 104 by 44dp capsule split into two 52dp buttons, appearance on the left and navigation
 * on the right. Only the navigation half can be disabled.
 */
@Composable
private fun HomeShortcutCapsule(
    onAppearanceClick: () -> Unit,
    onNavigationClick: () -> Unit,
    navigationEnabled: Boolean,
    modifier: Modifier = Modifier
) {
    // Passes the wallpaper backdrop layer and position to the glass modifier, or null and zero
    // when no backdrop is provided.
    val backdrop = LocalPageWallpaperBackdrop.current
    Row(
        modifier = modifier
            .size(width = 104.dp, height = 44.dp)
            .maodouFrostedGlass(
                backdrop = backdrop?.layer,
                backdropPosition = backdrop?.position ?: Offset.Zero,
                shape = RoundedCornerShape(22.dp)
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(width = 52.dp, height = 44.dp)
                .semantics { homeShortcutCapsuleVehicleSemantics(this) }
                .homeClickable(
                    onClick = onAppearanceClick
                ),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.home_palette),
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                colorFilter = ColorFilter.tint(HomeWhite)
            )
        }
        Box(
            modifier = Modifier
                .size(width = 52.dp, height = 44.dp)
                .semantics { homeShortcutCapsuleNavigationSemantics(this) }
                .homeClickable(
                    enabled = navigationEnabled,
                    onClick = onNavigationClick
                ),
            contentAlignment = Alignment.Center
        ) {
            Canvas(
                modifier = Modifier.size(30.dp),
                onDraw = { homeShortcutCapsuleNavigationCanvas() }
            )
        }
    }
}


private fun homeShortcutCapsuleVehicleSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "车辆外观"
    semantics.role = Role.Button
}

private fun homeShortcutCapsuleNavigationSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "导航"
    semantics.role = Role.Button
}

private fun DrawScope.homeShortcutCapsuleNavigationCanvas() {
    drawHomeNavigationIcon(color = HomeWhite)
}

/**
 * Draws a navigation arrow on a 24-unit grid scaled by the canvas width: a closed outline plus a
 * line from the inner point to the tip, stroked 1.6 units wide with round caps and joins.
 */
private fun DrawScope.drawHomeNavigationIcon(color: Color) {
    val scale = size.width / 24f
    fun point(x: Float, y: Float) = Offset(x * scale, y * scale)
    val path = Path().apply {
        moveTo(point(2.5f, 11.2f).x, point(2.5f, 11.2f).y)
        lineTo(point(21.5f, 3.0f).x, point(21.5f, 3.0f).y)
        lineTo(point(15.4f, 21.0f).x, point(15.4f, 21.0f).y)
        lineTo(point(11.8f, 14.1f).x, point(11.8f, 14.1f).y)
        lineTo(point(2.5f, 11.2f).x, point(2.5f, 11.2f).y)
        close()
        moveTo(point(11.8f, 14.1f).x, point(11.8f, 14.1f).y)
        lineTo(point(21.5f, 3.0f).x, point(21.5f, 3.0f).y)
    }
    drawPath(
        path = path,
        color = color,
        style = Stroke(
            width = 1.6f * scale,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ),
    )
}

/** 主页充电操作按钮 */
@Composable
private fun HomeChargingActionButtons(
    chargingState: LabChargingState,
    commandBusy: Boolean,
    modifier: Modifier = Modifier,
    onChargingAction: (HomeChargingAction) -> Unit,
    onUnlockChargePort: () -> Unit,
) {
    // STARTING and STOPPED offer a start button, CHARGING a stop button; every other state shows
    // only the unlock button.
    val control = when (chargingState) {
        LabChargingState.STARTING,
        LabChargingState.STOPPED -> "开始充电" to HomeChargingAction.Start

        LabChargingState.CHARGING -> "停止充电" to HomeChargingAction.Stop
        else -> null
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (control != null) {
            val (title, action) = control
            // Busy disables every button in the row, so a second command cannot be started from
            // here while one is pending.
            HomeChargingActionButton(
                title = title,
                iconResource = R.drawable.vehicle_control_charging_vector,
                enabled = !commandBusy,
                onClick = remember(action, onChargingAction) { { onChargingAction(action) } },
            )
        }
        HomeChargingActionButton(
            title = "解锁充电口",
            iconResource = R.drawable.vehicle_control_charge_port_closed_vector,
            enabled = !commandBusy,
            onClick = onUnlockChargePort,
        )
    }
}

/** 主页充电操作按钮 */
@Composable
private fun HomeChargingActionButton(
    title: String,
    iconResource: Int,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Disabled buttons dim the icon and text to 55% alpha. Merged semantics expose the whole row
    // as one button.
    val backdrop = LocalPageWallpaperBackdrop.current
    val foregroundColor = HomeWhite.copy(alpha = if (enabled) 1f else 0.55f)
    Row(
        modifier = Modifier
            .height(HomeVehicleEntryHeight)
            .maodouFrostedGlass(
                backdrop?.layer,
                backdrop?.position ?: Offset.Zero,
                shape = RoundedCornerShape(20.dp),
            )
            .homeClickable(enabled = enabled, onClick = onClick)
            .semantics(mergeDescendants = true) {
                role = Role.Button
                if (!enabled) disabled()
            }
            .padding(horizontal = 16.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(iconResource),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            colorFilter = ColorFilter.tint(foregroundColor),
        )
        MaodouText(title, color = foregroundColor, fontSize = 14.sp, maxLines = 1)
    }
}



/**
 * Marks a running state description when not idle.
 */
private fun SemanticsPropertyReceiver.homeChargingActionSemantics(idle: Boolean) {
    role = Role.Button
    if (!idle) {
        stateDescription = "执行中"
    }
}

/**
 * Frosted entry capsule whose icon and title follow the entry state. In landscape its width is
 * fixed at 240dp.
 */
@Composable
private fun HomeVehicleEntryCapsule(
    state: HomeVehicleEntryState,
    landscape: Boolean,
    authorizationTrialDuration: String,
    showAuthorizationTrial: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val backdrop = LocalPageWallpaperBackdrop.current
    // Ready to drive uses a car icon (the side view in portrait), the two Bluetooth states use the
    // Bluetooth icon, and every other state uses the add icon.
    val iconRes = when (state) {
        HomeVehicleEntryState.READY_TO_DRIVE ->
            if (landscape) R.drawable.vehicle_control_vehicle_vector else R.drawable.car_side
        HomeVehicleEntryState.BLUETOOTH_OFF,
        HomeVehicleEntryState.BLUETOOTH_UNAUTHORIZED -> R.drawable.icon_bluetooth
        else -> R.drawable.home_add
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        modifier = modifier
            .then(if (landscape) Modifier.width(240.dp) else Modifier)
            .height(HomeVehicleEntryHeight)
            .maodouFrostedGlass(
                backdrop = backdrop?.layer,
                backdropPosition = backdrop?.position ?: Offset.Zero,
                shape = RoundedCornerShape(20.dp)
            )
            .homeClickable(onClick = onClick)
            .padding(horizontal = 20.dp)
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            colorFilter = ColorFilter.tint(color = HomeWhite),
            modifier = if (state == HomeVehicleEntryState.READY_TO_DRIVE && !landscape) {
                // The side-view car keeps its own width and height; all other icons are 16dp
                // squares.
                Modifier.size(35.1562.dp, 15.8301.dp)
            } else {
                Modifier.size(16.dp)
            }
        )
        // In landscape, the title takes the remaining width without forcing it and steps down from
        // 14sp to 10.5sp before it is cut with an ellipsis.
        MaodouText(
            text = homeVehicleEntryTitle(
                state,
                landscape,
                authorizationTrialDuration,
                showAuthorizationTrial
            ),
            modifier = if (landscape) Modifier.weight(1f, fill = false) else Modifier,
            color = Color.White.copy(alpha = 0.88f),
            fontSize = 14.sp,
            autoSize = if (landscape) TextAutoSize.StepBased(minFontSize = 10.5.sp, maxFontSize = 14.sp) else null,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Control card used by the pager: a header with open, status and refresh, and below it a grid of
 * the user's slotted controls for the selected vehicle.
 */
@Composable
private fun VehicleControlHomeCard(
    state: AppUiState,
    authorized: Boolean,
    membershipExpired: Boolean,
    width: Dp,
    onOpenAll: () -> Unit,
    onRefresh: () -> Unit,
    onControl: (RenderedVehicleControl) -> Unit
) {
    val vin = state.account.selectedVin
    // Only the selected vehicle's non-empty catalog is shown, and only when authorized.
    val catalog = state.vehicleControlCatalog?.takeIf {
        authorized && it.vin.equals(vin, ignoreCase = true) && it.controls.isNotEmpty()
    }
    val execution = state.vehicleControlExecutionState
    // Slot identifiers chosen for this vehicle; a missing vin uses the empty string as key.
    val slotIdentifiers = rememberHomeControlSlots(vin.orEmpty())
    val catalogByIdentifier = remember(catalog) {
        // Rendered once per catalog and indexed by identifier for slot lookup.
        renderVehicleControlCatalog(catalog).associateBy { it.identifier }
    }
    // Slots without a matching rendered control are dropped before rows are built, so a
    // filtered-out catalog leaves the grid empty.
    val controlRows = remember(slotIdentifiers, catalogByIdentifier) {
        homeControlGridRows(slotIdentifiers.mapNotNull { catalogByIdentifier[it] })
    }
    val executing = execution is VehicleControlExecutionState.Executing
    // Status label precedence: expired membership, missing authorization, a wake in progress, a
    // failure, a wake success message, a recipe outcome, catalog loading, then catalog error. Null
    // hides the label.
    val status = when {
        membershipExpired -> "会员已过期"
        !authorized -> "授权后可用"
        execution is VehicleControlExecutionState.Executing && execution.action == "wake_vehicle" -> "正在唤醒车辆"
        // Only a wake-unconfirmed failure uses the shared reason text. outcome_unknown has its own
        // label, and other codes get a generic failure label.
        execution is VehicleControlExecutionState.Failed -> when (execution.reasonCode) {
                "vehicle_wake_unconfirmed" -> vehicleControlReason(execution.reasonCode)
                "outcome_unknown" -> "结果待确认"
                else -> "执行失败"
            }
        execution is VehicleControlExecutionState.Succeeded && execution.action == "wake_vehicle" -> execution.message
        execution is VehicleControlExecutionState.RecipeFinished -> when (execution.result.outcome) {
            VehicleRecipeResult.Outcome.SUCCEEDED -> "指令已执行"
            VehicleRecipeResult.Outcome.PARTIAL -> "部分完成"
            VehicleRecipeResult.Outcome.FAILED -> "执行失败"
            VehicleRecipeResult.Outcome.UNKNOWN -> "结果待确认"
        }
        state.vehicleControlCatalogLoading -> "正在刷新状态"
        state.vehicleControlCatalogError != null -> "点击重试"
        else -> null
    }
    HomeGlassCard(width = width, onClick = null) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.weight(1f).maodouLiquidGlass(shape = CircleShape, pressed = false).homeClickable(onClick = onOpenAll).vehicleControlSemantics("打开控车"),
                horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally)
            ) {
                Image(
                    painterResource(R.drawable.vehicle_control_vehicle_vector),
                    null,
                    Modifier.size(16.dp),
                    colorFilter = ColorFilter.tint(HomeWhite)
                )
                MaodouText("控车", color = HomeWhite, fontSize = 15.sp, fontWeight = FontWeight.Black)
            }
            status?.let {
                Spacer(Modifier.width(8.dp))
                MaodouText(
                    it,
                    modifier = Modifier.weight(1f),
                    color = if (membershipExpired || !authorized) Color.White.copy(0.62f) else HomeWhite,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = 10.sp,
                        maxFontSize = 14.sp,
                        stepSize = 1.sp
                    ),
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Refresh is tappable only when authorized and no command is running.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.maodouLiquidGlass(shape = CircleShape, pressed = false, interactive = true.takeIf { authorized && !executing }).homeClickable(enabled = authorized && !executing, onClick = onRefresh).vehicleControlSemantics("刷新车辆状态", enabled = authorized && !executing).size(34.dp)
            ) {
                // The icon becomes a spinner while the catalog loads.
                if (state.vehicleControlCatalogLoading) AppleLoadingIndicator(false, 18, 2)
                else Image(
                    painter = painterResource(R.drawable.home_refresh_angle),
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    colorFilter = ColorFilter.tint(HomeWhite)
                )
            }
        }
        // When expired or unauthorized, the grid is hidden and only the header remains.
        if (authorized && !membershipExpired) {
            Spacer(Modifier.height(10.dp))
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                controlRows.forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy((-4).dp),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Null slots become spacers so partly filled rows keep equal cell widths.
                        // A control is muted when it has an unavailable reason, and clickable only
                        // without one and while nothing is executing.
                        row.forEach { control ->
                            if (control == null) Spacer(Modifier.weight(1f)) else QuickControlCell(
                                control,
                                control.unavailableReason != null,
                                isVehicleControlExecuting(control.identifier, execution),
                                !executing && control.unavailableReason == null,
                                Modifier.weight(1f)
                            ) { onControl(control) }
                        }
                    }
                }
            }
        }
    }
}


/**
 * Alternative body for a control card: a tappable title row with a chevron, an optional subtitle
 * and weighted rows of controls.
 */
@Composable
internal fun ColumnScope.VehicleControlHomeCardContent(
    subtitle: String?,
    state: AppUiState,
    hasVehicle: Boolean,
    controlRows: List<List<RenderedVehicleControl?>>,
    isRefreshing: Boolean,
    vehicleControlCatalog: VehicleControlCatalog?,
    vehicleControlExecutionState: VehicleControlExecutionState,
    shouldHideUnavailable: Boolean,
    onOpenVehicleControls: () -> Unit,
    onManageVehicleControls: () -> Unit,
    onRunVehicleControl: (RenderedVehicleControl) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(22.dp)
            .homeClickable(onClick = onOpenVehicleControls)
            .semantics { role = Role.Button },
        verticalAlignment = Alignment.CenterVertically
    ) {
        MaodouText(
            text = "车辆控制",
            color = HomeWhite.copy(alpha = .5f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = MaodouFonts.text,
            maxLines = 1
        )
        // Small chevron pointing right next to the title
        Canvas(
            modifier = Modifier
                .size(16.dp)
                .offset(x = (-1).dp)
        ) {
            // Chevron centred in its 16dp box: two strokes reaching 2dp left and right and 4dp up
            // and down of the centre.
            val centerX = size.width / 2f
            val centerY = size.height / 2f
            val path = Path().apply {
                moveTo(centerX - 2.dp.toPx(), centerY - 4.dp.toPx())
                lineTo(centerX + 2.dp.toPx(), centerY)
                lineTo(centerX - 2.dp.toPx(), centerY + 4.dp.toPx())
            }
            drawPath(
                path = path,
                color = HomeWhite.copy(alpha = .5f),
                style = Stroke(
                    width = 1.6.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )
        }
        Spacer(Modifier.weight(1f))
        // Subtitle tap goes to management when no scope was granted or there is no vehicle, and to
        // the controls otherwise.
        subtitle?.let { text ->
            MaodouText(
                text = text,
                modifier = Modifier.homeClickable(onClick = {
                    if (state.account.grantedScopes.isEmpty() || !hasVehicle) {
                        onManageVehicleControls()
                    } else {
                        onOpenVehicleControls()
                    }
                }),
                color = HomeWhite.copy(alpha = .5f),
                fontSize = 11.sp
            )
        }
    }
    Spacer(Modifier.height(12.dp))
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        controlRows.forEach { rowControls ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowControls.forEach { control ->
                    if (control == null) {
                        Spacer(Modifier.weight(1f))
                    } else {
                        // Unavailable for a reason that neither waking the car, a membership
                        // nor missing scopes explain
                        val blockedWithAllScopes = !isRefreshing && hasVehicle &&
                            vehicleControlCatalog != null &&
                            !control.available &&
                            !canRecoverThroughWake(control) &&
                            !isMembershipRequired(control.unavailableReason) &&
                            state.account.grantedScopes.containsAll(control.requiredScopes)
                        // A cell looks unavailable without a vehicle or when the control reports
                        // it is not available.
                        val unavailable = !hasVehicle || !control.available
                        val running = isVehicleControlExecuting(control.identifier, vehicleControlExecutionState)
                        // showLabel fills QuickControlCell's enabled slot, so it decides whether
                        // the cell reacts to taps.
                        val showLabel = !shouldHideUnavailable && !blockedWithAllScopes
                        QuickControlCell(
                            control,
                            unavailable,
                            running,
                            showLabel,
                            Modifier.weight(1f),
                            { onRunVehicleControl(control) }
                        )
                    }
                }
            }
        }
    }
}


/**
 * With a catalog error and low confidence, a tap calls onError; otherwise it opens.
 */
internal fun vehicleControlCardTap(
    state: AppUiState,
    lowConfidence: Boolean,
    onError: () -> Unit,
    onOpen: () -> Unit
) {
    if (state.vehicleControlCatalogError != null && lowConfidence) onError() else onOpen()
}

internal fun vehicleControlCardSelect(
    onSelect: (RenderedVehicleControl) -> Unit,
    control: RenderedVehicleControl,
) {
    onSelect(control)
}

/**
 * Control tile: an icon in a round well and an auto-sized name. muted dims the colour to 68%,
 * enabled gates taps, and executing adds a running state description.
 */
@Composable
internal fun QuickControlCell(
    control: RenderedVehicleControl,
    muted: Boolean,
    executing: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The active background follows isActiveControlState for this control's state and identifier.
    val active = isActiveControlState(control.state, control.identifier)
    val color = if (muted) HomeWhite.copy(alpha = 0.68f) else HomeWhite
    val rowModifier = modifier
        .fillMaxHeight()
        .clip(RoundedCornerShape(17.dp))
        .background(
            if (active) MaodouColors.vehicleControlActiveCardBackground
            else MaodouColors.vehicleControlInactiveCardBackground
        )
        .homeClickable(enabled, onClick)
        .semantics(mergeDescendants = true) {
            role = Role.Button
            if (executing) stateDescription = "执行中"
        }
        .padding(horizontal = 14.dp)
    Row(rowModifier, verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Color.White.copy(alpha = 0.05f)),
            contentAlignment = Alignment.Center
        ) {
            VehicleControlIcon(
                identifier = control.identifier,
                state = control.state,
                executing = executing,
                tint = color
            )
        }
        Spacer(Modifier.width(10.dp))
        MaodouText(
            control.displayName,
            modifier = Modifier.weight(1f),
            color = color,
            autoSize = TextAutoSize.StepBased(minFontSize = 11.sp, maxFontSize = 16.sp, stepSize = 0.5.sp),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

/**
 * Frosted rounded card of fixed width and full height. Padding is applied after the click area, so
 * taps on the padding still count.
 */
@Composable
private fun HomeGlassCard(
    width: Dp,
    onClick: (() -> Unit)?,
    contentPadding: PaddingValues = PaddingValues(horizontal = 18.dp, vertical = 17.dp),
    borderColor: Color = HomeBorder,
    content: @Composable ColumnScope.() -> Unit
) {
    val backdrop = LocalPageWallpaperBackdrop.current
    // The extra hairline border is drawn only for a colour other than HomeBorder.
    val glass = Modifier
        .width(width)
        .fillMaxHeight()
        .maodouFrostedGlass(
            backdrop = backdrop?.layer,
            backdropPosition = backdrop?.position ?: Offset.Zero,
            shape = RoundedCornerShape(24.dp)
        )
        .then(if (borderColor != HomeBorder) Modifier.border(0.5.dp, borderColor, RoundedCornerShape(24.dp)) else Modifier)
    // With a null onClick the card itself is not clickable, and only its children handle taps.
    val clickable = if (onClick == null) {
        Modifier
    } else {
        Modifier.homeClickable(onClick = onClick)
    }
    Column(
        modifier = glass
            .then(clickable)
            .padding(contentPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}


@Composable
private fun HomeCardHeader(
    title: String,
    status: String?,
    disclosure: Boolean = false,
    modifier: Modifier = Modifier,
    titleFontFamily: FontFamily = MaodouFonts.text,
) {
    // 卡片顶栏：左侧短标题，右侧小字副信息。
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(22.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MaodouText(
            text = title,
            color = HomeWhite.copy(alpha = 0.50f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = titleFontFamily,
        )
        // Status shrinks from 11sp down to 7.15sp in 0.05sp steps to stay on one line,
        // right-aligned after a 16dp gap.
        status?.let {
            MaodouText(
                text = it,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp),
                color = HomeWhite.copy(alpha = 0.50f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Normal,
                maxLines = 1,
                textAlign = TextAlign.End,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 7.15.sp,
                    maxFontSize = 11.sp,
                    stepSize = 0.05.sp,
                ),
            )
        }
    }
}

/**
 * Tire card: a header with a status and HomeTirePressureDiagram filling the rest of the height.
 */
@Composable
private fun TirePressureHomeCard(
    status: TirePressureStatus?,
    authorized: Boolean,
    membershipExpired: Boolean,
    loading: Boolean,
    error: Boolean,
    wideTypography: Boolean,
    width: Dp,
    onClick: () -> Unit,
) {
    // Precedence: expired membership, authorization, first load, error, then the data timestamp.
    // With usable pressure but no updatedAt the status is null and the header shows none.
    val statusText = when {
        membershipExpired -> "会员已过期"
        !authorized -> "授权后可用"
        loading && status == null -> "更新中"
        error -> "点击重试"
        status != null && (status.hasUsablePressure || status.updatedAt != null) ->
            status.updatedAt?.let { it.homeTirePressureTimestamp() }
        else -> "等待数据"
    }
    HomeGlassCard(
        width = width,
        onClick = onClick,
        contentPadding = PaddingValues(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 4.dp),
    ) {
        HomeCardHeader(
            title = "胎压",
            status = statusText,
        )
        Spacer(modifier = Modifier.height(12.dp))
        HomeTirePressureDiagram(
            status,
            authorized,
            wideTypography,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 2.dp),
        )
    }
}

/**
 * Battery card with a charge ring, a range line and capacity bars. Tapping the card runs onClick
 * and tapping the bars runs onEditCapacity.
 */
@Composable
private fun BatteryHealthHomeCard(
    status: BatteryStatus?,
    authorized: Boolean,
    membershipExpired: Boolean,
    loading: Boolean,
    error: Boolean,
    wideTypography: Boolean,
    width: Dp,
    onClick: () -> Unit,
    onEditCapacity: () -> Unit,
) {
    // 未授权时不展示电池数据。
    val visibleStatus = if (authorized) status else null
    // Calibration is known from either a non-blank id or a timestamp.
    val hasCalibration = (
        visibleStatus?.calibrationId?.isNotBlank() == true ||
            visibleStatus?.calibratedAt != null
        )
    // With only a calibration id and no timestamp, the status is null.
    val statusText = when {
        membershipExpired -> "会员已过期"
        !authorized -> "授权后可用"
        loading && status == null -> "更新中"
        error -> "点击重试"
        hasCalibration && visibleStatus != null -> visibleStatus.calibratedAt?.let { it.homeCalibrationTimestamp() }
        else -> null
    }
    // Health percentage from the derived values, clamped to 0 to 100; null when missing or not
    // finite.
    val healthPercent = visibleStatus?.let { it.derivedDouble("healthPercent") }?.coerceIn(0.0, 100.0)
    HomeGlassCard(
        width = width,
        onClick = onClick,
        contentPadding = PaddingValues(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 16.dp),
    ) {
        HomeCardHeader(
            title = "电池",
            status = statusText,
            disclosure = authorized,
            titleFontFamily = MaodouFonts.numeric,
        )
        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Bottom) {
            Column(modifier = Modifier.weight(1f)) {
                Spacer(modifier = Modifier.height(12.dp))
                HomeBatterySocRing(
                    socPercent = visibleStatus?.batteryPercent?.toDouble(),
                    authorized = authorized,
                    modifier = Modifier
                        .graphicsLayer {
                            // 只做视觉横移/压缩，不改变布局约束。
                            translationX = 42.dp.toPx()
                            scaleX = 0.78f
                        },
                )
                Spacer(modifier = Modifier.weight(1f))
                // requiredWidth keeps 170dp even when the column is narrower; the line is then
                // centred and overflows on both sides.
                HomeBatteryRangeLine(
                    rangeKm = visibleStatus?.rangeKm,
                    modifier = Modifier
                        .fillMaxWidth()
                        .requiredWidth(170.dp)
                        .padding(bottom = 10.dp),
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            // The bars show the health percentage and open the capacity editor when tapped.
            HomeBatteryCapacityBars(
                socPercent = healthPercent,
                authorized = authorized,
                onClick = onEditCapacity,
                modifier = Modifier
                    .fillMaxHeight()
                    .offset(x = 10.dp)
                    .padding(vertical = 6.dp)
                    .padding(start = 9.dp, end = 6.dp),
            )
        }
    }
}


// Battery health card body: health percentage on top, capacity and cell details below.
@Composable
private fun ColumnScope.batteryHealthHomeCardContent(
    updateText: String,
    healthPercent: Double?,
    signedIn: Boolean,
    hasHealthData: Boolean,
    decryptedBattery: BatteryStatus?,
    isDark: Boolean,
    onOpenCapacityHelp: () -> Unit
) {
    HomeCardHeader(
        title = "电池健康",
        status = updateText,
    )
    Spacer(modifier = Modifier.height(8.dp))
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 86.dp)
            .padding(horizontal = 2.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MaodouText(
            text = healthPercent?.percentText() ?: "--",
            color = HomeWhite,
            fontSize = 54.sp,
            fontWeight = FontWeight.Bold,
        )
        // The hint shows unless the user is signed in and health data exists; its wording depends
        // only on sign-in.
        if (!(signedIn && hasHealthData)) {
            MaodouText(
                text = if (signedIn) "充满一次后即可查看" else "账号授权后可查看",
                color = HomeWhite,
                fontSize = 11.sp,
            )
        }
    }
    Spacer(modifier = Modifier.height(14.dp))
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .padding(horizontal = 2.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            BatteryMetric(
                title = "上次满充容量",
                value = decryptedBattery?.derivedDouble("estimatedFullCapacityKwh").energyText(),
                modifier = Modifier.weight(1f),
                wideTypography = isDark,
            )
            // Only the reference capacity cell is tappable and shows an edit icon.
            BatteryMetric(
                title = "出厂参考容量",
                value = decryptedBattery?.derivedDouble("referenceCapacityKwh").energyText(),
                modifier = Modifier
                    .weight(1f)
                    .homeClickable(onClick = onOpenCapacityHelp)
                    .semantics {
                        role = Role.Button
                    },
                wideTypography = isDark,
                editable = true,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // An unknown chemistry or manufacturer shows "--" when signed in, and the
            // authorization prompt otherwise.
            BatteryMetric(
                title = "电池类型",
                value = decryptedBattery?.batteryChemistryText() ?: if (signedIn) "--" else "授权后查看",
                modifier = Modifier.weight(1f),
                wideTypography = isDark,
                compactValue = true,
            )
            BatteryMetric(
                title = "电芯品牌",
                value = decryptedBattery?.batteryManufacturerText() ?: if (signedIn) "--" else "授权后查看",
                modifier = Modifier.weight(1f),
                wideTypography = isDark,
                compactValue = true,
            )
        }
    }
}

// Colours used by the home cards.

// Draws one battery metric cell: a title row (optionally editable) above the value.
@Composable
private fun BatteryMetric(
    title: String,
    value: String,
    modifier: Modifier,
    wideTypography: Boolean,
    editable: Boolean = false,
    compactValue: Boolean = false
) {
    // Wide typography raises the title from 12sp to 14sp.
    val titleSize = if (wideTypography) 14.sp else 12.sp
    val density = LocalDensity.current
    val titleShadow = Shadow(
        color = MaodouColors.homeBatteryMetricTitleShadow,
        offset = Offset(x = 0f, y = with(density) { 1.dp.toPx() }),
        blurRadius = with(density) { 2.dp.toPx() }
    )
    // Value size is 16sp or 20sp when compact, and 22sp or 28sp otherwise, the larger one with
    // wide typography.
    val valueSize = when {
        compactValue && wideTypography -> 20.sp
        compactValue -> 16.sp
        wideTypography -> 28.sp
        else -> 22.sp
    }
    // The part after the first space (the unit) is drawn at the title size.
    val valueText = buildAnnotatedString {
        append(if (compactValue) value else value.substringBefore(' '))
        if (!compactValue && value.contains(' ')) {
            // Unit size relative to the value. Title 12sp over value 22sp gives 0.545em, so in
            // "75.0 kWh" the unit draws at about 12sp; a value with no space is drawn whole.
            val unitSize = titleSize.value / valueSize.value
            withStyle(SpanStyle(fontSize = unitSize.em)) {
                append(" ")
                append(value.substringAfter(' '))
            }
        }
    }
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(16.dp))
            .background(HomeCell)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MaodouText(
                text = title,
                modifier = Modifier.weight(1f, fill = false),
                color = MaodouColors.homeBatteryMetricTitle,
                fontSize = titleSize,
                autoSize = TextAutoSize.StepBased(minFontSize = 9.sp, maxFontSize = titleSize, stepSize = 1.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TextStyle(
                    fontFamily = MaodouFonts.text,
                    shadow = titleShadow,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                    lineHeight = 1.em
                ),
            )
            if (editable) {
                Spacer(modifier = Modifier.width(4.dp))
                MaodouEditIcon(
                    tint = MaodouColors.homeBatteryMetricTitle,
                    contentDescription = "编辑$title"
                )
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.CenterStart
        ) {
            // Tabular figures keep digit widths equal; the value steps down to 12sp before it is
            // clipped.
            MaodouText(
                text = valueText,
                modifier = Modifier.fillMaxWidth(),
                color = HomeWhite,
                fontSize = valueSize,
                fontWeight = FontWeight.ExtraBold,
                autoSize = TextAutoSize.StepBased(minFontSize = 12.sp, maxFontSize = valueSize, stepSize = 1.sp),
                overflow = TextOverflow.Clip,
                maxLines = 1,
                style = TextStyle(
                    fontFamily = MaodouFonts.numeric,
                    fontFeatureSettings = "tnum",
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                    lineHeight = 1.em
                )
            )
        }
    }
}

/**
 * Charging card. It builds the status text, keeps the limit editor and a live clock, and leaves
 * the drawing to LiveChargingHomeCardContent.
 */
@Composable
private fun LiveChargingHomeCard(
    state: LiveChargingUiState,
    authorized: Boolean,
    speedUnit: SpeedUnitPreference,
    width: Dp,
    onEditPrice: () -> Unit,
    onClick: () -> Unit,
    vehicleSummary: HomeVehicleSummaryPresentation = HomeVehicleSummaryPresentation(),
    executionState: VehicleControlExecutionState = VehicleControlExecutionState.Idle,
    commandPending: Boolean = false,
    onSetLimit: (Int) -> Boolean = { false },
) {
    // Without authorization the status is hidden, so the session, samples and power are all empty.
    val current = if (authorized) state.status else null
    val session = current?.session
    val isActuallyCharging = authorized && homeChargingHasLiveSession(state.status)
    // Prefers the summary's battery percent, else the session's current state of charge.
    val batteryPercent =
        vehicleSummary.batteryPercent?.toDouble()
            ?: session?.let { currentChargingStateOfCharge(it) }
    // Limit from the summary, else the session's target; null when unauthorized.
    val chargeLimitPercent =
        if (authorized) vehicleSummary.chargeLimitPercent ?: session?.let { currentChargingTargetStateOfCharge(it) } else null
    // Survives recomposition and keeps a requested limit across executions. Only the identity key
    // in HomeCardPage creates a new one.
    val limitEditor = remember { HomeChargingLimitEditor() }
    // 上限或执行状态变化时同步编辑器；未生效时弹出提示。
    LaunchedEffect(chargeLimitPercent, executionState) {
        // update returns a reason when a limit request did not take effect. outcome_unknown uses
        // the shared reason text; anything else shows a generic toast.
        limitEditor.update(chargeLimitPercent, executionState)?.let { reason ->
            IosToastCenter.show(
                if (reason == "outcome_unknown") vehicleControlReason(reason) else "充电上限未更新",
            )
        }
    }
    // Adjusting needs a battery value and either a charging summary or an unknown summary state
    // with a live session.
    val canAdjustLimit =
        authorized && batteryPercent != null &&
            (vehicleSummary.charging ||
                (vehicleSummary.chargingState == LabChargingState.UNKNOWN && isActuallyCharging))
    val samples = (if (authorized) state.recentSamples else null).orEmpty()
    // Power from the latest telemetry, else from the last sample.
    val vehiclePower = session?.telemetry?.latestPowerKilowatts ?: samples.lastOrNull()?.powerKilowatts

    val hasLive = isActuallyCharging
    val status =
        buildString {
            append(if (hasLive) "充电中" else "最近充电")
            // The editor's pending value wins over the reported limit, so the header shows the
            // requested limit while it is applied; a reported 79.6 shows as 80.
            val limit = limitEditor.displayPercent ?: chargeLimitPercent?.roundToInt()
            limit?.let {
                append(" · 上限$it%")
            }
        }
    // Reset whenever the session changes.
    var now by remember(session?.eventId) { mutableStateOf(Instant.now()) }
    // 充电中且界面处于 STARTED 时持续刷新当前时间。
    val lifecycleOwner = LocalLifecycleOwner.current
    // Ticks once a second while the session is live and the lifecycle is at least STARTED. The
    // loop ends when hasLive turns false or the card leaves.
    LaunchedEffect(hasLive, session?.eventId, lifecycleOwner) {
        if (hasLive) {
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    now = Instant.now()
                    delay(1_000)
                }
            }
        }
    }
    // Chart label precedence: loading, stale, error, then no session; null when unauthorized or
    // all is well.
    val liveStateText: String? =
        when {
            !authorized -> null
            state.phase == ChargingContentPhase.LOADING -> "更新中"
            state.stale -> "数据可能已过期"
            state.phase == ChargingContentPhase.ERROR -> "更新失败"
            session == null -> "暂无记录"
            else -> null
        }
    HomeGlassCard(
        width = width,
        onClick = onClick,
        contentPadding = PaddingValues(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 16.dp),
    ) {
        LiveChargingHomeCardContent(
            showLimit = canAdjustLimit,
            chargeLimit = batteryPercent,
            limitEditor = limitEditor,
            controlLocked = commandPending,
            executionState = executionState,
            onLimitChange = onSetLimit,
            powerSamples = samples,
            event = session,
            useLiveClock = hasLive,
            chartLabel = liveStateText,
            onClick = onEditPrice,
            powerText = status,
            powerKilowatts = vehiclePower,
            speedUnit = speedUnit,
            now = now,
        )
    }
}

// Content of the live charging home card: power and price row, energy/cost summary,
// the optional charge limit control and the power chart.
@Composable
private fun ColumnScope.LiveChargingHomeCardContent(
    showLimit: Boolean,
    chargeLimit: Double?,
    limitEditor: HomeChargingLimitEditor,
    controlLocked: Boolean,
    executionState: VehicleControlExecutionState,
    onLimitChange: (Int) -> Boolean,
    powerSamples: List<ChargingSample>,
    event: ChargingEvent?,
    useLiveClock: Boolean,
    chartLabel: String?,
    onClick: () -> Unit,
    powerText: String,
    powerKilowatts: Double?,
    speedUnit: SpeedUnitPreference,
    now: Instant,
) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MaodouText(
                text = powerText,
                modifier = Modifier.weight(1f, fill = false),
                color = HomeWhite.copy(alpha = 0.5f),
                autoSize = TextAutoSize.StepBased(minFontSize = 10.sp, maxFontSize = 15.sp),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = MaodouFonts.text,
                maxLines = 1,
                style = MaodouFonts.numericStyle.copy(platformStyle = PlatformTextStyle(includeFontPadding = false)),
            )
            Box(
                modifier = Modifier.size(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(R.drawable.home_charging_disclosure),
                    contentDescription = null,
                    modifier = Modifier.size(11.dp).offset(x = (-1).dp),
                    colorFilter = ColorFilter.tint(HomeWhite.copy(alpha = 0.5f)),
                )
            }
        }
        // Price chip, limited to 112dp; tapping it follows the price editor path.
        Row(
            modifier = Modifier
                .widthIn(max = 112.dp)
                .heightIn(min = 28.dp)
                .homeClickable(onClick = onClick)
                .semantics { role = Role.Button }
                .padding(start = 4.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MaodouText(
                text = formatHomeChargingPrice(event?.electricityUnitPrice),
                modifier = Modifier.weight(1f, fill = false),
                color = HomeWhite.copy(alpha = 0.68f),
                autoSize = TextAutoSize.StepBased(minFontSize = 9.sp, maxFontSize = 12.sp),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                style = MaodouFonts.numericStyle.copy(platformStyle = PlatformTextStyle(includeFontPadding = false)),
            )
            Spacer(Modifier.width(4.dp))
            MaodouEditIcon(HomeWhite.copy(alpha = 0.68f))
        }
    }
    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 24.dp).padding(horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Energy, range and, while live, power are joined by formatHomeChargingSummary.
        MaodouText(
            text = formatHomeChargingSummary(
                event?.let { currentChargingEnergy(it) },
                event?.telemetry?.addedRangeKilometers,
                powerKilowatts,
                useLiveClock,
                speedUnit,
            ),
            modifier = Modifier.weight(1f),
            color = HomeWhite,
            autoSize = TextAutoSize.StepBased(minFontSize = 10.sp, maxFontSize = 17.sp),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = MaodouFonts.numericStyle.copy(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
        Spacer(Modifier.width(8.dp))
        MaodouText(
            text = formatHomeChargingCost(event?.let { currentChargingCost(it) }),
            modifier = Modifier.widthIn(max = 88.dp),
            color = HomeWhite,
            autoSize = TextAutoSize.StepBased(minFontSize = 11.sp, maxFontSize = 16.sp),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            maxLines = 1,
            style = MaodouFonts.numericStyle.copy(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
    }
    // The 16dp spacer is the same in both branches; only the limit control differs.
    if (showLimit && chargeLimit != null) {
        HomeChargingLimitControl(
            chargeLimit,
            limitEditor,
            !controlLocked && executionState !is VehicleControlExecutionState.Executing,
            onLimitChange,
            Modifier.fillMaxWidth().padding(horizontal = 2.dp),
        )
        Spacer(Modifier.height(16.dp))
    } else {
        Spacer(Modifier.height(16.dp))
    }
    // While charging the chart runs up to the live clock, otherwise up to the session end.
    ChargingPowerChart(
        powerSamples,
        event?.startedAt,
        if (useLiveClock) now else event?.endedAt,
        chartLabel,
        Modifier.fillMaxWidth().weight(1f),
    )
}


private fun liveChargingPriceSemantics(
    semantics: SemanticsPropertyReceiver
) {
    semantics.contentDescription = "电价，点按编辑"
}

/**
 * A null, negative, infinite or NaN price shows a zero price. Formatting uses the default locale,
 * so a locale with a comma separator prints 1,20 for 1.2.
 */
fun formatHomeChargingPrice(
    unitPrice: Double?
): String {
    val normalized = unitPrice?.takeIf {
        it.isFinite() && it >= 0.0
    } ?: return "电价¥0.00"
    return String.format(Locale.getDefault(), "电价¥%.2f", normalized)
}

/**
 * Under an hour it shows minutes:seconds, so 125 s gives 02:05. From an hour up it shows hours and
 * minutes, so 3725 s gives 1 and 2. A negative span counts as zero, and a missing start or end
 * shows --:--.
 */
fun formatHomeChargingDuration(
    start: Instant?,
    end: Instant?
): String {
    if (start == null || end == null) return "--:--"
    val duration = Duration.between(start, end)
    val totalSeconds = duration.seconds.coerceAtLeast(0)
    val totalMinutes = totalSeconds / 60
    return if (totalMinutes >= 60) {
        "${totalMinutes / 60} 小时 ${totalMinutes % 60} 分钟"
    } else {
        String.format(
            Locale.getDefault(),
            "%02d:%02d",
            totalMinutes,
            totalSeconds % 60
        )
    }
}

/**
 * Finder card. It wires the phone location request and presentation, works out bearing and
 * distance from phone to vehicle, and hands everything to vehicleFinderHomeCardColumn.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun VehicleFinderHomeCard(
    state: VehicleFinderUiState,
    authorized: Boolean,
    membershipExpired: Boolean,
    controlsAuthorized: Boolean,
    controlBusy: Boolean,
    width: Dp,
    maximumLocationAccuracyMeters: Double = 25.0,
    trackingEnabled: Boolean = false,
    requestLocationOnEntry: Boolean = false,
    onPhoneTrackingChanged: (Boolean) -> Unit = {},
    onLocationPermissionResult: (Boolean) -> Unit,
    onRequestPhoneLocation: () -> Unit,
    onOpen: () -> Unit,
    onRefresh: () -> Unit,
    onCommand: (VehicleFinderAction) -> Unit
) {
    // Returns a lambda that asks for location permission or a location, active only while
    // trackingEnabled.
    val phoneLocationPermissionRequest = rememberFeaturePhoneLocationRequest(
        active = trackingEnabled,
        availability = state.phoneLocationAvailability,
        onPermissionResult = onLocationPermissionResult,
        onLocationRequested = onRequestPhoneLocation,
        requestLocationOnEnable = requestLocationOnEntry
    )
    val phoneLocationFailure = state.phoneLocationAvailability ==
        LocationAvailability.PERMISSION_REQUIRED ||
        state.phoneLocationAvailability == LocationAvailability.SERVICE_DISABLED
    // Header label: expired membership, authorization, loading, else the update time. A null
    // update time hides the refresh label.
    val statusLabel = when {
        membershipExpired -> "会员已过期"
        !authorized -> "授权后可用"
        state.loadState == VehicleFinderLoadState.LOADING -> "更新中"
        else -> state.updatedAtLabel
    }
    // Filters the raw phone fix by quality and the accuracy limit; displayFix may be null.
    val phoneLocationPresentation =
        rememberFinderPhoneLocationPresentation(
            active = trackingEnabled,
            availability = state.phoneLocationAvailability,
            phoneRawFix = state.phoneLocation,
            phoneFix = state.phoneLocationQuality,
            requiredAccuracyMeters = maximumLocationAccuracyMeters
        )
    val phoneLocation = phoneLocationPresentation.displayFix
    // Uses the map reference coordinate when present, else the vehicle coordinate. first is the
    // bearing and second the distance.
    val phoneDirection = finderPhoneDirection(
        fix = phoneLocation,
        vehicle = state.mapReferenceCoordinate
            ?: state.coordinate
    )
    // A copy carries the phone-based values, while the original state still feeds the graphic.
    val finderState = state.copy(
        phoneLocation = phoneLocation,
        bearingDegrees = phoneDirection?.first,
        distanceMeters = phoneDirection?.second
    )
    // Negative or non-finite distances are dropped.
    val distanceMeters = finderState.distanceMeters?.takeIf {
        it.isFinite() && it >= 0.0
    }
    // Text scales with screen width relative to a 390dp reference.
    val scale = (LocalConfiguration.current.screenWidthDp / 390f).coerceIn(0.88f, 1.12f)
    HomeGlassCard(
        width = width,
        onClick = onOpen,
        contentPadding = PaddingValues(16.dp)
    ) {
        // Arguments are named for this call, but vehicleFinderHomeCardColumn passes them on to the
        // body by position.
        vehicleFinderHomeCardColumn(
            onClick = onOpen,
            finderSessionLabel = statusLabel,
            finderCanRefresh = authorized,
            finderPhonePresent = !membershipExpired,
            finderBusy = controlBusy,
            onFinderRefresh = onRefresh,
            refreshProgress = scale,
            absoluteLocationUiState = state,
            absoluteLocationPreferred = state.coordinate != null,
            onAbsoluteLocationSelected = { phoneLocationPermissionRequest() },
            secondaryLocationUiState = finderState,
            routeDistanceMeters = distanceMeters,
            phoneLocationPresentation = phoneLocationPresentation,
            showAirConditioner = authorized,
            onVehicleLocationClick = {
                // Tracking is reported only when it is off; the permission and location request
                // runs on every tap.
                if (!trackingEnabled) onPhoneTrackingChanged(true)
                phoneLocationPermissionRequest()
            },
            onSettingsClick = { action -> if (controlsAuthorized) onCommand(action) },
        )
    }
}


// Content of the vehicle finder home card: the title row with its optional refresh label,
// followed by the card body.
@Composable
internal fun ColumnScope.vehicleFinderHomeCardColumn(
    onClick: () -> Unit,
    finderSessionLabel: String?,
    finderCanRefresh: Boolean,
    finderPhonePresent: Boolean,
    finderBusy: Boolean,
    onFinderRefresh: () -> Unit,
    refreshProgress: Float,
    absoluteLocationUiState: VehicleFinderUiState,
    absoluteLocationPreferred: Boolean,
    onAbsoluteLocationSelected: (Any) -> Unit,
    secondaryLocationUiState: VehicleFinderUiState,
    routeDistanceMeters: Double?,
    phoneLocationPresentation: FinderPhoneLocationPresentation,
    showAirConditioner: Boolean,
    onVehicleLocationClick: () -> Unit,
    onSettingsClick: (VehicleFinderAction) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(24.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .homeClickable(onClick = onClick),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MaodouText(
                text = "寻找车辆",
                color = HomeWhite.copy(0.50f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Canvas(modifier = Modifier.size(8.dp, 12.dp)) {
                val path = Path().apply {
                    moveTo(size.width * 0.25f, size.height * 0.15f)
                    lineTo(size.width * 0.75f, size.height * 0.50f)
                    lineTo(size.width * 0.25f, size.height * 0.85f)
                }
                drawPath(
                    path = path,
                    color = HomeWhite.copy(0.50f),
                    style = Stroke(
                        width = 1.5.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            }
        }

        // The label also acts as the refresh button, enabled only when authorized, not expired and
        // not busy.
        if (finderSessionLabel != null) {
            MaodouText(
                text = finderSessionLabel,
                modifier = Modifier.homeClickable(
                    enabled = finderCanRefresh && finderPhonePresent && !finderBusy,
                    onClick = onFinderRefresh,
                ).semantics(mergeDescendants = false) {
                    contentDescription = "$finderSessionLabel，刷新车辆位置"
                },
                color = HomeWhite.copy(0.50f),
                fontSize = 11.sp,
                maxLines = 1,
            )
        }
    }

    Spacer(Modifier.height(10.dp))

    // The body gets the remaining height, so the graphic can size itself against maxHeight.
    BoxWithConstraints(modifier = Modifier
        .fillMaxWidth()
        .weight(1f)) {
        vehicleFinderHomeCardContent(
            refreshProgress,
            onClick,
            absoluteLocationUiState,
            absoluteLocationPreferred,
            onAbsoluteLocationSelected,
            finderCanRefresh,
            secondaryLocationUiState,
            routeDistanceMeters,
            phoneLocationPresentation,
            showAirConditioner,
            onVehicleLocationClick,
            finderBusy,
            onSettingsClick,
        )
    }
}

// Draws the vehicle finder card inside a BoxWithConstraints: a direction graphic,
// a status line, an optional location notice and two action buttons.
@Composable
private fun BoxWithConstraintsScope.vehicleFinderHomeCardContent(
    scale: Float,
    onTap: () -> Unit,
    state: VehicleFinderUiState,
    hasLocation: Boolean,
    onDirectionClick: (Any) -> Unit,
    isAuthorized: Boolean,
    finderState: VehicleFinderUiState,
    phoneDistance: Double?,
    presentation: FinderPhoneLocationPresentation,
    canOpenLocation: Boolean,
    onLocationClick: () -> Unit,
    actionsDisabled: Boolean,
    onVehicleCommand: (VehicleFinderAction) -> Unit,
) {
    // Width follows the text scale. Height is capped by the space left after 132dp for text and
    // buttons, but never below 64dp: scale 1 with 180dp gives 144 by 64, and with 300dp gives 144
    // by 144.
    val graphicWidth = 144.dp * scale
    val graphicHeight = minOf(
        graphicWidth,
        (maxHeight - 132.dp).coerceAtLeast(64.dp),
    )
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Tapping anywhere in the upper block opens the finder page.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .homeClickable(onClick = onTap),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            VehicleFinderDirectionGraphic(
                state = state,
                hasLocation = hasLocation,
                onDirectionClick = onDirectionClick,
                modifier = Modifier
                    .width(graphicWidth)
                    .height(graphicHeight),
            )
            Spacer(modifier = Modifier.height(20.dp))
            val phoneLocationNeedsPermission = finderState.phoneLocationAvailability == LocationAvailability.PERMISSION_REQUIRED ||
                finderState.phoneLocationAvailability == LocationAvailability.SERVICE_DISABLED
            // Precedence: authorization, loading, a missing vehicle coordinate with its error,
            // phone location off, then distance, else the presentation's status. 850.4 m shows 850
            // metres and 1234 m shows 1.2 km.
            val statusText = when {
                !isAuthorized -> "授权后查看车辆位置"
                finderState.loadState == VehicleFinderLoadState.LOADING -> "正在获取车辆位置…"
                finderState.coordinate == null -> finderState.errorMessage ?: "车辆位置暂不可用"
                phoneLocationNeedsPermission -> "开启手机定位后可显示寻车方向"
                phoneDistance != null && phoneDistance < 1_000 -> "距离车 ${phoneDistance.roundToInt()} 米"
                phoneDistance != null -> String.format(Locale.getDefault(), "距离车 %.1f 公里", phoneDistance / 1_000.0)
                else -> presentation.statusText
            }
            // The status text is tappable only when the vehicle has a coordinate and the user is
            // authorized.
            MaodouText(
                text = statusText,
                modifier = Modifier
                    .fillMaxWidth()
                    .homeClickable(hasLocation && canOpenLocation, onLocationClick),
                color = HomeWhite,
                fontSize = if (isAuthorized) 26.sp else 18.sp,
                lineHeight = 32.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = if (isAuthorized) 19.sp else 13.sp,
                    maxFontSize = if (isAuthorized) 26.sp else 18.sp,
                ),
                style = TextStyle(
                    fontFamily = MaodouFonts.text,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The notice shows only when authorized with a known vehicle coordinate. The fixed
            // 28dp box keeps the buttons in place when it is absent.
            presentation.locationNotice
                ?.takeIf { isAuthorized && finderState.coordinate != null }
                ?.let { notice ->
                MaodouText(
                    text = notice,
                    color = HomeWhite.copy(alpha = 0.65f),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Horn and flash share the busy flag; the command authorization check happens in the
            // callback.
            FinderActionButton(
                title = "鸣笛",
                imageRes = R.drawable.vehicle_control_honk_vector,
                enabled = !actionsDisabled,
                modifier = Modifier.weight(1f),
                onClick = { onVehicleCommand(VehicleFinderAction.HonkHorn) },
            )
            FinderActionButton(
                title = "闪灯",
                imageRes = R.drawable.vehicle_control_flash_lights_vector,
                enabled = !actionsDisabled,
                modifier = Modifier.weight(1f),
                onClick = { onVehicleCommand(VehicleFinderAction.FlashLights) },
            )
        }
    }
}



/**
 * 52dp action tile, dimmed to 55% when disabled.
 */
@Composable
private fun FinderActionButton(
    title: String,
    imageRes: Int,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier
            .height(52.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(HomeCell)
            .homeClickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(imageRes),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(HomeWhite.copy(alpha = if (enabled) 1f else 0.55f))
        )
        Spacer(modifier = Modifier.width(8.dp))
        MaodouText(title, color = HomeWhite.copy(alpha = if (enabled) 1f else 0.55f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * Joins energy, range and, while charging, power with a middle dot; invalid numbers show as zero.
 * 12.345 kWh, 80 km and 7.2 kW while charging give "12.3 kWh · 80 km · 7.2 kW", and in miles the
 * range shows 50 mi.
 */
internal fun formatHomeChargingSummary(
    energyKilowattHours: Double?,
    rangeKilometers: Double?,
    powerKilowatts: Double?,
    charging: Boolean,
    speedUnit: SpeedUnitPreference
): String {
    val energyText = energyKilowattHours
        ?.takeIf { it.isFinite() && it >= 0.0 }
        ?.let { "%.1f kWh".format(Locale.getDefault(), it) }
        ?: "0.0 kWh"
    val rangeText = when (speedUnit) {
        SpeedUnitPreference.KILOMETERS_PER_HOUR -> rangeKilometers
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?.let { "%.0f km".format(Locale.getDefault(), it) }
            ?: "0 km"
        SpeedUnitPreference.MILES_PER_HOUR -> rangeKilometers
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?.let { "%.0f mi".format(Locale.getDefault(), it * KilometersToMiles) }
            ?: "0 mi"
    }
    // The zero fallback has no decimal, unlike formatted values.
    val powerText = powerKilowatts
        ?.takeIf { it.isFinite() && it >= 0.0 }
        ?.let { "%.1f kW".format(Locale.getDefault(), it) }
        ?: "0 kW"
    val chargingText = if (charging) powerText else null
    return listOfNotNull(energyText, rangeText, chargingText).joinToString(" · ")
}

/**
 * An invalid or missing total counts as zero before formatDetailMoneyAmount formats it.
 */
internal fun formatHomeChargingCost(totalCost: Double?): String {
    val amount = totalCost
        ?.takeIf { it.isFinite() && it >= 0.0 }
        ?: 0.0
    return "¥${formatDetailMoneyAmount(amount)}"
}

/**
 * Unwraps ContextWrapper layers until an Activity. tailrec keeps a deep chain from growing the
 * stack, and any non-wrapper context gives null.
 */
internal tailrec fun Context.findHomeActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findHomeActivity()
    else -> null
}

/**
 * Date only, in the system zone; Locale.US keeps ASCII digits.
 */
private fun Instant.homeCalibrationTimestamp(): String {
    val date = atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US))
    return "校准于 $date"
}

/**
 * Today and yesterday get a relative word plus HH:mm. Older dates return early with a localized
 * month, day and time pattern built from the MdHHmm skeleton.
 */
private fun Instant.homeTirePressureTimestamp(): String {
    val zone = ZoneId.systemDefault()
    val dateTime = atZone(zone)
    val today = LocalDate.now(zone)
    val locale = Locale.getDefault()
    val dateText = when (val date = dateTime.toLocalDate()) {
        today -> "今天"
        today.minusDays(1L) -> "昨天"
        else -> {
            val pattern = DateFormat.getBestDateTimePattern(locale, "MdHHmm")
            return "更新于 ${dateTime.format(DateTimeFormatter.ofPattern(pattern, locale))}"
        }
    }
    return "$dateText ${dateTime.format(DateTimeFormatter.ofPattern("HH:mm", locale))}"
}

/**
 * Reads a derived value as a finite Double; strings and NaN give null.
 */
private fun BatteryStatus.derivedDouble(key: String): Double? =
    (derivedValues[key] as? Number)?.toDouble()?.takeIf(Double::isFinite)

/**
 * Known chemistry codes map to display names regardless of case. Unknown non-blank codes show as
 * they are, and blank gives null.
 */
private fun BatteryStatus.batteryChemistryText(): String? {
    val raw = derivedValues["referenceBatteryChemistry"] as? String ?: return null
    return when (raw.lowercase(Locale.ROOT)) {
        "lfp" -> "磷酸铁锂"
        "nmca", "nmc", "nca" -> "三元锂"
        else -> raw.takeIf { it.isNotBlank() }
    }
}

/**
 * Same rule as the chemistry text, for the cell manufacturer.
 */
private fun BatteryStatus.batteryManufacturerText(): String? {
    val raw = derivedValues["referenceBatteryManufacturer"] as? String ?: return null
    return when (raw.lowercase(Locale.ROOT)) {
        "panasonic" -> "松下"
        "catl" -> "宁德时代"
        "lg_energy_solution" -> "LG新能源"
        "tesla" -> "特斯拉"
        else -> raw.takeIf { it.isNotBlank() }
    }
}

/**
 * Any finite value, negative included, prints with one decimal.
 */
private fun Double?.energyText(): String = this
    ?.takeIf { it.isFinite() }
    ?.let { "%.1f kWh".format(Locale.getDefault(), it) }
    ?: "--"

/**
 * A value within 0.05 of a whole number shows as an integer: 87.96 gives 88% and 87.93 gives
 * 87.9%.
 */
private fun Double.percentText(): String = if (abs(this - this.roundToInt()) < 0.05) {
    "${this.roundToInt()}%"
} else {
    "%.1f%%".format(Locale.getDefault(), this)
}

/**
 * Non-interactive, background-only render of the signed-out home shell, shown behind the legal
 * consent sheet. The state is built once and never changes.
 */
@Composable
fun LegalConsentHomeBackground() {
    val state = remember {
        // Signed out but with ACTIVE membership, so cards show authorization prompts and not
        // membership redirects.
        AppUiState(
            selectedDestination = AppDestination.HOME,
            routeStack = emptyList(),
            account = AccountSnapshot(status = AccountStatus.DISCONNECTED, null, null, emptySet(), emptySet(), false, null, null),
            accountVehicles = emptyList(),
            vehicle = null,
            accountErrorMessage = null,
            accountRefreshAvailable = false,
            accountSwitchingVin = null,
            accountLoading = false,
            membership = MembershipSnapshot(MembershipState.ACTIVE),
            accountDisconnecting = false,
            themeData = PreviewThemeDataRepository().themeData.value,
            trips = EmptyTripRepository().aggregate.value,
            charging = EmptyChargingRepository().summary.value,
            settings = LocalSettingsSnapshot(
                pageBackground = PageBackgroundPreference(optionId = "asset-01")
            ),
            previewSpeedKilometersPerHour = 0.0,
            oauthState = TeslaOAuthUiState.IDLE,
            oauthErrorMessage = null,
            addressSearch = AddressSearchUiState(),
            addressDetailMap = AddressDetailMapUiState(),
            addressTeslaSendState = AddressTeslaSendState.Idle,
            bluetoothAvailability = BluetoothAvailability.READY,
            vehiclePairingState = VehiclePairingState.Idle,
            storedVehicleKey = null,
            vehicleControlCatalog = null,
            vehicleControlCatalogLoading = false,
            vehicleControlCatalogError = null,
            vehicleControlExecutionState = VehicleControlExecutionState.Idle,
            homeCards = HomeCardsUiState(),
        )
    }
    Box(
        // Purely decorative backdrop - announce nothing to TalkBack.
        modifier = Modifier.fillMaxSize().clearAndSetSemantics { },
        contentAlignment = Alignment.TopStart,
    ) {
        // Draws the bundled wallpaper behind the home content.
        Image(
            painter = painterResource(R.drawable.page_background01),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Every callback does nothing; the default pager state and snapshot cache apply.
        NewHomeScreen(
            state = state,
            onNavigate = {},
            onExecuteControl = {},
            onExecuteChargingAction = { false },
            onSaveChargingUnitPrice = { _, _ -> },
            onRefreshControls = {},
            onRefreshHomeCards = {},
            onUpdateBatteryCapacity = {},
            onVehicleFinderAction = {},
            onSelectPageBackground = {},
        )
        FloatingHomeTabBar(
            selectedDestination = AppDestination.HOME,
            onDestinationSelected = {},
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

@PreviewScreenSizes
@Preview(showBackground = true)
@Composable
private fun NewHomeShellIosParityPreview() = MaodouTheme { LegalConsentHomeBackground() }

/**
 * Four pressures, destructured in order as front left, front right, rear left and rear right.
 */
private val tirePressureWarningTestState = listOf(3.1, 3.2, 3.3, 2.9)

@Preview(name = "Tire Pressure - Warning", widthDp = 430, showBackground = true)
@Composable private fun TirePressureCardPreview() = MaodouTheme {
    val (frontLeft, frontRight, rearLeft, rearRight) = tirePressureWarningTestState
    TirePressureHomeCard(
        status = TirePressureStatus(
            frontLeft, frontRight, rearLeft, rearRight, 3.1, 3.1,
            false, false, false, true, false, false, false, false, Instant.now(),
        ),
        authorized = true,
        membershipExpired = false,
        loading = false,
        error = false,
        wideTypography = true,
        width = 400.dp,
        onClick = {},
    )
}

@Preview(name = "Battery Health", widthDp = 320, showBackground = true)
@Composable private fun BatteryHealthCardPreview() = MaodouTheme {
    BatteryHealthHomeCard(null, true, false, false, false, false, 300.dp, {}, {})
}

@Preview(name = "Live Charging", widthDp = 680, showBackground = true)
@Composable private fun LiveChargingCardPreview() = MaodouTheme {
    LiveChargingHomeCard(LiveChargingUiState(), true, SpeedUnitPreference.KILOMETERS_PER_HOUR, 640.dp, {}, {})
}

/**
 * No-op sinks that accept and discard their argument.
 */
internal fun ignoreChargingFeatureAction(action: ChargingFeatureAction) = Unit

fun ignoreBoolean(value: Boolean) = Unit

fun ignoreAction() = Unit

@Composable
private fun statusBarAppearanceEffect(activity: Activity?, view: View) = DisposableEffect(activity, view) {
    val window = activity?.window
    // DisposableEffect must still return a result, so the window-less path returns an empty
    // dispose.
    if (window == null) { onDispose { } } else {
        val controller = WindowCompat.getInsetsController(window, view)
        val previousNavigationBarLight = controller.isAppearanceLightNavigationBars
        // Light system bar icons over the dark home screen; the navigation bar setting is restored on dispose.
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
        onDispose { controller.isAppearanceLightNavigationBars = previousNavigationBarLight }
    }
}

@Composable
private fun dismissOnPauseEffect(lifecycle: Lifecycle, visibleState: MutableState<Boolean>) = DisposableEffect(lifecycle) {
    // Hides the given flag on ON_PAUSE while this effect is composed.
    val observer = LifecycleEventObserver { _: LifecycleOwner, event: Lifecycle.Event ->
        if (event == Lifecycle.Event.ON_PAUSE) {
            visibleState.value = false
        }
    }
    lifecycle.addObserver(observer)
    onDispose { lifecycle.removeObserver(observer) }
}

/**
 * Routes a charging card tap in order: home hidden does nothing, missing scopes or HTTP 401 and
 * 403 errors go to management, errors retry, a missing session opens the no-record dialog, and
 * otherwise the session opens.
 */
private fun openChargingDetail(
    chargingEnabled: Boolean,
    appState: AppUiState,
    hasAccount: Boolean,
    navigate: (AppRoute) -> Unit,
    event: ChargingEvent?,
    dispatch: (ChargingFeatureAction) -> Unit,
    sessionMissingState: MutableState<Boolean>,
) {
    if (!chargingEnabled) return
    val liveCharging = appState.homeCards.liveCharging
    // Uses the live charging account only when it matches the current account.
    val liveAccount = appState.homeCards.liveChargingAccount?.takeIf { it.matches(appState.account) }
    if (!hasAccount) {
        navigate(AppRoute.VehicleManagement)
    } else if (liveCharging.errorMessage == "http_401" || liveCharging.errorMessage == "http_403") {
        navigate(AppRoute.VehicleManagement)
    } else if (liveCharging.phase == ChargingContentPhase.ERROR || (!event?.eventId.isNullOrBlank() && liveAccount == null)) {
        IosToastCenter.show("充电记录暂不可用，请稍后重试")
        dispatch(ChargingFeatureAction.Retry(ChargingRetryTarget.LIVE_STATUS))
    } else if (event?.eventId.isNullOrBlank()) {
        sessionMissingState.value = true
    } else if (liveAccount != null) {
        dispatch(
            ChargingFeatureAction.ShowSession(
                sessionId = event!!.eventId,
                homeAccount = liveAccount,
            ),
        )
    }
}

/**
 * Without charging scopes it goes to management, without a session id it opens the no-record
 * dialog, and otherwise it opens the manual price editor.
 */
private fun openChargingPriceEditor(
    chargingEnabled: Boolean,
    navigate: (AppRoute) -> Unit,
    event: ChargingEvent?,
    sessionMissingState: MutableState<Boolean>,
    sessionPriceState: MutableState<Boolean>,
) {
    if (!chargingEnabled) navigate(AppRoute.VehicleManagement) else if (event?.eventId.isNullOrBlank()) sessionMissingState.value = true else sessionPriceState.value = true
}

internal fun authorizeOrExecute(
    unauthorized: Boolean,
    navigate: (AppRoute) -> Unit,
    appState: AppUiState,
    view: View,
    dispatchAction: (HomeVehicleControlRequest) -> Unit,
    request: RenderedVehicleControl,
) {
    // Membership first. During an account switch or disconnect nothing happens at all.
    if (unauthorized) navigate(AppRoute.Membership) else if (appState.accountSwitchingVin == null && !appState.accountDisconnecting) {
        // Without a control owner for the current environment it goes to management. Controls that
        // need membership go there; everything else sends the request for the current account.
        if (HomeControlOwner.from(appState.account, ApiServerSelection.environmentName(view.context)) == null) {
            navigate(AppRoute.VehicleManagement)
        } else if (isMembershipRequired(request.unavailableReason)) navigate(AppRoute.Membership) else dispatchAction(HomeVehicleControlRequest(request.identifier, appState.account))
    }
}


// Size-dependent content of the home screen: landscape and portrait layouts,
// the charging and shortcut controls, and the pager of vehicle cards.
@Composable
internal fun BoxWithConstraintsScope.NewHomeScreenBoxContent(
        notification: HomeChargingNotification?,
        isWide: Boolean,
        hasAccountBinding: Boolean,
        pagerState: PagerState,
        targetPage: Int,
        onPageChanged: (HomeChargingNotificationAction) -> Boolean,
        isPriceFlowActive: Boolean,
        isSubscribed: Boolean,
        event: ChargingEvent?,
        appState: AppUiState,
        isEntryReady: Boolean,
        entryState: HomeVehicleEntryState,
        onEntryCheck: () -> Unit,
        pendingEntryState: HomeVehicleEntryState?,
        isTablet: Boolean,
        view: View,
        onNavigate: (AppRoute) -> Unit,
        onBack: () -> Unit,
        activity: Activity?,
        density: Density,
        isPortraitCardEnabled: Boolean,
        selection: HomeVehicleStartupSelection?,
        transition: HomeDashboardTransitionState?,
        announcementSource: String,
        snapshotCache: HomeVehicleSnapshotCache<Bitmap>,
        isCompact: Boolean,
        onChargingAction: (HomeChargingAction) -> Boolean,
        onShortcutOpen: () -> Unit,
        behavior: TargetedFlingBehavior,
        showBenefitState: MutableState<Boolean>,
        priceState: MutableState<Boolean>,
        dialogState: MutableState<Boolean>,
        sheetState: MutableState<Boolean>,
        pricedState: MutableState<Long?>,
        startupState: MutableState<Boolean>,
        hiddenState: MutableState<Int>,
        isChargingHidden: Boolean,
        isHomeVisible: Boolean,
        onBenefitTap: () -> Unit,
        onPriceAction: (HomeVehicleControlRequest) -> Unit,
        onLandscapeAction: (ChargingFeatureAction) -> Unit,
        feedback: HapticFeedback,
        isLiveChargingVisible: Boolean,
        isAccountLinked: Boolean,
        onAccountAction: (VehicleFinderAction) -> Unit,
        onVehicleAction: (Boolean) -> Unit,
        isVehicleReady: Boolean,
        onRefresh: () -> Unit,
        isRefreshing: Boolean,
        lifecycle: Lifecycle,
        owner: HomeControlOwner?,
        statusState: MutableState<String>,
        summaryState: MutableState<String?>,
        cardState: MutableState<Boolean>,
        onCardAction: (PageBackgroundPreference) -> Unit,
    ) {
    // Landscape here means wider than tall, taken from the box constraints and not from the device
    // configuration.
    val isLandscape = maxWidth > maxHeight
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentLifecycle = lifecycleOwner.lifecycle
    // Focuses the live charging card for a notification that needs focus, only in portrait with
    // home visible and resumed. It runs again for a new notification id.
    LaunchedEffect(notification?.id, isWide, hasAccountBinding, isLandscape, currentLifecycle) {
        if (notification == null || !notification.needsFocus || !hasAccountBinding || isLandscape) return@LaunchedEffect
        if (!currentLifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@LaunchedEffect
        // Withdraws the finder's location entry first, so the scroll cannot start a location
        // request.
        showBenefitState.value = false
        if (pagerState.currentPage != targetPage) {
            pagerState.animateScrollToPage(targetPage)
        }
        // Reported after the scroll, so the notification is marked focused only once its card is
        // shown.
        onPageChanged(HomeChargingNotificationAction.Focused(notification.id))
    }
    val priceSessionId = notification?.priceSessionId
    // The price editor opens only when no focus is pending, home is visible in portrait with
    // charging scopes, no editor or dialog is open, the pager rests on the charging card, and the
    // session id matches the notification's, ignoring case.
    val priceRequestReady =
        !isWide &&
            hasAccountBinding &&
            !isLandscape &&
            isPriceFlowActive &&
            !priceState.value &&
            !dialogState.value &&
            !isSubscribed &&
            !sheetState.value &&
            pricedState.value == null &&
            pagerState.settledPage == targetPage &&
            !pagerState.isScrollInProgress &&
            priceSessionId != null &&
            event?.eventId.equals(priceSessionId, ignoreCase = true)
    LaunchedEffect(notification?.id, priceSessionId, priceRequestReady, currentLifecycle) {
        if (notification == null || !priceRequestReady) return@LaunchedEffect
        if (!currentLifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@LaunchedEffect
        // The id is recorded only when the callback accepts. That also turns priceRequestReady
        // false and stops repeats.
        if (onPageChanged(HomeChargingNotificationAction.OpenPrice(notification.id))) pricedState.value = notification.id
    }
    val drivingAnalytics = homeDrivingAnalyticsActive(
        isLandscape,
        hasAccountBinding,
        appState.accountRestored,
        isEntryReady,
        entryState,
        appState.themeData.presentationSource,
    )
    val stableEntryState = entryState
    val analyticsLifecycleOwner = LocalLifecycleOwner.current
    val latestEntryAction = rememberUpdatedState(onEntryCheck)
    // Calls the latest onEntryCheck when the flag is true, once per change of flag or lifecycle
    // owner. rememberUpdatedState avoids a restart when only the lambda changes.
    LaunchedEffect(analyticsLifecycleOwner, drivingAnalytics) {
        if (drivingAnalytics) {
            latestEntryAction.value()
        }
    }
    // The landscape hint uses the pending entry state when there is one.
    val presentation = rememberHomeLandscapeHint(
        pendingEntryState ?: stableEntryState,
        isLandscape,
        hasAccountBinding,
        isTablet,
        appState.accountRestored,
    )
    // Manual dashboard entry keyed by the account's session key; it navigates to the run it
    // resolves.
    val manualEntry = rememberManualDashboardEntry(
        hasAccountBinding && isTablet,
        appState.account.toSessionKey(ApiServerSelection.environmentName(view.context)),
        false,
    ) { run ->
        onNavigate(run)
    }
    // In landscape with home visible, back runs onBack, which NewHomeScreen fills with
    // onExitHomeDrivingMode.
    BackHandler(enabled = isLandscape && hasAccountBinding, onBack = onBack)
    val keepLandscapeAwake = isLandscape && hasAccountBinding
    // Keeps the screen on in landscape home. Dispose clears the flag only if this run set it.
    DisposableEffect(activity, keepLandscapeAwake) {
        if (keepLandscapeAwake) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        onDispose {
            if (keepLandscapeAwake) {
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
    // Vertical positions are designed for an 874dp tall screen and scaled to the actual height.
    val heightScale = (maxHeight / 874.dp).coerceIn(0.82f, 1.16f)

    // Converts a design y to dp: 385 at an 874dp height is 385dp, and at 700dp the scale clamps to
    // 0.82 and gives about 316dp.
    fun y(designY: Int): Dp = (designY * heightScale).dp

    // 38% of the height, clamped to 300 to 390dp; 874dp gives about 332dp. The pager is 14dp
    // shorter than this.
    val vehicleHeaderHeight =
        (maxHeight * 0.38f).coerceIn(300.dp, 390.dp)
    // Space above the pager: 874 − 332 − 90 = 452dp, used as the pager's y offset minus 1dp.
    val verticalPagerHeight =
        (maxHeight - vehicleHeaderHeight - 90.dp).coerceAtLeast(0.dp)
    val statusSafePadding =
        WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val announcementText =
        appState.appConfig.homeAnnouncementText()
    val portraitCardSideInset = portraitHomeCardSideInset(maxWidth)
    val portraitCardMaxWidth =
        maxWidth - portraitCardSideInset * 2
    // Wider than 393dp; it reaches the battery and tire cards as wide typography.
    val summaryFontCompact = maxWidth > 393.dp
    val summaryMaxWidth = maxWidth - 144.dp
    // Recomputed on each composition with Instant.now(), so time-based summary text refreshes only
    // on recomposition.
    val summary =
        resolveHomeVehicleSummary(
            appState.account,
            appState.homeCards.batteryStatus,
            appState.vehicleControlCatalog,
            appState.vehicle,
            appState.homeCards.liveCharging.status,
            startupState.value,
            appState.settings.speedUnit,
            Instant.now(),
        )
    if (!isLandscape) {
        // Portrait header with the summary and the announcement. Its measured height moves the
        // vehicle down when an announcement exists.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = statusSafePadding + HomeTopControlInset)
                .fillMaxWidth()
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)
                )
                .padding(horizontal = 16.dp)
                .onSizeChanged { size -> hiddenState.value = size.height },
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Active means home visible; tapping the energy row flips the saved summary mode.
                HomeVehicleSummary(
                    hasAccountBinding,
                    summary,
                    { startupState.value = !startupState.value },
                    Modifier
                        .align(Alignment.TopStart)
                        .widthIn(max = summaryMaxWidth),
                )
            }
            HomeAnnouncement(
                announcementText,
                hasAccountBinding,
                Modifier.fillMaxWidth(),
            )
        }
    }
    val vehicleStageTop = y(132)
    // Measured header height converted from pixels to dp; 0 before the first layout.
    val headerHeight = with(density) { hiddenState.value.toDp() }
    // With an announcement, the vehicle drops below the header, counting at least 84dp for it: a
    // 24dp inset plus 16 + 100 + 8 gives 148dp, which beats 132dp.
    val vehicleVisualTop =
        if (announcementText.isBlank()) {
            vehicleStageTop
        } else {
            maxOf(
                vehicleStageTop,
                statusSafePadding + HomeTopControlInset + maxOf(headerHeight, 84.dp) + 8.dp,
            )
        }
    // 1.7709252 is the width-to-height ratio of the vehicle stage.
    val vehicleVisualHeight =
        (vehicleStageTop + maxWidth / 1.7709252f - vehicleVisualTop)
            .coerceAtLeast(1.dp)
    // Tap hint recording needs the host flag, home visible, persisted hints, and no dialog or
    // editor open.
    val isCardVisible =
        isPortraitCardEnabled &&
                hasAccountBinding &&
                isTablet &&
                !dialogState.value &&
                !isSubscribed &&
                !sheetState.value &&
                !priceState.value &&
                pricedState.value == null
    // A startup selection overrides the selected vehicle and the snapshot account key.
    val vehicleVin = selection?.vin ?: appState.account.selectedVin
    val sessionKey =
        selection?.account
            ?: "${appState.account.teslaIssuer}:${appState.account.teslaSubject}"
    val configuration = appState.vehicleConfiguration
    // No control state while switching or disconnecting.
    val vehicleControlState =
        resolveHomeVehicleControlState(
            appState.account,
            appState.vehicleControlCatalog,
        ).takeUnless {
            appState.accountDisconnecting || appState.accountSwitchingVin != null
        }
    val chargingDisplayState = summary.chargingState
    val chargingPowerKw =
        summary.chargingPowerKilowatts
    // The tap hint also needs a restored account, a state other than ready to drive, and no switch
    // or disconnect.
    val isPortraitChargingVisible =
        isCardVisible &&
                appState.accountRestored &&
                stableEntryState != HomeVehicleEntryState.READY_TO_DRIVE &&
                appState.accountSwitchingVin == null &&
                !appState.accountDisconnecting
    // Landscape fills the box with 80dp side margins, lowered under the announcement if there is
    // one. Portrait uses the stage aspect ratio or the height left under the header.
    val vehicleStageModifier =
        if (isLandscape) {
            Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(
                    start = 80.dp,
                    top = if (announcementText.isBlank()) 0.dp else statusSafePadding + 108.dp,
                    end = 80.dp,
                )
        } else {
            Modifier
                .align(Alignment.TopCenter)
                .offset(y = vehicleVisualTop)
                .fillMaxWidth()
                .then(
                    if (announcementText.isBlank()) {
                        Modifier.aspectRatio(1.7709252f)
                    } else {
                        Modifier.height(vehicleVisualHeight)
                    }
                )
        }
    // Tapping the stage opens the dashboard only with persisted hints and active membership.
    HomeVehicleStage(
        onClick = {
            if (isTablet && isEntryReady) {
                manualEntry()
            }
        },
        modifier = vehicleStageModifier,
        vin = vehicleVin,
        snapshotAccount = sessionKey,
        configuration = configuration,
        controlState = vehicleControlState,
        chargingState = chargingDisplayState,
        chargingPowerKilowatts = chargingPowerKw,
        snapshotCache = snapshotCache,
        dashboardTransition = transition,
        landscape = isLandscape,
        recordVehicleTapForHint = isCardVisible,
        showVehicleTapHint = isPortraitChargingVisible,
    )
    if (isLandscape) {
        HomeAnnouncement(
            announcementText,
            hasAccountBinding,
            Modifier
                .align(Alignment.TopCenter)
                .offset(y = statusSafePadding + (if (isLandscape) 68.dp else 60.dp))
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)
                )
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .graphicsLayer(rememberControlsGraphicsLayerBlock(transition)),
        )
    }
    if (!isLandscape) {
        // The navigation half is enabled by the CN-country flag, which arrives here as isCompact.
        HomeShortcutCapsule(
            rememberAppearanceClickHandler(onNavigate),
            searchClickHandler(onNavigate),
            isCompact,
            Modifier
                .align(Alignment.TopEnd)
                .offset(y = statusSafePadding + HomeTopControlInset)
                .padding(end = 16.dp)
                .graphicsLayer(rememberSecondaryControlsGraphicsLayerBlock(transition)),
        )
    }
    // The bottom row sits at design y 385 minus 10 px in portrait, or at the status bar inset in
    // landscape, where its width leaves at least 96dp on each side.
    val verticalPagerModifier =
        Modifier
            .align(Alignment.TopCenter)
            .offset(
                y = if (!isLandscape) {
                    y(385) - with(density) { 10.toDp() }
                } else {
                    statusSafePadding
                },
            )
            .then(
                if (isLandscape) {
                    Modifier.widthIn(
                        max = (maxWidth - 192.dp).coerceAtLeast(0.dp),
                    )
                } else {
                    Modifier
                }
            )
            .graphicsLayer(rememberTertiaryControlsGraphicsLayerBlock(transition))
    // In portrait, when ready to drive with a connected charger, charging buttons replace the
    // entry capsule.
    if (
        !isLandscape &&
        stableEntryState == HomeVehicleEntryState.READY_TO_DRIVE &&
        summary.chargingState.connected
    ) {
        // Busy while a charging action or any vehicle command runs.
        val actionPending =
            appState.homeChargingActionPending ||
                    appState.vehicleControlExecutionState is
                    VehicleControlExecutionState.Executing
        HomeChargingActionButtons(
            summary.chargingState,
            actionPending,
            verticalPagerModifier,
            { action -> onChargingAction(action) },
            OpenPortHandler { action -> onChargingAction(action) },
        )
    } else if (isLandscape && !presentation.visible) {
        // Landscape without a visible hint shows neither the capsule nor the charging buttons.
        Unit
    } else {
        val entryForDisplay = pendingEntryState ?: stableEntryState
        val authorizationTrialDescription =
            benefitBadgeDescription(appState.appConfig.authorizationTrialMinutes())
        // The trial badge shows only when enabled in config and the app has not been opened
        // before.
        val trialEnabled =
            appState.appConfig.authorizationTrialEnabled() &&
                    !NewUserBenefitProcessSession.hasPreviouslyOpenedApp()
        HomeVehicleEntryCapsule(
            entryForDisplay,
            isLandscape,
            authorizationTrialDescription,
            trialEnabled,
            verticalPagerModifier,
            {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                // Ready to drive with active membership and persisted hints opens the dashboard;
                // anything else runs onShortcutOpen, which is onEnterHomeDrivingMode.
                if (entryState == HomeVehicleEntryState.READY_TO_DRIVE && isEntryReady && isTablet) {
                    manualEntry()
                } else {
                    onShortcutOpen()
                }
            },
        )
    }
    // Turn signals appear only in landscape with home visible.
    HomeLandscapeTurnSignals(
        appState.themeData,
        isLandscape && hasAccountBinding,
        Modifier
            .align(Alignment.TopCenter)
            .graphicsLayer(rememberEndControlsGraphicsLayerBlock(transition)),
    )
    if (isLandscape) {
        // Landscape back button, inset from the top and start system areas; it runs the same
        // onBack as the back gesture.
        MaodouBackButton(
            modifier =
                Modifier
                    .align(Alignment.TopStart)
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(
                            WindowInsetsSides.Top + WindowInsetsSides.Start,
                        )
                    )
                    .padding(start = 24.dp, top = 20.dp)
                    .graphicsLayer(rememberFooterControlsGraphicsLayerBlock(transition)),
            onClick = onBack,
        )
    }
    if (!isLandscape) {
        // Portrait pager with a fixed page width, the side inset as content padding and 16dp gaps.
        // Pages are keyed by index, so remembered state follows the index.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .height(vehicleHeaderHeight - 16.dp + 2.dp)
                .offset(y = verticalPagerHeight - 1.dp)
                .graphicsLayer(rememberCardGraphicsLayerBlock(transition)),
            contentPadding = PaddingValues(horizontal = portraitCardSideInset, vertical = 1.dp),
            pageSize = PageSize.Fixed(portraitCardMaxWidth),
            pageSpacing = 16.dp,
            verticalAlignment = Alignment.Top,
            flingBehavior = behavior,
            key = { page -> page },
        ) { page ->
            HomeCardPage(
                appState,
                isChargingHidden,
                isHomeVisible,
                portraitCardMaxWidth,
                onNavigate,
                onBenefitTap,
                view,
                onPriceAction,
                isPriceFlowActive,
                event,
                sheetState,
                priceState,
                hasAccountBinding,
                onLandscapeAction,
                summary,
                feedback,
                onChargingAction,
                isLiveChargingVisible,
                isAccountLinked,
                pagerState,
                isEntryReady,
                isWide,
                onAccountAction,
                onVehicleAction,
                isVehicleReady,
                summaryFontCompact,
                onRefresh,
                dialogState,
                isRefreshing,
                lifecycle,
                owner,
                statusState,
                summaryState,
                cardState,
                onCardAction,
                showBenefitState,
                page,
            )
        }
    }
}

/**
 * As called from HomeCardPage, the first two flags carry home visibility and portrait orientation.
 * Only when both hold, with no switch or disconnect and the screen resumed, does it route expiry
 * to membership, a missing owner to management, or else prefill and open the dialog.
 */
internal fun onBatteryCardClick(
    hasPrivacyAgreed: Boolean,
    isMembershipActive: Boolean,
    uiState: AppUiState,
    lifecycle: Lifecycle,
    isTrialExpired: Boolean,
    onNavigate: (AppRoute) -> Unit,
    activeControlOwner: HomeControlOwner?,
    hapticFeedback: HapticFeedback,
    capacityValue: MutableState<String>,
    capacityError: MutableState<String?>,
    showCapacityDialog: MutableState<Boolean>,
) {
    if (
        hasPrivacyAgreed &&
        isMembershipActive &&
        uiState.accountSwitchingVin == null &&
        !uiState.accountDisconnecting &&
        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    ) {
        if (isTrialExpired) {
            onNavigate(AppRoute.Membership)
        } else if (activeControlOwner == null) {
            onNavigate(AppRoute.VehicleManagement)
        } else {
            hapticFeedback.performHapticFeedback(HapticFeedbackType.ContextClick)
            // Only prefill from a battery status that belongs to the selected vehicle.
            val batteryStatus = uiState.homeCards.batteryStatus
                ?.takeIf { status -> status.vin.equals(activeControlOwner.vin, ignoreCase = true) }
            val referenceCapacity = batteryStatus?.derivedDouble("referenceCapacityKwh")
            // A reference of 75 becomes "75.0"; Locale.ROOT keeps a dot separator, and no
            // reference leaves the field empty.
            capacityValue.value = referenceCapacity?.let {
                String.format(Locale.ROOT, "%.1f", it)
            }.orEmpty()
            // Clears an earlier error before the dialog shows.
            capacityError.value = null
            showCapacityDialog.value = true
        }
    }
}

/**
 * Routes expiry to membership and missing scopes to management, and retries on a battery error.
 * Without an error, the tap does nothing.
 */
internal fun onBatteryErrorClick(
    isTrialExpired: Boolean,
    onNavigate: (AppRoute) -> Unit,
    hasActiveControlOwner: Boolean,
    uiState: AppUiState,
    onRetryBattery: () -> Unit,
) {
    if (isTrialExpired) {
        onNavigate(AppRoute.Membership)
    } else if (!hasActiveControlOwner) {
        onNavigate(AppRoute.VehicleManagement)
    } else if (uiState.homeCards.batteryError != null) {
        onRetryBattery()
    }
}

/**
 * Closes the dialog and clears the pending id. The notification's price prompt is dismissed only
 * when an id was given.
 */
internal fun onPriceDismissClick(
    pendingDismissSessionId: Long?,
    showPriceDialog: MutableState<Boolean>,
    pendingPriceSessionId: MutableState<Long?>,
    onNotificationAction: (Any) -> Unit,
) {
    showPriceDialog.value = false
    pendingPriceSessionId.value = null
    if (pendingDismissSessionId != null) {
        onNotificationAction(HomeChargingNotificationAction.DismissPrice(pendingDismissSessionId))
    }
}

/**
 * Without a notification session id, stores a preview price for the record. Otherwise it asks the
 * notification to save, and if refused, clears the pending id and dismisses the prompt.
 */
internal fun onPriceSaveClick(
    priceSessionId: Long?,
    updatePendingChargingPricePreview: (String?, Double) -> Unit,
    record: ChargingEvent,
    onNotificationAction: (Any) -> Boolean,
    pendingPriceSessionId: MutableState<Long?>,
    priceValue: Double,
) {
    if (priceSessionId == null) {
        updatePendingChargingPricePreview(record.eventId, priceValue)
    } else if (!onNotificationAction(
            HomeChargingNotificationAction.SavePrice(priceSessionId, priceValue),
        )
    ) {
        pendingPriceSessionId.value = null
        onNotificationAction(HomeChargingNotificationAction.DismissPrice(priceSessionId))
    }
}

private fun dismissPriceDialog(showPriceDialog: MutableState<Boolean>) {
    showPriceDialog.value = false
}

/**
 * Confirm button that just closes the flag it is given.
 */
@Composable
private fun PriceDialogConfirmButton(showPriceDialog: MutableState<Boolean>) {
    val dismiss = remember(showPriceDialog) { { showPriceDialog.value = false } }
    TextButton(onClick = dismiss) { Text("知道了") }
}

@Composable
private fun CapacityCancelButton(showCapacityDialog: MutableState<Boolean>) {
    val dismiss = remember(showCapacityDialog) { { showCapacityDialog.value = false } }
    TextButton(onClick = dismiss) { Text("取消") }
}

@Composable
private fun CapacityInputSection(
    capacityValue: MutableState<String>,
    capacityError: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        MaodouText("设置这辆车的出厂参考容量（kWh），保存后将用于计算电池健康度。")
        // Any edit clears the error, so the field stops showing red until the next failed save.
        val updateValue = remember(capacityValue, capacityError) {
            { value: String ->
                capacityValue.value = value
                capacityError.value = null
            }
        }
        // Decimal keyboard; the shown text goes through the app's number visual transformation.
        OutlinedTextField(
            value = capacityValue.value,
            onValueChange = updateValue,
            label = { Text("参考容量 kWh") },
            singleLine = true,
            isError = capacityError.value != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            visualTransformation = maodouNumberVisualTransformation,
        )
        capacityError.value?.let {
            MaodouText(
                text = it,
                color = Color(0xFFFF8A80),
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Saves only while the dialog is open and the screen is resumed. A value that
 * parseHomeBatteryCapacity rejects keeps the dialog open with an error message.
 */
@Composable
private fun CapacitySaveButton(
    showCapacityDialog: MutableState<Boolean>,
    lifecycle: Lifecycle,
    capacityValue: MutableState<String>,
    capacityError: MutableState<String?>,
    onViewAction: (HomeBatteryCapacityRequest) -> Unit,
    activeControlOwner: HomeControlOwner,
) {
    val save = remember(
        showCapacityDialog,
        lifecycle,
        capacityValue,
        capacityError,
        onViewAction,
        activeControlOwner,
    ) {
        {
            if (showCapacityDialog.value && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                val nominalCapacity = parseHomeBatteryCapacity(capacityValue.value)
                if (nominalCapacity == null) {
                    capacityError.value = "请输入大于0且不超过300的容量"
                } else {
                    // The dialog closes before the request is sent.
                    showCapacityDialog.value = false
                    onViewAction(
                        HomeBatteryCapacityRequest(
                            owner = activeControlOwner,
                            kilowattHours = nominalCapacity,
                        ),
                    )
                }
            }
        }
    }
    TextButton(onClick = save) { Text("保存") }
}

private fun closeCapacityInput(showCapacityDialog: MutableState<Boolean>) {
    showCapacityDialog.value = false
}

private fun closeBatteryDialog(showBatteryDialog: MutableState<Boolean>) {
    showBatteryDialog.value = false
}

/**
 * Close button that clears the given dialog flag.
 */
@Composable
private fun BatteryDialogCloseButton(showBatteryDialog: MutableState<Boolean>) {
    val close = remember(showBatteryDialog) { { showBatteryDialog.value = false } }
    TextButton(onClick = close) { Text("关闭") }
}

/**
 * Title of the full-charge calibration notice dialog.
 */
@Composable
private fun HomeNoticeDialogTitle() {
    MaodouText(text = "满充校准")
}

/**
 * Body explaining that only a full charge confirmed by the vehicle updates the calibration.
 */
@Composable
private fun HomeNoticeDialogText() {
    MaodouText(text = "电池需要充满，并由车辆确认已完成满充后，才会生成新的健康度校准结果。日常部分充电不会更新该数值。")
}

/**
 * Title of the capacity editing dialog.
 */
@Composable
private fun BatteryCapacityDialogTitle() {
    MaodouText(text = "编辑出厂参考容量")
}

/**
 * Body of the no-record dialog.
 */
@Composable
private fun HomeHintDialogText() {
    MaodouText(text = "暂无充电记录")
}
