package com.telnovel.tesla.app

import com.telnovel.tesla.model.DashboardTheme
import com.telnovel.tesla.app.DashboardRunAction.*
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.ThemeAccess
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.model.ThemeRenderer
import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.core.content.ContextCompat
import com.telnovel.tesla.data.EmptyLiveThemeDataRepository
import com.telnovel.tesla.model.BuiltInDashboardThemes
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import android.animation.ValueAnimator
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.lifecycle.repeatOnLifecycle
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.ui.components.FrostedOverlayHost
import kotlinx.coroutines.flow.dropWhile
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.key
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlin.math.max
import androidx.compose.ui.graphics.ImageBitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlin.math.min
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.times

import androidx.compose.ui.unit.sp
import android.graphics.Bitmap
import android.os.Build
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import com.telnovel.tesla.ui.components.FrostedGlassSurface
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouFonts
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.telnovel.tesla.model.SpeedUnitPreference
import kotlin.collections.mapOf
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import com.telnovel.tesla.model.LaneGuidanceSnapshot
import com.telnovel.tesla.model.ManeuverSnapshot
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import com.telnovel.tesla.model.ScreenInfoPreferences
import android.text.format.DateFormat
import com.telnovel.tesla.ui.components.MaodouBatteryIcon
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.ui.semantics.Role
import com.telnovel.tesla.ui.components.MaodouFrostedGlass
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.stateDescription
import kotlinx.coroutines.isActive
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.res.painterResource
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.runtime.DisposableEffect
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import com.telnovel.tesla.data.PreviewThemeDataRepository
import com.telnovel.tesla.model.MediaSnapshot
import com.telnovel.tesla.model.ThemeDataRequirement.CLOCK
import com.telnovel.tesla.model.ThemeDataRequirement.CURRENT_TRIP
import com.telnovel.tesla.model.ThemeDataRequirement.LOCATION
import com.telnovel.tesla.model.ThemeDataRequirement.MEDIA
import com.telnovel.tesla.model.ThemeDataRequirement.NAVIGATION
import com.telnovel.tesla.model.ThemeDataRequirement.SIGNALS
import com.telnovel.tesla.model.ThemeDataRequirement.SPEED
import com.telnovel.tesla.model.ThemeDataRequirement.VEHICLE
import com.telnovel.tesla.model.ThemeDataRequirement.WEATHER
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.time.Instant
import kotlin.math.roundToInt
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.runtime.CompositionLocalProvider
import android.util.Log

/*
 * Decides how a dashboard theme run screen presents itself, based on account, membership,
 * authorization, location and snapshot inputs. resolveDashboardThemeRunState applies the bypass
 * rules and passes the adjusted flags to resolveDashboardRunPhase. That function walks an ordered
 * chain of gates and returns the first phase that applies. The predicates below turn a phase into
 * decisions: whether the runtime runs, whether a theme or an access prompt is visible, whether
 * paging is enabled, and whether live data or map location is leased. Snapshot helpers drop live
 * data from another vehicle session and choose what a map may see.
 */

private const val KILOMETERS_TO_MILES = 0.6213711922

private const val ThemeSwipeHintShown = "theme_swipe_hint_shown"

private const val DashboardLastThemePreference = "selected_theme_id"

internal const val DASHBOARD_TURN_SIGNAL_MARKER_TAG = "dashboard_turn_signal_marker"

private fun reportDashboardNavigationSession(sessionId: String, themeId: String, portrait: Boolean) =
    AnalyticsRuntime.trackEvent(
        "dashboard_navigation_session",
        mapOf("session_id" to sessionId, "theme_id" to themeId, "orientation" to if (portrait) "portrait" else "landscape"),
    )


/**
 * Checks run in a fixed order and the first match wins, so reordering them changes outcomes. For
 * example, an unrestored account yields LOADING even when membership has expired and the theme is
 * missing. The snapshot is inspected only after the membership, theme and location gates all pass.
 */
internal fun resolveDashboardRunPhase(
  membershipState: MembershipState,
  member: Boolean,
  requestedThemeFound: Boolean,
  requiresLocation: Boolean,
  locationGranted: Boolean,
  snapshot: ThemeDataSnapshot,
  allowDemo: Boolean = false,
  membershipSessionMissing: Boolean = false,
  membershipCheckTimedOut: Boolean = false,
  accountRestored: Boolean = true,
  authorizationRequired: Boolean = false,
): DashboardRunPhase {
  // Account restoration owns the first paint.
  if (!accountRestored) return DashboardRunPhase.LOADING

  // Theme-specific provider authorization owns the screen before Tesla session,
  // membership, or live vehicle data can settle.
  if (authorizationRequired) return DashboardRunPhase.AUTHORIZATION_REQUIRED

  // Missing a verifiable account closes the gate before membership can reveal
  // a driving theme.
  if (membershipState == MembershipState.UNKNOWN && membershipSessionMissing) {
    return DashboardRunPhase.MEMBERSHIP_REQUIRED
  }

  // An unknown state with a session present means the check is still pending. It stays LOADING
  // until the caller reports a timeout, then becomes ERROR.
  if (membershipState == MembershipState.UNKNOWN) {
    return if (membershipCheckTimedOut) {
      DashboardRunPhase.ERROR
    } else {
      DashboardRunPhase.LOADING
    }
  }

  // Reached only with a known membership state. member is passed separately, so a known state with
  // member false is still rejected here.
  if (!member) return DashboardRunPhase.MEMBERSHIP_REQUIRED
  // A missing theme outranks the location gate, so a missing navigation theme reports ERROR rather
  // than a permission request.
  if (!requestedThemeFound) return DashboardRunPhase.ERROR
  if (requiresLocation && !locationGranted) {
    return DashboardRunPhase.LOCATION_PERMISSION_REQUIRED
  }

  // Preview-default data never runs; demo data runs only when demo is allowed.
  if (snapshot.presentationSource == PresentationSource.PREVIEW_DEFAULT) {
    return DashboardRunPhase.EMPTY
  }
  if (snapshot.presentationSource == PresentationSource.DEMO && !allowDemo) {
    return DashboardRunPhase.EMPTY
  }

  // Invalid (NaN/Infinity) live values take precedence over a missing payload.
  if (
    snapshot.presentationSource == PresentationSource.LIVE &&
    snapshot.hasInvalidDashboardValue()
  ) {
    return DashboardRunPhase.ERROR
  }

  // A live runtime must receive actual vehicle/navigation facts.
  if (
    snapshot.presentationSource == PresentationSource.LIVE &&
    !snapshot.hasLiveDashboardPayload()
  ) {
    return DashboardRunPhase.EMPTY
  }

  // Any source not matched above also reaches READY, as do demo data with allowDemo and live data
  // with a payload and only finite numbers.
  return DashboardRunPhase.READY
}

/**
 * Wraps resolveDashboardRunPhase with the screen's bypass rules, pairs the phase with a display
 * message, and decides whether the live map runtime may start.
 */
internal fun resolveDashboardThemeRunState(
  theme: DashboardTheme?,
  themeId: String,
  snapshot: ThemeDataSnapshot,
  membershipState: MembershipState,
  accountRestored: Boolean,
  authorizationRequired: Boolean,
  membershipSessionMissing: Boolean,
  otherVehicle: Boolean = false,
  locationGranted: Boolean = true,
  allowDemo: Boolean = false,
  membershipCheckTimedOut: Boolean = false,
  authorizationMessage: String? = null,
  dashboardIsFavorite: Boolean = false,
  phoneNavigationFallback: Boolean = false,
): DashboardThemeRunState {
  // Other vehicles, free web themes, favorites and the phone navigation fallback
  // skip the login/session/timeout gates.
  val freeVehicleWebAccess = theme?.renderer == ThemeRenderer.WEB &&
    theme.access in setOf(ThemeAccess.FREE, ThemeAccess.LIMITED_FREE)
  // && binds tighter than ||, so the phone navigation fallback bypasses membership only for
  // navigation-dashboard. The other three conditions apply to any theme.
  val membershipBypassed = otherVehicle || freeVehicleWebAccess || dashboardIsFavorite ||
    phoneNavigationFallback && themeId == "navigation-dashboard"
  // Forcing ACTIVE on a bypass means the UNKNOWN-state branches of the phase resolver never fire
  // for bypassed runs.
  val effectiveMembershipState = if (membershipBypassed) {
    MembershipState.ACTIVE
  } else {
    membershipState
  }
  // TRIAL counts as membership just like ACTIVE; any other known state leads to
  // MEMBERSHIP_REQUIRED.
  val effectiveMember = membershipBypassed ||
    effectiveMembershipState == MembershipState.ACTIVE ||
    effectiveMembershipState == MembershipState.TRIAL
  // Bypassed runs neutralise the authorization, account-restoration and session-missing gates, so
  // they go straight to the theme, location and snapshot checks.
  val effectiveAuthorizationRequired = !membershipBypassed && authorizationRequired
  val effectiveAccountRestored = membershipBypassed || accountRestored
  val missingTheme = theme == null
  // Only the navigation theme outside demo and other-vehicle mode needs location.
  val locationRequired = !otherVehicle && !allowDemo && themeId == "navigation-dashboard"
  val rawMembershipSessionMissing = !membershipBypassed && membershipSessionMissing
  val phase = resolveDashboardRunPhase(
    membershipState = effectiveMembershipState,
    member = effectiveMember,
    requestedThemeFound = !missingTheme,
    requiresLocation = locationRequired,
    locationGranted = locationGranted,
    snapshot = snapshot,
    allowDemo = allowDemo,
    membershipSessionMissing = rawMembershipSessionMissing,
    membershipCheckTimedOut = membershipCheckTimedOut,
    accountRestored = effectiveAccountRestored,
    authorizationRequired = effectiveAuthorizationRequired,
  )
  // Only phases that block or empty the screen carry a message; READY, LOADING and any other phase
  // get null.
  val message = when (phase) {
    DashboardRunPhase.LOCATION_PERMISSION_REQUIRED ->
      "\u5bfc\u822a\u4eea\u8868\u9700\u8981\u7cbe\u786e\u5b9a\u4f4d\u6743\u9650\u4ee5\u66f4\u65b0\u8f66\u8f86\u4f4d\u7f6e\u4e0e\u8def\u7ebf\uff0c\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5f00\u542f\u7cbe\u786e\u4f4d\u7f6e"

    // The caller's text passes through unchanged, so this phase can also carry null.
    DashboardRunPhase.AUTHORIZATION_REQUIRED -> authorizationMessage

    DashboardRunPhase.MEMBERSHIP_REQUIRED -> "\u4f1a\u5458\u5df2\u8fc7\u671f"

    // ERROR has three causes, separated in the same order as the gates: an unknown membership that
    // timed out, then a missing theme (the message embeds themeId), and otherwise an invalid live
    // value.
    DashboardRunPhase.ERROR -> if (effectiveMembershipState == MembershipState.UNKNOWN) {
      "\u4f1a\u5458\u72b6\u6001\u6682\u65f6\u65e0\u6cd5\u786e\u8ba4\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5"
    } else if (missingTheme) {
      "\u672a\u627e\u5230\u6307\u5b9a\u4eea\u8868\u4e3b\u9898\uff1a$themeId"
    } else {
      "\u5b9e\u65f6\u4eea\u8868\u6570\u636e\u5305\u542b\u65e0\u6548\u6570\u503c"
    }

    // EMPTY from preview or disallowed demo data gets one message. EMPTY on live data means no
    // payload field was present.
    DashboardRunPhase.EMPTY -> if (
      snapshot.presentationSource != PresentationSource.LIVE
    ) {
      "\u751f\u4ea7\u5b9e\u65f6\u4e3b\u9898\u6570\u636e\u6e90\u5c1a\u672a\u63a5\u5165\uff0c\u9884\u89c8\u6570\u636e\u4e0d\u4f1a\u7528\u4e8e\u6b63\u5f0f\u9a7e\u9a76\u4eea\u8868"
    } else {
      "\u6682\u672a\u6536\u5230\u901f\u5ea6\u3001\u8f66\u8f86\u6216\u5bfc\u822a\u6570\u636e"
    }

    else -> null
  }
  // The live runtime is allowed only outside demo mode, for a found theme without
  // a map, with membership and without a pending authorization, on live data.
  val allowsLiveMapLease = otherVehicle ||
    accountRestored
  // Unlike the phase, this uses the caller's accountRestored rather than the bypassed value, so
  // only otherVehicle skips it. Example: a live navigation-dashboard run never gets this runtime
  // because dashboardHasMap is true for it.
  val mapRuntimeAllowed = !allowDemo &&
    allowsLiveMapLease &&
    !effectiveAuthorizationRequired &&
    effectiveMember &&
    !missingTheme &&
    !dashboardHasMap(themeId) &&
    snapshot.presentationSource == PresentationSource.LIVE
  return DashboardThemeRunState(
    phase = phase,
    message = message,
    liveMapRuntimeAllowed = mapRuntimeAllowed,
  )
}

/**
 * EMPTY counts as running, so a live theme keeps receiving frames while it waits for its first
 * payload.
 */
internal fun dashboardRuntimeEnabled(phase: DashboardRunPhase): Boolean =
  phase in setOf(DashboardRunPhase.READY, DashboardRunPhase.EMPTY)

/**
 * Example: EMPTY with LIVE is visible, EMPTY with DEMO is not, and READY with DEMO is.
 */
internal fun dashboardThemeVisible(
  phase: DashboardRunPhase,
  source: PresentationSource,
): Boolean =
  // Live frames stay visible even when empty; demo data is visible only when ready.
  dashboardRuntimeEnabled(phase) && (
    source == PresentationSource.LIVE ||
      phase == DashboardRunPhase.READY &&
      source == PresentationSource.DEMO
    )

internal fun dashboardAccessPromptVisible(phase: DashboardRunPhase): Boolean =
  phase == DashboardRunPhase.AUTHORIZATION_REQUIRED ||
    phase == DashboardRunPhase.MEMBERSHIP_REQUIRED

/**
 * Returns true whenever the visible page shows either a theme or an access prompt.
 */
internal fun dashboardThemePagingEnabled(
  state: DashboardRunUiState,
  visibleThemeId: String?,
): Boolean {
  val visibleState = state.forTheme(visibleThemeId)
  // When the visible page shows neither a theme nor an access prompt, paging
  // stays enabled only if some other theme is visible.
  if (
    !dashboardThemeVisible(
      phase = visibleState.phase,
      source = state.snapshot.presentationSource,
    ) &&
    !dashboardAccessPromptVisible(visibleState.phase)
  ) {
    // Every theme is judged against the shared snapshot's source. With an empty themeStates map,
    // any returns false and paging is disabled.
    return state.themeStates.values.any {
      dashboardThemeVisible(
        phase = it.phase,
        source = state.snapshot.presentationSource,
      )
    }
  }
  return true
}

/**
 * Outside LOADING a settled theme is always reportable.
 */
internal fun dashboardSettledThemeMayBeReported(
  state: DashboardRunUiState,
): Boolean =
  // While loading, report only once the requested theme is in the theme list.
  state.phase != DashboardRunPhase.LOADING ||
    state.themes.any { it.id == state.requestedThemeId }

/**
 * Example: for themes [a, b], an unknown preferredId yields a in favorites mode and null
 * otherwise. An empty list yields null either way.
 */
internal fun dashboardThemeForDriving(
  themes: List<DashboardTheme>,
  preferredId: String,
  fromFavorites: Boolean,
): DashboardTheme? =
  themes.firstOrNull { it.id == preferredId }
    ?: if (fromFavorites) {
      // Favorites fall back to the first theme; direct mode rejects an unknown id.
      themes.firstOrNull()
    } else {
      null
    }

/**
 * Native themes are always available. A web theme absent from the loaded catalog
 * is reported as missing once the catalog is resolved, and as waiting before that.
 */
internal fun dashboardDrivingAvailability(
  themeId: String,
  themes: List<DashboardTheme>,
  fromFavorites: Boolean,
  catalogResolved: Boolean,
): DashboardDrivingAvailability =
  when {
    // Empty favorites is checked first, so favorites mode never reports a missing web release or a
    // wait.
    fromFavorites && themes.isEmpty() ->
      DashboardDrivingAvailability.EMPTY_FAVORITES
    // In direct mode, an id with native runtime support is AVAILABLE even when the catalog lacks
    // it.
    !fromFavorites &&
      !DashboardThemeSelection.isNativeRuntimeSupported(themeId) &&
      themes.none { it.id == themeId } ->
      if (catalogResolved) {
        DashboardDrivingAvailability.MISSING_WEB_RELEASE
      } else {
        DashboardDrivingAvailability.WAITING_FOR_WEB_CATALOG
      }
    else -> DashboardDrivingAvailability.AVAILABLE
  }

/** Maps are shown only after the pager has settled, outside inspection mode. */
internal fun dashboardMapVisible(
  phase: DashboardRunPhase,
  source: PresentationSource,
  pageSettled: Boolean,
  inspectionMode: Boolean,
): Boolean =
  pageSettled && !inspectionMode &&
    (dashboardThemeVisible(phase = phase, source = source) ||
      dashboardAccessPromptVisible(phase))

/**
 * Leases only for READY or EMPTY phases on live data; demo and preview data never lease.
 */
internal fun shouldLeaseLiveDashboardData(
  phase: DashboardRunPhase,
  source: PresentationSource,
): Boolean = dashboardRuntimeEnabled(phase) && source == PresentationSource.LIVE

/**
 * Matches three fixed ids; null and any other id return false.
 */
internal fun dashboardHasMap(themeId: String?): Boolean =
  themeId == "navigation-dashboard" ||
    themeId == "dual-dial-dashboard" ||
    themeId == "lunar-rover"

/**
 * Map dashboards lease location while an access prompt is shown over live data.
 */
internal fun shouldLeaseDashboardMapLocation(
  phase: DashboardRunPhase,
  source: PresentationSource,
  themeId: String?,
): Boolean =
  dashboardAccessPromptVisible(phase) &&
    source == PresentationSource.LIVE &&
    dashboardHasMap(themeId)

/**
 * Access prompts over live data keep only the current location, and only with
 * location permission; otherwise the empty snapshot is used.
 */
internal fun dashboardMapSnapshot(
  phase: DashboardRunPhase,
  snapshot: ThemeDataSnapshot,
  emptySnapshot: ThemeDataSnapshot,
  locationGranted: Boolean,
): ThemeDataSnapshot =
  when {
    // Running phases pass the full snapshot through unchanged, whatever its source.
    dashboardRuntimeEnabled(phase) -> snapshot
    // Example: MEMBERSHIP_REQUIRED over live data with permission keeps only currentLocation from
    // the live snapshot. Without permission, or on non-live data, the map gets emptySnapshot.
    dashboardAccessPromptVisible(phase) &&
      snapshot.presentationSource == PresentationSource.LIVE &&
      locationGranted ->
      emptySnapshot.copy(currentLocation = snapshot.currentLocation)
    else -> emptySnapshot
  }

/**
 * A single non-null or true field is enough. Power, acceleration and trip fields are not counted,
 * so a snapshot carrying only those stays EMPTY.
 */
private fun ThemeDataSnapshot.hasLiveDashboardPayload(): Boolean =
  speedKilometersPerHour != null ||
    vehicleDataAvailable ||
    batteryPercent != null ||
    rangeKilometers != null ||
    gear != null ||
    navigationActive ||
    currentLocation != null ||
    maneuver != null ||
    mapManeuver != null ||
    media != null

/**
 * listOfNotNull drops absent values, so null never counts as invalid; only NaN or infinite values
 * do.
 */
private fun ThemeDataSnapshot.hasInvalidDashboardValue(): Boolean =
  listOfNotNull(
    speedKilometersPerHour,
    accelerationMetersPerSecondSquared,
    rangeKilometers,
    powerKilowatts,
    tripDistanceKilometers,
    tripDurationSeconds,
    vehicleNavigation.remainingMeters,
    vehicleNavigation.remainingSeconds,
    phoneNavigation.remainingMeters,
    phoneNavigation.remainingSeconds,
  ).any { !it.isFinite() }

/**
 * Live data that belongs to another vehicle brand or session generation is dropped.
 */
internal fun ThemeDataSnapshot.forDashboardVehicleSession(
  otherVehicleBrand: String?,
  teslaSession: String?,
): ThemeDataSnapshot? {
  // The other-vehicle brand takes priority. With brand X the expected generation is
  // "other-vehicle:X"; without a brand it is teslaSession.
  val activeSession = otherVehicleBrand?.let { "other-vehicle:$it" } ?: teslaSession
  // Only live snapshots are filtered; demo and preview data always pass. A live snapshot is
  // dropped when its brand differs from otherVehicleBrand (null matches only null) or its
  // generation differs from the active session.
  return if (
    presentationSource == PresentationSource.LIVE &&
    (vehicleBrandName != otherVehicleBrand || vehicleSessionGeneration != activeSession)
  ) {
    null
  } else {
    this
  }
}

/*
 * Builds the driving dashboard screen from app state. It picks a vehicle snapshot, either the real
 * one for this account session or an empty placeholder. It then assembles the runnable themes,
 * either from the saved dashboard store (favorites mode) or from the published catalog. After
 * resolving which theme to show, it either renders an unavailable screen or computes one run state
 * per theme into a DashboardRunUiState for DashboardRunContent. Actions coming back from the
 * content are routed through one `when`: in favorites mode they mutate the store here, otherwise
 * most are forwarded as "do it and save" actions. Local state (current theme, recording flag,
 * membership timeout) is keyed on themeId, so it resets when the requested theme changes.
 */

/**
 * fromFavorites switches the theme source: true reads saved dashboards from the store, false reads
 * published catalog entries. It also decides which actions are handled locally.
 */
@Composable
internal fun DashboardRunFeatureScreen(
    themeId: String,
    appState: AppUiState,
    otherVehicleBrand: String?,
    onAction: (DashboardRunAction) -> Unit,
    analyticsHostVisible: Boolean = true,
    dashboardTransitionReady: Boolean = true,
    fromFavorites: Boolean = false,
    phoneNavigationFallback: Boolean = false,
    portrait: Boolean = false,
    onRecordingModeChange: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val apiEnvironment = ApiServerSelection.environmentName(context)
    val otherVehicle = otherVehicleBrand != null
    // The session key ties the snapshot to the current account and API environment. A null
    // realSnapshot means no matching session, which selects the placeholder below and later leaves
    // consentAuthoritiesLoaded false.
    val vehicleSessionKey = appState.account.toSessionKey(apiEnvironment)?.toString()
    val realSnapshot = appState.themeData.forDashboardVehicleSession(otherVehicleBrand, vehicleSessionKey)
    val realVehicle = realSnapshot != null
    // Remembered so the placeholder base is built once per composition lifetime rather than on
    // every recomposition.
    val emptySnapshot = remember { EmptyLiveThemeDataRepository().themeData.value }
    // The placeholder mirrors the connection mode. For another vehicle, otherVehicleConnected is
    // true while hasDashboardData and liveVehicleConnected are false; for the own vehicle these
    // are inverted. The clock is taken from app state.
    val snapshot = realSnapshot ?: emptySnapshot.copy(
        clock = appState.themeData.clock,
        vehicleBluetoothConnected = otherVehicle,
        vehicleDataAvailable = !otherVehicle,
        vehicleBrandName = otherVehicleBrand
    )
    val direction = if (portrait) DashboardDirection.PORTRAIT else DashboardDirection.LANDSCAPE
    val (dashboardStore, dashboardAuthorizations) = rememberDashboardStore(otherVehicle = otherVehicle)
    val authorizationState by dashboardAuthorizations.state.collectAsState()
    // The initial value comes from librarySession() so the first composition already has a session
    // before the flow emits.
    val librarySession by dashboardStore.librarySessions.collectAsState(initial = dashboardStore.librarySession())
    val catalog by dashboardStore.catalog.collectAsState()
    // These store flows are collected only so that their values act as remember keys. A change in
    // any of them recomputes runnableDashboards for the current direction.
    val favorites = if (fromFavorites) {
        val favoritesState by dashboardStore.favorites.collectAsState()
        val downloads by dashboardStore.downloads.collectAsState()
        val installedReleases by dashboardStore.installedReleases.collectAsState()
        val publishedDefault by dashboardStore.publishedDefault.collectAsState()
        remember(
            dashboardStore,
            favoritesState,
            downloads,
            installedReleases,
            publishedDefault,
            catalog,
            librarySession,
            authorizationState.usesPublishedDashboardDefault,
            direction
        ) { dashboardStore.runnableDashboards(direction) }
    } else {
        // This list may be null, in which case the web catalog built from app config is used
        // below.
        catalog.publishedEntriesForDriving(direction)
    }
    val catalogThemes = favorites?.map { it.theme }
        ?: rememberWebV2Catalog(themeCatalogThemesFromAppConfig(appState.appConfig), direction)
    // Example: with the fallback on and no theme with id "navigation-dashboard" in the list, the
    // built-in theme of that id is appended at the end. first requires the built-in list to
    // contain it.
    val themes = if (phoneNavigationFallback && catalogThemes.none { it.id == "navigation-dashboard" }) {
        catalogThemes + BuiltInDashboardThemes.all.first { it.id == "navigation-dashboard" }
    } else {
        catalogThemes
    }
    // Remembered per context and API environment, so switching environment fetches the repository
    // again.
    val webV2Repository = remember(context, apiEnvironment) { WebV2CatalogRuntime.repository(context) }
    val webCatalogReady by webV2Repository.hasCatalogSnapshot.collectAsState()
    val webCatalogError by webV2Repository.error.collectAsState()
    // A saved favorite id exists only in favorites mode. selectionVersion is read only as a
    // remember key, so a saved selection change recomputes the id.
    val preferredThemeId = if (!fromFavorites) {
        null
    } else {
        val selectionVersion by dashboardStore.selectionVersion.collectAsState()
        remember(dashboardStore, selectionVersion, librarySession, direction) {
            dashboardStore.savedFavoriteThemeId(direction, librarySession)
        }
    }
    // Reset to the saved or requested id whenever the store, themeId, library session or direction
    // changes.
    var currentThemeId by remember(dashboardStore, themeId, librarySession, direction) { mutableStateOf(preferredThemeId ?: themeId) }
    // In favorites mode, while another vehicle is connected or a navigation session is active, the
    // saved or requested id overrides the local selection. currentThemeId changes therefore have
    // no effect until both end.
    val effectiveThemeId = if (fromFavorites && (otherVehicle || snapshot.navigationSession.active)) {
        preferredThemeId ?: themeId
    } else {
        currentThemeId
    }
    // The resolver may return a different theme than the effective id names, or null.
    val immediateSelectedTheme = dashboardThemeForDriving(themes, effectiveThemeId, fromFavorites)
    // A web catalog error counts as ready, so the screen reports availability instead of waiting
    // forever for the catalog.
    val drivingAvailability = dashboardDrivingAvailability(
        themeId = effectiveThemeId,
        themes = themes,
        fromFavorites = fromFavorites,
        catalogResolved = catalog.published || webCatalogReady || webCatalogError != null
    )
    // Syncs the local selection to the resolved theme after composition commits. Example: saved id
    // "a" is missing and the resolver returns "b", so currentThemeId becomes "b", and the next
    // pass matches and writes nothing.
    if (fromFavorites && immediateSelectedTheme != null && immediateSelectedTheme.id != currentThemeId) {
        SideEffect {
            currentThemeId = immediateSelectedTheme.id
        }
    }
    val immediateWebSelected =
        immediateSelectedTheme?.renderer == ThemeRenderer.WEB && immediateSelectedTheme.access in setOf(ThemeAccess.FREE, ThemeAccess.LIMITED_FREE)
    val dashboardAuthorizationRequired = dashboardAuthorizationRequired(appState.account)
    val membershipAllowsDashboard = appState.membership.state in setOf(MembershipState.ACTIVE, MembershipState.TRIAL)
    val appContext = context.applicationContext
    val newUserBenefit = remember(appContext) { NewUserBenefitPersistence(appContext) }
    // Requires the authorization trial to be enabled in config and the account to offer the
    // benefit. An earlier connection or a persisted completed authorization both count as having
    // connected before.
    val startupBenefitKnownAvailable = appState.appConfig.authorizationTrialEnabled() &&
        dashboardOffersAuthorizationBenefit(
            appState.account,
            appState.accountPreviouslyConnected || newUserBenefit.hasCompletedAuthorization()
        )
    // Reset whenever themeId changes; within this screen it is only cleared by ReplayDrivingGuide.
    var isRecordingDashboard by remember(themeId) { mutableStateOf(false) }
    rememberDashboardDemoSnapshot(false)
    val shouldContinueRecordingOnPause = false
    // Because shouldContinueRecordingOnPause is false, the callback always receives false here,
    // and only while the analytics host is visible.
    if (analyticsHostVisible) {
        SideEffect { onRecordingModeChange(!otherVehicle && shouldContinueRecordingOnPause) }
    }
    // Arrivals go straight to the caller as NavigationArrived.
    DashboardArrivalReturnEffect(
        snapshot = snapshot,
        hostVisible = analyticsHostVisible,
        transitionReady = dashboardTransitionReady,
        onArrival = { sessionId -> navigateArrived(onAction, sessionId) }
    )
    // Returning early skips everything below, so the membership timeout effect and run state
    // computation exist only while driving is available.
    if (drivingAvailability != DashboardDrivingAvailability.AVAILABLE) {
        DashboardUnavailableDrivingContent(
            availability = drivingAvailability,
            hostVisible = analyticsHostVisible,
            onAction = onAction,
            swipeToExitEnabled = otherVehicle && dashboardTransitionReady
        )
        return
    }
    // Incremented by RetryMembership purely to restart the effect below.
    var membershipCheckTrigger by remember(themeId) { mutableStateOf(0) }
    var membershipCheckTimedOut by remember(themeId) { mutableStateOf(false) }
    // Restarts whenever any key changes, first clearing the timeout flag. Example: membership is
    // UNKNOWN, then turns ACTIVE after 5 s; the effect restarts, skips the wait, and the flag
    // stays false. Only 12 s of continuous UNKNOWN sets it.
    LaunchedEffect(
        themeId,
        otherVehicle,
        appState.accountRestored,
        dashboardAuthorizationRequired,
        appState.membership.state,
        membershipCheckTrigger
    ) {
        membershipCheckTimedOut = false
        if (
            !otherVehicle &&
            appState.accountRestored &&
            !dashboardAuthorizationRequired &&
            appState.membership.state == MembershipState.UNKNOWN
        ) {
            delay(12_000)
            membershipCheckTimedOut = true
        }
    }
    // Preview rendering treats the permission as granted. Otherwise fine location is checked on
    // every composition.
    val canRequestLocationPermission = LocalInspectionMode.current ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    val authorizationBenefitTitle = dashboardAuthorizationTitle(
        startupBenefitKnownAvailable,
        appState.appConfig.authorizationTrialMinutes()
    )
    // One run state is computed per theme id. With duplicate ids, associate keeps the last one.
    val startupRunStates = themes.associate { startupTheme ->
        startupTheme.id to themeRunState(
            snapshot = snapshot,
            appState = appState,
            authorizationRequired = dashboardAuthorizationRequired,
            otherVehicle = otherVehicle,
            locationPermissionGranted = canRequestLocationPermission,
            authorizationEnabledForSelectedTheme = false,
            authorizationBenefitTitle = authorizationBenefitTitle,
            publishedDashboard = fromFavorites,
            drivePermissionFallbackAvailable = phoneNavigationFallback,
            membershipCheckTimedOut = membershipCheckTimedOut,
            theme = startupTheme,
            requestedThemeId = startupTheme.id
        )
    }
    // Falls back to the requested themeId. If that id has no entry in the map, a state is computed
    // with no theme for the requested id.
    val selectedRunThemeId = immediateSelectedTheme?.id ?: themeId
    val startupRunState = startupRunStates[selectedRunThemeId] ?: themeRunState(
        snapshot = snapshot,
        appState = appState,
        authorizationRequired = dashboardAuthorizationRequired,
        otherVehicle = otherVehicle,
        locationPermissionGranted = canRequestLocationPermission,
        authorizationEnabledForSelectedTheme = false,
        authorizationBenefitTitle = authorizationBenefitTitle,
        publishedDashboard = fromFavorites,
        drivePermissionFallbackAvailable = phoneNavigationFallback,
        membershipCheckTimedOut = membershipCheckTimedOut,
        theme = null,
        requestedThemeId = themeId
    )
    // Joins account, vehicle and library session identity into one string; null parts appear as
    // "null". Any change among them yields a different drivePermissionFallbackState.
    val dashboardRunActionScopeKey = listOf(
        apiEnvironment,
        otherVehicleBrand,
        appState.account.teslaIssuer,
        appState.account.teslaSubject,
        appState.account.selectedVin,
        appState.account.authorizationGeneration,
        librarySession.owner,
        librarySession.generation
    ).joinToString("|")
    // startupPresentationReady is true only when the snapshot's presentation source is LIVE. Web
    // dashboards are indexed by id from whichever entry list was used, or empty when it is null.
    val runState = DashboardRunUiState(
        phase = startupRunState.phase,
        requestedThemeId = selectedRunThemeId,
        themes = themes,
        snapshot = snapshot,
        speedUnit = appState.settings.speedUnit,
        screenInfo = appState.settings.screenInfo,
        message = startupRunState.message,
        offerAuthorizationBenefit = startupBenefitKnownAvailable,
        dataIdentity = dashboardRunActionScopeKey,
        themeStates = startupRunStates,
        webPackages = (favorites ?: emptyList()).mapNotNull { it.web }.associateBy { it.id },
        defaultWebPackageKey = if (fromFavorites) dashboardStore.defaultWebPackageKey(direction) else null,
        webSnapshotCurrent = realVehicle,
        onInstalledWebReleaseMissing = { dashboard -> hasMissingRelease(fromFavorites, dashboardStore, dashboard) }
    )
    val actionScope = rememberCoroutineScope()
    DashboardRunContent(
        runState,
        { action ->
            val actionDirection = if (portrait) DashboardDirection.PORTRAIT else DashboardDirection.LANDSCAPE
            when (action) {
            SavePublishedDefault -> {
                if (fromFavorites) {
                    // The returned default entry becomes the local selection even when nothing
                    // changed; changed only picks which message is shown.
                    val result = dashboardStore.savePublishedDefaultAsDefault(actionDirection)
                    result.defaultEntryId?.let { currentThemeId = it }
                    onAction(
                        if (result.changed) {
                            ShowDrivingMessage(
                                DashboardSetupMessage.publishedDefaultSaved(deduplicatedIdentity = result.usedDeduplicatedIdentity)
                            )
                        } else {
                            ShowDrivingMessage(DashboardSetupMessage.publishedDefaultFailed())
                        }
                    )
                } else {
                    // Outside favorites mode the caller adds the published default and saves it.
                    onAction(AddPublishedDefaultAndSave)
                }
            }

            is SaveWebPackageByInternalId -> {
                if (fromFavorites) {
                    // An unparsable id shows a load failure and returns. The run { Unit } gives
                    // that early return the lambda's Unit type.
                    val packageId = WebV2PackageId.parse(action.packageId) ?: return@DashboardRunContent onAction(
                        ShowDrivingMessage(DashboardSetupMessage.sdkLoadFailed(packageInvalid = true))
                    ).run { Unit }
                    // A dashboard must match both package id and version. If none matches, the
                    // action is dropped with no message.
                    val dashboard = dashboardStore.webDashboards()
                        .firstOrNull { it.packageId == packageId && it.version == action.packageVersion }
                        ?: return@DashboardRunContent
                    // Only SAVED and ALREADY_SAVED make the dashboard the default for the current
                    // direction. Every other result just reports a message.
                    actionScope.launch {
                    val message = when (dashboardStore.saveWebDashboard(dashboard)) {
                        DashboardStoreMutationResult.SAVED -> {
                            dashboardStore.setDefaultWebDashboard(dashboard.packageKey, actionDirection)
                            DashboardSetupMessage.webSaved(dashboard.name)
                        }
                        DashboardStoreMutationResult.ALREADY_SAVED -> {
                            dashboardStore.setDefaultWebDashboard(dashboard.packageKey, actionDirection)
                            DashboardSetupMessage.webAlreadySaved(dashboard.name)
                        }
                        DashboardStoreMutationResult.API_V1_FAVORITE_RETIRED ->
                            DashboardSetupMessage.apiV1ModuleRetired()
                        DashboardStoreMutationResult.UNSUPPORTED,
                        DashboardStoreMutationResult.SIGN_IN_REQUIRED -> DashboardSetupMessage.webSaveFailed()
                    }
                    onAction(ShowDrivingMessage(message))
                    }
                } else {

                    onAction(SaveWebDashboardByInternalIdAndStartBenefit(action.packageId, action.packageVersion))
                }
            }

            is SelectDashboardTheme -> {
                val selectedThemeId = action.themeId
                // In favorites mode the local selection is not changed here. The caller is
                // notified in both modes.
                if (!fromFavorites) currentThemeId = selectedThemeId
                onAction(SelectDashboardTheme(selectedThemeId))
            }

            // In favorites mode, disconnecting another vehicle becomes a playback pause instead.
            DisconnectOtherVehicle -> {
                if (fromFavorites) {
                    onAction(PauseOtherVehicleForPlayback)
                } else {
                    onAction(action)
                }
            }

            ResumePausedPlayback -> onAction(action)

            // Bumping the trigger restarts the timeout effect before the retry is forwarded.
            RetryMembership -> {
                membershipCheckTrigger += 1
                onAction(RetryMembership)
            }

            // Stops recording and clears the shown message before the guide replays.
            ReplayDrivingGuide -> {
                isRecordingDashboard = false
                onAction(ShowDrivingMessage(null))
                onAction(ReplayDrivingGuide)
            }

            // Outside favorites mode the caller both adds and saves the current theme.
            AddCurrentThemeToFavorites -> {
                if (fromFavorites) {
                    onAction(action)
                } else {
                    onAction(AddCurrentThemeToFavoritesAndSave)
                }
            }

            // The acknowledgment is sent first; in favorites mode, paused playback is then
            // resumed.
            AcknowledgeOtherVehicleStartupDestination -> {
                onAction(action)
                if (fromFavorites) onAction(ResumePausedPlayback)
            }

            else -> onAction(action)
        }
        },
        snapshot,
        appState.appConfig.string("baidu_map_android_ak"),
        isRecordingDashboard,
        analyticsHostVisible,
        dashboardTransitionReady,
        canRequestLocationPermission,
        portrait,
        analyticsHostVisible,
        otherVehicle && portrait,
        otherVehicle
    )
}

/*
 * Helpers wrap reads and writes of Compose MutableState holders so that theme choice, retry count,
 * auto-follow and required-arrival flags can be passed around as plain values. themeRunState
 * gathers app and snapshot inputs into one call to resolveDashboardThemeRunState. handleRunAction
 * decides which run actions reach the caller and which change local state first.
 * DashboardArrivalReturnEffect turns host visibility and lifecycle into a host state, waits on it
 * per arrival session and then reports that session.
 */

private fun ignoreToggle(value: Boolean) = Unit

private fun readThemeId(state: MutableState<String>): String = state.value

private fun selectTheme(theme: DashboardTheme, state: MutableState<String>) {
    state.value = theme.id
}

private fun readAutoFollow(state: MutableState<Boolean>): Boolean = state.value

private fun writeAutoFollow(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Reports playback only while it is playing and not paused.
private fun reportPlayback(onPlaybackChanged: (Boolean) -> Unit, playing: Boolean, paused: Boolean) {
    onPlaybackChanged(playing && !paused)
}

private fun navigateArrived(onRunAction: (DashboardRunAction) -> Unit, sessionId: String) {
    onRunAction(DashboardRunAction.NavigationArrived(sessionId))
}


private fun readRequiredArrival(state: MutableState<Boolean>): Boolean = state.value

private fun writeRequiredArrival(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun themeRunState(
    snapshot: ThemeDataSnapshot,
    appState: AppUiState,
    authorizationRequired: Boolean,
    otherVehicle: Boolean,
    locationPermissionGranted: Boolean,
    authorizationEnabledForSelectedTheme: Boolean,
    authorizationBenefitTitle: String,
    publishedDashboard: Boolean,
    drivePermissionFallbackAvailable: Boolean,
    membershipCheckTimedOut: Boolean,
    theme: DashboardTheme?,
    requestedThemeId: String,
): DashboardThemeRunState {
    val membershipState = appState.membership.state
    val accountRestored = appState.accountRestored
    // A restored account that has no vehicle selected.
    val vehicleMissing = appState.accountRestored && appState.account.selectedVin.isNullOrBlank()
    // Every input is forwarded unchanged along with the derived vehicleMissing flag.
    return resolveDashboardThemeRunState(
        theme,
        requestedThemeId,
        snapshot,
        membershipState,
        accountRestored,
        authorizationRequired,
        vehicleMissing,
        otherVehicle,
        locationPermissionGranted,
        false,
        membershipCheckTimedOut,
        authorizationBenefitTitle,
        publishedDashboard,
        drivePermissionFallbackAvailable,
    )

}

/**
 * When enabled is false the expression short-circuits, so the store is never queried.
 */
private fun hasMissingRelease(enabled: Boolean, store: DashboardStore, dashboard: WebV2Dashboard): Boolean =
    enabled && store.installedReleaseMissing(dashboard)

private fun handleRunAction(
    onRunAction: (DashboardRunAction) -> Unit,
    demoBackend: Boolean,
    store: DashboardStore,
    libraryState: Boolean,
    retryAttempt: MutableState<Int>,
    saveable: MutableState<String>,
    librarySession: State<DashboardLibrarySession>,
    selectedTheme: MutableState<String>,
    action: DashboardRunAction,
) {
    when (action) {
        DashboardRunAction.Retry -> {
            // The counter is bumped before the action is forwarded, so a count of 2 becomes 3 by
            // the time onRunAction sees the Retry.
            writeInt(retryAttempt, readInt(retryAttempt) + 1)
            onRunAction(action)
        }
        // This action is consumed here and never reaches onRunAction.
        DashboardRunAction.ToggleDemoPlayback -> Unit
        is DashboardRunAction.ThemeSettled -> {
            // The selection is only applied when it does not need saving or was saved.
            if (!demoBackend || store.saveSelection(action.themeId, libraryState, librarySession.value)) {
                // The state is written before forwarding, so the caller observes the new theme id.
                // If saveSelection returns false, neither the state nor the callback is touched
                // and the action is dropped.
                selectedTheme.value = action.themeId
                onRunAction(action)
            }
        }
        else -> onRunAction(action)
    }
}

/** Waits for the host to return after an arrival session and then reports the session once. */
@Composable
fun DashboardArrivalReturnEffect(
    snapshot: ThemeDataSnapshot,
    hostVisible: Boolean,
    transitionReady: Boolean,
    onArrival: (String) -> Unit,
) {
    // In inspection mode the host is always reported as HIDDEN.
    val previewMode = LocalInspectionMode.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    val latestArrival by rememberUpdatedState(onArrival)
    val arrivalSession = dashboardArrivalSession(snapshot)
    // This value is recomputed on every recomposition. Wrapping it lets the running effect observe
    // changes through snapshotFlow without restarting. For example, visible plus RESUMED plus
    // transitionReady false gives TRANSITIONING.
    val arrivalHost by rememberUpdatedState(
        if (!previewMode && hostVisible && lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) {
            if (transitionReady) DashboardArrivalHost.READY else DashboardArrivalHost.TRANSITIONING
        } else {
            DashboardArrivalHost.HIDDEN
        }
    )
    // The effect is keyed on the session, so a new session cancels any pending wait and starts
    // over.
    LaunchedEffect(arrivalSession) {
        if (arrivalSession == null) return@LaunchedEffect
        awaitDashboardArrivalReturn(snapshotFlow { arrivalHost })
        // The latest callback is invoked, so a handler swapped in during the wait is the one that
        // receives the session.
        latestArrival(arrivalSession)
    }
}

/*
 * Shows a black full-screen fallback when dashboard driving cannot run, and may send one
 * navigation action on its own depending on the availability value. The host lifecycle state and
 * the visibility flag decide whether that automatic action and the swipe gesture are live. The
 * back button and swipe-to-exit go through the local dispatch guard, while the theme button calls
 * the handler directly.
 */
@Composable
internal fun DashboardUnavailableDrivingContent(
    availability: DashboardDrivingAvailability,
    hostVisible: Boolean,
    onAction: (DashboardRunAction) -> Unit,
    swipeToExitEnabled: Boolean = false
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Lifecycle state is collected as Compose state, so a pause or resume recomposes this content
    // and restarts the effect below.
    val hostState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    // Lets the effect and click lambdas call the newest handler without restarting the effect when
    // the caller passes a new lambda.
    val currentOnAction by rememberUpdatedState(onAction)
    // Keyed on availability, so the flag resets to false whenever availability changes.
    var dispatched by remember(availability) { mutableStateOf(false) }
    val autoAction = when (availability) {
        DashboardDrivingAvailability.MISSING_WEB_RELEASE -> DashboardRunAction.Exit
        DashboardDrivingAvailability.EMPTY_FAVORITES -> DashboardRunAction.OpenThemeCatalog
        else -> null
    }
    // The automatic action is sent at most once per availability value.
    fun dispatch(action: DashboardRunAction) {
        // Only the action matching autoAction is ever suppressed. With MISSING_WEB_RELEASE, Exit
        // is auto-sent once and later back taps or swipes are dropped; for WAITING_FOR_WEB_CATALOG
        // autoAction is null and every Exit passes through.
        if (autoAction == action && dispatched) return
        if (autoAction == action) dispatched = true
        currentOnAction(action)
    }
    LaunchedEffect(availability, hostVisible, hostState) {
        // Fires only while the host is visible and at least RESUMED, so the action waits for the
        // foreground; the dispatched flag keeps a resume after a pause from sending it again.
        if (hostVisible && hostState.isAtLeast(Lifecycle.State.RESUMED)) autoAction?.let(::dispatch)
    }
    val fallbackModifier = Modifier.fillMaxSize().background(Color.Black)
    // Uses the same visibility and lifecycle gate as the automatic action.
    val allowSwipe = swipeToExitEnabled && hostVisible && hostState.isAtLeast(Lifecycle.State.RESUMED)
    val swipeModifier = fallbackModifier.dashboardSwipeToExit(
        enabled = allowSwipe,
        onExit = { dispatch(DashboardRunAction.Exit) }
    )
    Box(swipeModifier, contentAlignment = Alignment.Center) {
        MaodouBackButton(
            onClick = { dispatch(DashboardRunAction.Exit) },
            modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(12.dp)
        )
        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            when (availability) {
                DashboardDrivingAvailability.EMPTY_FAVORITES -> {
                    MaodouText("暂无可用的收藏仪表盘", color = Color.White)
                    // Calls the handler directly, so each tap sends OpenThemeCatalog even after
                    // the automatic send.
                    OverlayAction("选择主题") { currentOnAction(DashboardRunAction.OpenThemeCatalog) }
                }
                // Every other availability shows only the back button.
                DashboardDrivingAvailability.WAITING_FOR_WEB_CATALOG -> DashboardDrivingLoadingIndicator()
                else -> Unit
            }
        }
    }
}

/*
 * Builds one dashboard run screen from a theme pager whose settled page picks the theme state that
 * the overlay, the runtime data leases, the location prompt and navigation reporting all read.
 * Taps, long presses, back presses and edge swipes either flip two local flags, controlsVisible
 * and menuVisible, or are sent out through onAction. Most features share one gate: the host is
 * visible, the transition is ready, the lifecycle is at least RESUMED and the pager is not
 * scrolling. This pauses them while the user swipes or the screen is hidden. Long-running effects
 * and gesture handlers call rememberUpdatedState holders, so they always reach the latest lambdas
 * without restarting.
 */

/**
 * Lays out the dashboard run screen: theme pager, runtime data leases, location prompt,
 * back handling, tap / long-press gestures and the frosted overlay host.
 */
@Composable
internal fun DashboardRunContent(
    state: DashboardRunUiState,
    onAction: (DashboardRunAction) -> Unit,
    connectionSnapshot: ThemeDataSnapshot = state.snapshot,
    mapKey: String = "",
    demoEnabled: Boolean = false,
    analyticsHostVisible: Boolean = false,
    dashboardTransitionReady: Boolean = true,
    locationGranted: Boolean = true,
    portrait: Boolean = false,
    dashboardHostVisible: Boolean = true,
    usePortraitControlInsets: Boolean = false,
    swipeToExitEnabled: Boolean = false,
) {
    val inspecting = LocalInspectionMode.current
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    // The effects below are not keyed on onAction, so they call this holder to reach the newest
    // callback without being cancelled and relaunched.
    val latestOnAction by rememberUpdatedState(onAction)
    val locationPermissionPreferences = remember(context) {
        context.getSharedPreferences("maodou_android_permissions", Context.MODE_PRIVATE)
    }
    val dashboardPreferences = remember(context) {
        context.getSharedPreferences("maodou_android_dashboard", Context.MODE_PRIVATE)
    }
    val themeIds = remember(state.themes) {
        state.themes.map { it.id }
    }
    // indexOf gives -1 when the requested id is null or absent, so this falls back to page 0; with
    // themes [a, b] and request c, -1 becomes 0.
    val requestedPage = remember(state.requestedThemeId, themeIds) {
        themeIds.indexOf(state.requestedThemeId).coerceAtLeast(0)
    }
    // initialPage only counts on first composition; later changes to the requested page reach the
    // pager through requestScrollToPage in the paging effect.
    val pagerState = rememberPagerState(
        initialPage = requestedPage,
        pageCount = { state.themes.size },
    )
    var controlsVisible by rememberSaveable { mutableStateOf(false) }
    val haptics = LocalHapticFeedback.current
    // The settled page is used rather than the current page, so theme state, leases and prompts do
    // not change halfway through a swipe.
    val settledPage = pagerState.settledPage
    // With an empty theme list, getOrNull yields null, so the settled id is null and forTheme
    // receives null.
    val settledTheme = state.themes.getOrNull(settledPage)
    val settledThemeId = settledTheme?.id
    val settledState = state.forTheme(settledThemeId)
    val runtimeEnabled = dashboardRuntimeEnabled(settledState.phase)
    // A new camera session is made each time runtimeEnabled flips, which drops any camera state
    // held by the previous one.
    val camera = remember(runtimeEnabled) {
        DashboardMapCameraSession()
    }
    val accessPromptVisible = dashboardAccessPromptVisible(settledState.phase)
    val dashboardMapEligible = settledThemeId == "navigation-dashboard" &&
        settledTheme?.renderer == ThemeRenderer.NATIVE &&
        !accessPromptVisible &&
        !inspecting &&
        dashboardHostVisible &&
        dashboardTransitionReady &&
        !pagerState.isScrollInProgress &&
        lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // Keyed on map eligibility and dataIdentity, so a change in either resets the menu to closed.
    var menuVisible by remember(dashboardMapEligible, state.dataIdentity) { mutableStateOf(false) }
    val navigationBackgroundUpdates = remember(context) {
        ThemeBackgroundSelection.observe(context, "navigation-dashboard")
    }
    // The synchronous read gives collectAsState a real starting value before the observed flow
    // emits.
    val initialNavigationBackground = remember(context) {
        ThemeBackgroundSelection.read(context, "navigation-dashboard")
    }
    val navigationBackground by navigationBackgroundUpdates.collectAsState(initialNavigationBackground)

    // Clears both flags, so closing the menu never leaves the controls showing underneath.
    val closeMenu: () -> Unit = {
        menuVisible = false
        controlsVisible = false
    }
    // Back is only intercepted while the menu is open; otherwise it passes to the next handler.
    BackHandler(enabled = menuVisible, onBack = closeMenu)

    // pointerInput(Unit) never restarts its gesture detector, so the detector calls these holders
    // to see the current menuVisible and controls values.
    val latestDashboardTap by rememberUpdatedState<() -> Unit> {
        if (menuVisible) {
            closeMenu()
        } else {
            controlsVisible = !controlsVisible
        }
    }
    // A long press always hides the controls before opening the menu, so only one of the two
    // overlays drives the frosted host.
    val latestDashboardLongPress by rememberUpdatedState<() -> Unit> {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        controlsVisible = false
        menuVisible = true
    }
    val pagingActive = dashboardThemePagingEnabled(state, settledThemeId) &&
        dashboardHostVisible &&
        dashboardTransitionReady &&
        lifecycleState.isAtLeast(Lifecycle.State.RESUMED) &&
        dashboardSettledThemeMayBeReported(state)

    // Follows the system animator scale so fold animations stop when motion is disabled.
    var foldMotionEnabled by remember { mutableStateOf(ValueAnimator.areAnimatorsEnabled()) }
    // If the effect's context has no MotionDurationScale, foldMotionEnabled keeps the animator
    // value read at first composition; otherwise it follows every change of the scale factor.
    LaunchedEffect(Unit) {
        val motionScale = coroutineContext[MotionDurationScale]
        if (motionScale != null) {
            snapshotFlow { motionScale.scaleFactor > 0f }
                .collect { foldMotionEnabled = it }
        }
    }

    val locationEligible = settledThemeId != null &&
        state.themeStates[settledThemeId]?.mayRequestLocation == true
    // Any change in these keys relaunches the effect, so the whole condition is checked again
    // after a swipe settles or the screen resumes.
    LaunchedEffect(
        settledThemeId,
        locationEligible,
        locationGranted,
        pagerState.isScrollInProgress,
        lifecycleState,
        dashboardHostVisible,
    ) {
        // The permission prompt is only ever requested once per install.
        if (dashboardHostVisible &&
            !inspecting &&
            lifecycleState.isAtLeast(Lifecycle.State.RESUMED) &&
            !pagerState.isScrollInProgress &&
            locationEligible &&
            !locationGranted &&
            !locationPermissionPreferences.getBoolean("dashboard_location_requested", false)
        ) {
            // The flag is stored before the action is sent, so a relaunch of this effect triggered
            // by the prompt finds it already set and does not ask again.
            locationPermissionPreferences.edit()
                .putBoolean("dashboard_location_requested", true)
                .apply()
            latestOnAction(DashboardRunAction.RequestLocationPermission)
        }
    }

    // Remembered once and shared by the preview state and the pages, which gives them a stable
    // empty snapshot.
    val emptySnapshot = remember {
        EmptyLiveThemeDataRepository().themeData.value
    }
    val previewState = state.forTheme(settledThemeId, emptySnapshot)
    val runtimeLease = shouldLeaseLiveDashboardData(
        settledState.phase,
        state.snapshot.presentationSource,
    )
    // Map location needs a non-blank mapKey and granted permission, and it is held back while the
    // pager scrolls.
    val mapLocationEligible = locationGranted && mapKey.isNotBlank() &&
        !pagerState.isScrollInProgress &&
        shouldLeaseDashboardMapLocation(
            settledState.phase,
            state.snapshot.presentationSource,
            settledThemeId,
        )
    // Without a runtime lease the set is still LOCATION alone, so a lease opened only for the map
    // still receives location.
    val runtimeRequirements = if (runtimeLease) {
        dashboardRuntimeRequirements(
            settledThemeId,
            state.screenInfo,
            state.snapshot.navigationSession.active,
        )
    } else {
        setOf(ThemeDataRequirement.LOCATION)
    }
    // The third argument opens a lease when either live data or map location is wanted; the last
    // callback only asks for permission when some theme is settled; while permission is missing,
    // only if it has not been asked before. A granted request refreshes the phone's location.
    DashboardRuntimeEffects(
        settledThemeId,
        dashboardHostVisible && !inspecting,
        runtimeLease || mapLocationEligible,
        runtimeRequirements,
        analyticsHostVisible && runtimeLease,
        {
            if (settledThemeId != null &&
                (locationGranted || !locationPermissionPreferences.getBoolean("dashboard_location_requested", false))
            ) {
                if (!locationGranted) {
                    locationPermissionPreferences.edit()
                        .putBoolean("dashboard_location_requested", true)
                        .apply()
                }
                onAction(DashboardRunAction.RequestLocationPermission)
            }
        },
    )

    // Non-null only while the phone navigation session is active, the map state is "active" and
    // the final destination has not been reached.
    val phoneNavigationSession = state.snapshot.navigationMap
        ?.takeIf {
            state.snapshot.navigationSession.active &&
                it.state == "active" &&
                !it.finalDestinationArrived
        }
        ?.sessionId
    val navigationLifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(
        analyticsHostVisible,
        runtimeLease,
        settledThemeId,
        phoneNavigationSession,
        navigationLifecycle,
    ) {
        if (analyticsHostVisible && runtimeLease && phoneNavigationSession != null && settledThemeId != null) {
            // Reporting runs each time the lifecycle reaches RESUMED and is cancelled when it
            // drops below; a change in any key restarts it with fresh values.
            navigationLifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                reportDashboardNavigationSession(phoneNavigationSession, settledThemeId, portrait)
            }
        }
    }

    val pagingSelection = DashboardPagingSelection(themeIds, state.requestedThemeId, state.dataIdentity)
    // Null while paging is inactive, so the staleness check below also drops swipes that end after
    // paging has been turned off.
    val currentPagingSelection by rememberUpdatedState(pagingSelection.takeIf { pagingActive })
    LaunchedEffect(pagerState, pagingSelection, pagingActive, portrait) {
        // Runs on every key change, even with paging off, so the pager always snaps back to the
        // requested theme.
        pagerState.requestScrollToPage(requestedPage)
        if (!pagingActive) return@LaunchedEffect
        var swipeStarted = false
        // dropWhile skips the first false emission, and swipeStarted makes sure only the end of a
        // scroll that really started is handled.
        snapshotFlow { pagerState.isScrollInProgress }
            .dropWhile { !it }
            .collect { scrolling ->
                if (scrolling) {
                    swipeStarted = true
                    return@collect
                }
                if (!swipeStarted) return@collect
                swipeStarted = false
                // Ignores the swipe if the themes, the requested id or dataIdentity changed after
                // this effect launched.
                if (currentPagingSelection != pagingSelection) return@collect
                val page = pagerState.settledPage
                // A swipe that settles back on the requested page is not reported.
                if (page == requestedPage) return@collect
                val selectedThemeId = pagingSelection.themeIds.getOrNull(page) ?: return@collect
                // The chosen id is saved first, then the haptic plays, then ThemeSwiped is sent,
                // so the saved preference matches what is reported.
                dashboardPreferences.edit().putString(DashboardLastThemePreference, selectedThemeId).apply()
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                latestOnAction(DashboardRunAction.ThemeSwiped(selectedThemeId))
            }
    }
    // Controls hide three seconds after they appear; hiding them by hand changes the key and
    // cancels the pending delay.
    LaunchedEffect(controlsVisible) {
        if (controlsVisible) {
            delay(3_000L)
            controlsVisible = false
        }
    }

    val rootModifier = Modifier
        .fillMaxSize()
        .background(Color.Black)
        .pointerInput(Unit) {
            // Tap and long press both go to the holders, so the detector always sees current
            // state.
            detectTapGestures(
                onLongPress = { latestDashboardLongPress() },
                onTap = { latestDashboardTap() },
            )
        }
        .dashboardSwipeToExit(
            swipeToExitEnabled &&
                dashboardHostVisible &&
                dashboardTransitionReady &&
                !inspecting &&
                !accessPromptVisible &&
                !menuVisible &&
                !pagerState.isScrollInProgress &&
                lifecycleState.isAtLeast(Lifecycle.State.RESUMED),
            { latestOnAction(DashboardRunAction.Exit) },
        )
    // The frosted overlay shows while the controls, the access prompt or the menu is visible.
    FrostedOverlayHost(
        rootModifier,
        controlsVisible || accessPromptVisible || menuVisible,
        {
            DashboardRunOverlay(
                context = context,
                state = settledState,
                controlsVisible = controlsVisible,
                menuVisible = menuVisible,
                demoEnabled = demoEnabled,
                usePortraitControlInsets = usePortraitControlInsets,
                navigationMapActive = dashboardMapEligible,
                navigationBackground = navigationBackground,
                onCloseMenu = closeMenu,
                onOpenMenu = latestDashboardLongPress,
                onControlsVisibleChange = { controlsVisible = it },
                onAction = onAction,
            )
        },
    ) {
        // The pages receive both the settled state and a preview state built on the empty
        // snapshot, along with the shared camera session and the paging gate.
        DashboardRunPages(
            state = state,
            pagerState = pagerState,
            themeIds = themeIds,
            settledTheme = settledTheme,
            settledThemeId = settledThemeId,
            settledState = settledState,
            previewState = previewState,
            connectionSnapshot = connectionSnapshot,
            emptySnapshot = emptySnapshot,
            cameraSession = camera,
            pagingActive = pagingActive,
            inspecting = inspecting,
            analyticsHostVisible = analyticsHostVisible,
            accessPromptVisible = accessPromptVisible,
            dashboardPreferences = dashboardPreferences,
            foldMotionEnabled = foldMotionEnabled,
            locationGranted = locationGranted,
            portrait = portrait,
            mapKey = mapKey,
            dashboardHostVisible = dashboardHostVisible,
            controlsVisible = controlsVisible,
            menuVisible = menuVisible,
            navigationBackground = navigationBackground,
            onControlsVisibleChange = { controlsVisible = it },
            onAction = onAction,
        )
    }
}

@Composable
private fun BoxScope.DashboardRunOverlay(
    context: Context,
    state: DashboardRunUiState,
    controlsVisible: Boolean,
    menuVisible: Boolean,
    demoEnabled: Boolean,
    usePortraitControlInsets: Boolean,
    navigationMapActive: Boolean,
    navigationBackground: String,
    onCloseMenu: () -> Unit,
    onOpenMenu: () -> Unit,
    onControlsVisibleChange: (Boolean) -> Unit,
    onAction: (DashboardRunAction) -> Unit,
) {
    if (menuVisible) {
        NavigationDashboardBackgroundPicker(
            selectedId = navigationBackground,
            onSelect = { selectionId -> ThemeBackgroundSelection.write(context, "navigation-dashboard", selectionId) },
            onClose = onCloseMenu,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp),
        )
    } else {
        FloatingDashboardControls(
            controlsVisible = controlsVisible,
            demoEnabled = demoEnabled,
            usePortraitInsets = usePortraitControlInsets,
            onOpenBackgroundPicker = if (navigationMapActive) onOpenMenu else null,
            onAction = onAction,
        )

    }
    DashboardPhaseOverlay(state = state, onAction = onAction)
}

@Composable
private fun BoxScope.DashboardRunPages(
    state: DashboardRunUiState,
    pagerState: PagerState,
    themeIds: List<String>,
    settledTheme: DashboardTheme?,
    settledThemeId: String?,
    settledState: DashboardRunUiState,
    previewState: DashboardRunUiState,
    connectionSnapshot: ThemeDataSnapshot,
    emptySnapshot: ThemeDataSnapshot,
    cameraSession: DashboardMapCameraSession,
    pagingActive: Boolean,
    inspecting: Boolean,
    analyticsHostVisible: Boolean,
    accessPromptVisible: Boolean,
    dashboardPreferences: SharedPreferences,
    foldMotionEnabled: Boolean,
    locationGranted: Boolean,
    portrait: Boolean,
    mapKey: String,
    dashboardHostVisible: Boolean,
    controlsVisible: Boolean,
    menuVisible: Boolean,
    navigationBackground: String,
    onControlsVisibleChange: (Boolean) -> Unit,
    onAction: (DashboardRunAction) -> Unit,
) {
    val showConnectionDot = !inspecting &&
        (connectionSnapshot.vehicleBluetoothConnected || connectionSnapshot.vehicleBluetoothConnecting)
    val foldActive = foldMotionEnabled && pagingActive && !showConnectionDot
    val cameraFold = when {
        !foldActive -> DashboardMapFold.DISABLED
        pagerState.isScrollInProgress -> DashboardMapFold.FOLDING
        else -> DashboardMapFold.READY
    }
    CompositionLocalProvider(
        LocalDashboardMapCameraSession provides cameraSession,
        LocalDashboardMapFold provides cameraFold,
    ) {
        VerticalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = pagingActive,
            key = { index -> themeIds[index] },
        ) { page ->
            DashboardRunPage(
                state = state,
                snapshot = emptySnapshot,
                locationGranted = locationGranted,
                mapCameraSession = cameraSession,
                portrait = portrait,
                pageFoldEnabled = foldActive,
                pagerState = pagerState,
                mapSettings = mapKey,
                transitionAnimationEnabled = dashboardHostVisible,
                inspectionMode = inspecting,
                onAction = onAction,
                overlayControlsVisible = controlsVisible,
                navigationBackgroundId = navigationBackground,
                pageIndex = page,
            )
        }
    }
    if (settledTheme?.renderer != ThemeRenderer.WEB) {
        DashboardTurnSignalEffects(snapshot = previewState.snapshot)
    }
    if (pagingActive && themeIds.size > 1 && !showConnectionDot && !controlsVisible && !menuVisible &&
        !accessPromptVisible && !pagerState.isScrollInProgress
    ) {
        DashboardThemeSwipeHint(
            preferences = dashboardPreferences,
            modifier = Modifier.align(Alignment.BottomStart).padding(start = 72.dp),
        )
    }
    if (showConnectionDot) {
        ConnectionStatusDot(
            snapshot = connectionSnapshot,
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 8.dp),
        )
    }
    if (settledThemeId != "navigation-dashboard" && settledTheme?.renderer != ThemeRenderer.WEB) {
        DashboardSpeedLimitWarning(
            snapshot = settledState.snapshot,
            speedUnit = state.speedUnit,
            modifier = Modifier.align(Alignment.TopEnd).padding(top = 16.dp, end = 16.dp),
            active = settledState.phase == DashboardRunPhase.READY && !controlsVisible && analyticsHostVisible,
        )
    }
}

/*
 * Renders one page of the dashboard pager: it looks up the theme for the page index, derives that
 * theme's state and map snapshot, and draws the theme page inside a box whose graphics layer folds
 * the page while the pager scrolls. The pager state is read during composition (settled page,
 * scroll in progress) to decide whether runtime animation and the map run. It is also read inside
 * the graphics layer block, so the fold follows the scroll. A private modifier installs a
 * swipe-to-exit pointer handler that is rebuilt when enabled or the callback holder changes.
 */

// One page of the dashboard run pager: the theme page wrapped in a box that applies the page fold.
@Composable
internal fun PagerScope.DashboardRunPage(
    state: DashboardRunUiState,
    snapshot: ThemeDataSnapshot,
    locationGranted: Boolean,
    mapCameraSession: DashboardMapCameraSession,
    portrait: Boolean,
    pageFoldEnabled: Boolean,
    pagerState: PagerState,
    mapSettings: String,
    transitionAnimationEnabled: Boolean,
    inspectionMode: Boolean,
    onAction: (DashboardRunAction) -> Unit,
    overlayControlsVisible: Boolean,
    navigationBackgroundId: String,
    pageIndex: Int,
) {
    // pageIndex must lie within state.themes, or the indexing throws.
    val theme = state.themes[pageIndex]
    val pageState = state.forTheme(theme.id, snapshot)
    // Built from the run-wide state.snapshot, with this page's own snapshot passed as
    // emptySnapshot.
    val pageSnapshot = dashboardMapSnapshot(
        phase = pageState.phase,
        snapshot = state.snapshot,
        emptySnapshot = snapshot,
        locationGranted = locationGranted,
    )
    // A change in any key (camera session, runtime-enabled flag for the phase, data identity or
    // location permission) discards and recreates the whole page subtree, resetting everything
    // remembered inside it.
    key(
        mapCameraSession,
        dashboardRuntimeEnabled(pageState.phase),
        state.dataIdentity,
        locationGranted,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(remember<GraphicsLayerScope.() -> Unit>(
                    portrait,
                    pageFoldEnabled,
                    pagerState,
                    pageIndex,
                ) {
                    { applyPageFold(portrait, pageFoldEnabled, pagerState, pageIndex, this) }
                }),
            contentAlignment = Alignment.TopStart,
        ) {
            val mapPageSettled = pageIndex == pagerState.settledPage
            val orientation =
                if (portrait) DashboardDirection.PORTRAIT else DashboardDirection.LANDSCAPE
            // True only on the settled page while no scroll is running and the theme is visible
            // for this phase and source. For example, during a swipe from page 1 to page 2, both
            // pages get false.
            val runtimeAllowed = transitionAnimationEnabled &&
                pageIndex == pagerState.settledPage &&
                !pagerState.isScrollInProgress &&
                dashboardThemeVisible(
                    phase = pageState.phase,
                    source = state.snapshot.presentationSource,
                )
            // mapPageSettled ignores scrolling, whereas showMap repeats the
            // settled-and-not-scrolling test without the theme-visibility check and adds
            // inspection mode.
            DashboardThemePage(
                theme = theme,
                state = pageState,
                mapKey = mapSettings,
                snapshot = pageSnapshot,
                selected = mapPageSettled,
                direction = orientation,
                active = runtimeAllowed,
                mapActive = dashboardMapVisible(
                    phase = pageState.phase,
                    source = state.snapshot.presentationSource,
                    pageSettled = transitionAnimationEnabled &&
                        pageIndex == pagerState.settledPage &&
                        !pagerState.isScrollInProgress,
                    inspectionMode = inspectionMode,
                ),
                overlayControlsVisible = overlayControlsVisible,
                navigationBackgroundId = navigationBackgroundId,
                onAction = onAction,
            )
        }
    }
}

/**
 * The fold applies only when it is enabled, the layer's shape matches the orientation, a scroll is
 * in progress and the index is below pageCount. Otherwise the Rest fold is written, so the page
 * returns flat when scrolling stops. For example, in portrait a 1080x1920 layer gives true == true
 * and folds, while a 1920x1080 or square layer rests.
 */
private fun applyPageFold(
    portrait: Boolean,
    pageFoldEnabled: Boolean,
    pagerState: PagerState,
    pageIndex: Int,
    graphicsLayer: GraphicsLayerScope,
) {
    val pageWidth = graphicsLayer.size.width
    val pageHeight = graphicsLayer.size.height
    val fold = if (
        pageFoldEnabled &&
        pageHeight > pageWidth == portrait &&
        pagerState.isScrollInProgress &&
        pageIndex < pagerState.pageCount
    ) {
        // offsetDistanceInPages is the page's signed distance from the current scroll position,
        // measured in pages.
        dashboardPageFold(
            phase = pagerState.getOffsetDistanceInPages(pageIndex),
            width = pageWidth,
            height = pageHeight,
        )
    } else {
        DashboardPageFold.Rest
    }
    graphicsLayer.rotationX = fold.rotationDegrees
    graphicsLayer.cameraDistance = fold.cameraDistance
    graphicsLayer.translationY = fold.translationY
    graphicsLayer.alpha = fold.alpha
}

/**
 * rememberUpdatedState lets the handler call the latest onExit without being rebuilt when only the
 * lambda changes. When enabled is false, the handler returns at once and tracks no gestures.
 */
@Composable
private fun Modifier.dashboardSwipeToExit(
    enabled: Boolean,
    onExit: () -> Unit,
): Modifier {
    val callback = rememberUpdatedState(onExit)
    val handler = remember(enabled, callback) {
        PointerInputEventHandler {
            if (!enabled) return@PointerInputEventHandler
            val touchSlop = viewConfiguration.touchSlop
            // The swipe must travel at least 56dp and at least three touch slops.
            val exitDistance = max(56.dp.toPx(), touchSlop * 3f)
            // For example, at density 3 with a touchSlop of 24px, exitDistance is max(168, 72) =
            // 168px. Each gesture gets the State holder rather than the lambda.
            awaitEachGesture {
                dashboardSwipeToExit(
                    touchSlop = touchSlop,
                    exitDistance = exitDistance,
                    latestExit = callback,
                )

            }
        }
    }
    // Keying on enabled and the handler restarts the pointer coroutine when either changes.
    return pointerInput(enabled, handler)
}

/*
 * Chooses and draws one dashboard theme for the run screen. A renderer check first blanks web
 * themes that cannot run yet. A string match on theme.id then picks a dedicated composable, which
 * gets state.snapshot for gauge data and state.speedUnit for units, while the map-drawing branches
 * get the separate snapshot parameter. Ids with no match fall back by renderer: web themes go to a
 * surface built by dashboardSurfaceContent, and anything else goes to an unsupported-renderer
 * view. A remembered bitmap slot is shared only with the dual-dial map content.
 */

/**
 * Renders the selected theme fullscreen.
 */
@Composable
private fun DashboardThemePage(
    theme: DashboardTheme,
    state: DashboardRunUiState,
    mapKey: String,
    snapshot: ThemeDataSnapshot,
    selected: Boolean,
    direction: DashboardDirection,
    active: Boolean,
    mapActive: Boolean,
    overlayControlsVisible: Boolean,
    navigationBackgroundId: String,
    onAction: (DashboardRunAction) -> Unit
) {
    // Web themes show a black placeholder until the runtime is enabled and the snapshot is current.
    when (theme.renderer) {
        // Both conditions must hold for a web theme to draw. If the runtime is enabled but
        // webSnapshotCurrent is false, the page still stays black. Non-web renderers skip this
        // check entirely.
        ThemeRenderer.WEB -> if (!dashboardRuntimeEnabled(state.phase) || !state.webSnapshotCurrent) {
            Box(Modifier.fillMaxSize().background(Color.Black))
            return
        }
        else -> Unit
    }
    // Keyed on theme id, mapKey and mapActive, so changing any of them resets the slot to null.
    // Only the dual-dial branch uses it: dualDialThemeContent may write a bitmap into it, and the
    // branch reads it back.
    val themeMapBitmap = remember(theme.id, mapKey, mapActive) { mutableStateOf<ImageBitmap?>(null) }

    // The id match comes before the renderer, so a listed id is drawn by its own composable
    // whatever its renderer. Some themes take animation from dashboardRuntimeEnabled(state.phase),
    // while others take it from active.
    when (theme.id) {
        "ivory-scale" -> IvoryScaleDashboardTheme(
            snapshot = state.snapshot,
            speedUnit = state.speedUnit,
            dataAccessEnabled = dashboardRuntimeEnabled(state.phase),
            active = active
        )

        "red-ring-dashboard" -> RedRingDashboardScreen(
            snapshot = state.snapshot,
            speedUnit = state.speedUnit,
            dataAccessEnabled = dashboardRuntimeEnabled(state.phase),
            active = active
        )

        "neon-terrain" -> NeonTerrainDashboardTheme(
            snapshot = state.snapshot,
            speedUnit = state.speedUnit,
            themeDataAccessEnabled = dashboardRuntimeEnabled(state.phase),
            renderingActive = active,
            laneGuidanceContent = navigationLaneGuidanceContent(state.snapshot)
        )

        "golden-dunes" -> GoldenDunesDashboardTheme(
            snapshot = state.snapshot,
            speedUnit = state.speedUnit,
            themeDataAccessEnabled = dashboardRuntimeEnabled(state.phase),
            renderingActive = active,
            laneGuidanceContent = navigationLaneGuidanceContent(state.snapshot)
        )

        "music-dual-dial-dashboard" -> {
            // The artwork is resolved from state.snapshot.media before the theme is called, so the
            // theme receives an artwork value rather than raw media data.
            val mediaArtwork = rememberMusicArtwork(state.snapshot.media)
            MusicDualDialDashboardTheme(
                snapshot = state.snapshot,
                speedUnit = state.speedUnit,
                active = active,
                liveArtwork = mediaArtwork,
                navigationProgress = state.snapshot.preferredNavigation.progress,
                laneGuidanceContent = navigationLaneGuidanceContent(state.snapshot)
            )
        }

        "ravine" -> RavineDashboardTheme(
            snapshot = state.snapshot,
            speedUnit = state.speedUnit,
            dataAccessEnabled = dashboardRuntimeEnabled(state.phase),
            active = active
        )

        "simple" -> SimpleDashboardTheme(
            snapshot = state.snapshot,
            preference = state.speedUnit,
            preferences = state.screenInfo
        )

        "blue-orbit-dashboard" -> BlueOrbitDashboardTheme(
            snapshot = state.snapshot,
            speedUnit = state.speedUnit,
            active = active,
            previewEnabled = state.snapshot.presentationSource == PresentationSource.PREVIEW_DEFAULT
        )

        "lightspeed" -> LightspeedDashboardTheme(
            snapshot = state.snapshot,
            speedUnit = state.speedUnit,
            themeDataAccessEnabled = dashboardRuntimeEnabled(state.phase),
            renderingActive = active,
            lowPowerMode = rememberDashboardPowerSaveMode()
        )

        "navigation-dashboard" -> {
            // The lambda is remembered against state and onAction, so it is rebuilt whenever state
            // changes and always sees the current phase and offerAuthorizationBenefit.
            val openNavigation = remember(state, onAction) { {
                // The tap routes by phase. For example, MEMBERSHIP_REQUIRED sends OpenMembership
                // instead of opening address search. Every phase not listed here, including normal
                // running, opens address search.
                when (state.phase) {
                    DashboardRunPhase.AUTHORIZATION_REQUIRED ->
                        onAction(DashboardRunAction.OpenAuthorization(state.offerAuthorizationBenefit))

                    DashboardRunPhase.MEMBERSHIP_REQUIRED ->
                        onAction(DashboardRunAction.OpenMembership)

                    else -> onAction(DashboardRunAction.OpenAddressSearch)
                }
            } }
            // Unlike the gauge themes, this theme gets the whole state plus the snapshot
            // parameter. It treats active as its selected flag and passes navigationBackgroundId
            // as the backdrop key.
            NavigationDashboardTheme(
                state = state,
                mapKey = mapKey,
                active = active,
                overlayControlsVisible = overlayControlsVisible,
                selectedBackgroundId = navigationBackgroundId,
                onAddressSearch = openNavigation,
                mapActive = mapActive,
                mapSnapshot = snapshot
            )
        }

        "dual-dial-dashboard" -> {
            // Reading .value during composition subscribes this branch to the slot. When the map
            // content stores a bitmap, the theme recomposes and receives it as mapBitmap.
            val bitmap = themeMapBitmap.value
            // The map is suppressed while overlay controls are visible. The lane guidance here
            // gets an explicit progress of 44f rather than the default the other themes use.
            DualDialDashboardTheme(
                snapshot = state.snapshot,
                speedUnit = state.speedUnit,
                overlayControlsVisible = overlayControlsVisible,
                mapContent = {
                    dashboardMapContent(snapshot, mapKey, mapActive, state, themeMapBitmap)
                },
                laneGuidanceContent = navigationLaneGuidanceContent(
                    snapshot = state.snapshot,
                    laneWidth = 44f
                ),
                active = active,
                mapBackdropSnapshot = bitmap
            )
        }

        "neon-horizon" -> NeonHorizonDashboardTheme(
            snapshot = state.snapshot,
            speedUnit = state.speedUnit,
            dataAccessEnabled = dashboardRuntimeEnabled(state.phase),
            active = active,
            laneGuidanceContent = navigationLaneGuidanceContent(state.snapshot)
        )

        "native-music" -> {
            // Works the same way as the other music theme: the artwork is resolved once per
            // composition from the media in state.snapshot.
            val mediaArtwork = rememberMusicArtwork(state.snapshot.media)
            NativeMusicDashboardTheme(
                snapshot = state.snapshot,
                speedUnit = state.speedUnit,
                themeDataAccessEnabled = dashboardRuntimeEnabled(state.phase),
                renderingActive = active,
                liveArtwork = mediaArtwork
            )
        }

        "lunar-rover" -> LunarRoverDashboardTheme(
            snapshot = state.snapshot,
            speedUnit = state.speedUnit,
            themeDataAccessEnabled = dashboardRuntimeEnabled(state.phase),
            renderingActive = active,
            mapContent = {
                DashboardMapCanvas(
                    snapshot = snapshot,
                    mapKey = mapKey,
                    active = mapActive,
                    speedUnit = state.speedUnit
                )
            },
            mapContentEnabled = mapActive || LocalDashboardMapFold.current == DashboardMapFold.FOLDING
        )

        else -> when (theme.renderer) {
            // A web theme reaches this point only after passing the earlier gate, so the runtime
            // is enabled and its snapshot is current.
            ThemeRenderer.WEB -> DashboardNativeThemeSurface {
                // This is the only use of selected and direction in the function; every named
                // theme above ignores them.
                webV2DashboardContent(state, theme, active, onAction, mapKey, snapshot, selected, direction)

            }
            else -> UnsupportedRendererState(theme)
        }
    }
}

/*
 * Draws a navigation-style dashboard. It loads a selectable page background through
 * PageBackgroundRepository and paints it under a horizontal gradient overlay. On top, a map card
 * and an info column sit side by side in landscape or stacked in portrait.
 * NavigationDashboardTheme works out all padding, gaps and scale factors from the available size
 * and passes them to both panels. ThemeBackgroundImage decodes the chosen image file, falls back
 * to a bundled drawable, and keeps the decoded bitmap across recompositions until the path,
 * resource or content version changes.
 */

@Composable
private fun navigationDashboardContent(
    selectedBackgroundId: String,
    backgroundRepository: PageBackgroundRepository,
    backgroundState: PageBackgroundRepositorySnapshot,
    state: DashboardRunUiState,
    mapSnapshot: ThemeDataSnapshot,
    mapKey: String,
    mapActive: Boolean,
    active: Boolean,
    overlayControlsVisible: Boolean,
    onAddressSearch: () -> Unit,
) {
    val repository = backgroundRepository
    val backgroundSnapshot = backgroundState
    val backgroundKey = selectedBackgroundId

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
    ) {
        // Landscape scale is measured against an 812x375 dp layout and capped at 1.35. For
        // example, 1218x562.5 dp gives min(1.5, min(1.5, 1.35)) = 1.35. Portrait compares width
        // alone against 430 dp with the same cap.
        val landscapeScale = min(maxWidth.value / 812f, min(maxHeight.value / 375f, 1.35f))
        val portraitScale = min(maxWidth.value / 430f, 1.35f)
        val componentScale = if (maxWidth > maxHeight) landscapeScale else portraitScale
        // Uncapped, and only used for landscape padding: 50 dp times this scale, never below 24
        // dp. A 406x187.5 dp area gives 0.5, so 25 dp of padding. Anything smaller falls to 24 dp.
        val shortEdgeScale = min(maxWidth.value / 812f, maxHeight.value / 375f)
        val screenPadding = if (maxWidth > maxHeight) maxOf(50.dp * shortEdgeScale, 24.dp) else 12f * componentScale.dp
        val verticalScreenPadding = if (maxWidth > maxHeight) 24.dp else 24f * componentScale.dp
        val panelGap = 10f * componentScale.dp
        val panelInnerGap = 20f * componentScale.dp
        // Keeps the 272 dp info column within reach. In landscape the ratio is exactly 1, so
        // fitScale is min(componentScale, 1). In portrait at 360 dp wide, componentScale is about
        // 0.837 and padding is about 10 dp each side. That gives (360 − 20.1) / 272 ≈ 1.25, so
        // fitScale stays 0.837.
        val fitScale = minOf(
            componentScale,
            (if (maxWidth > maxHeight) 272.dp else maxWidth - (screenPadding * 2)) / 272.dp,
        )

        // contentVersion comes from assetGeneration, so a file replaced at the same path still
        // changes the remember key in ThemeBackgroundImage and is decoded again.
        ThemeBackgroundImage(
            option = PageBackgroundOption(
                id = backgroundKey,
                title = "背景",
                imageResource = R.drawable.page_background01,
                imageFilePath = repository.imagePath(backgroundKey, false),
                contentVersion = backgroundSnapshot.assetGeneration,
            ),
            modifier = Modifier.fillMaxSize(),
            rotateRight = true,
        )
        // Box children stack in declaration order, so the gradient sits above the background image
        // and below the panels.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            MaodouColors.navigationOverlayLeft,
                            MaodouColors.navigationOverlayRight,
                        ),
                    ),
                ),
        )

        // Width equal to height takes the portrait branch.
        if (maxWidth > maxHeight) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = screenPadding, vertical = verticalScreenPadding),
                horizontalArrangement = Arrangement.spacedBy(panelGap),
                verticalAlignment = Alignment.Top,
            ) {
                // The map card receives expanded only when not compact. The info column gets both
                // flags separately.
                NavigationMapCard(
                    state,
                    mapSnapshot,
                    mapKey,
                    mapActive,
                    active && !overlayControlsVisible,
                    componentScale,
                    fitScale,
                    Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    panelInnerGap,
                )
                // Fixed at 272 dp, the same width fitScale is measured against.
                NavigationInfoColumn(
                    state,
                    onAddressSearch,
                    componentScale,
                    fitScale,
                    active,
                    overlayControlsVisible,
                    Modifier
                        .width(272.dp)
                        .fillMaxHeight(),
                    panelInnerGap,
                )
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = screenPadding, vertical = verticalScreenPadding),
                verticalArrangement = Arrangement.spacedBy(panelGap),
                horizontalAlignment = Alignment.Start,
            ) {
                // In portrait the remaining height is split 52/48 by weight between map and info.
                NavigationMapCard(
                    state,
                    mapSnapshot,
                    mapKey,
                    mapActive,
                    active && !overlayControlsVisible,
                    componentScale,
                    fitScale,
                    Modifier
                        .fillMaxWidth()
                        .weight(0.52f),
                    panelInnerGap,
                )
                NavigationInfoColumn(
                    state,
                    onAddressSearch,
                    componentScale,
                    fitScale,
                    active,
                    overlayControlsVisible,
                    Modifier
                        .fillMaxWidth()
                        .weight(0.48f),
                    panelInnerGap,
                )
            }
        }
    }
}

@Composable
private fun ThemeBackgroundImage(
    option: PageBackgroundOption,
    modifier: Modifier = Modifier,
    rotateRight: Boolean = false,
) {
    val context = LocalContext.current
    // Prefer the downloaded file; fall back to the bundled resource when it is missing or unreadable.
    val bitmap = remember(option.imageFilePath, option.imageResource, option.contentVersion) {
        // runCatching plus getOrNull turns a decode exception into null, just like a null return
        // from decodeFile. Either way the elvis falls through to the bundled resource.
        option.imageFilePath
            ?.let { runCatching { BitmapFactory.decodeFile(it)?.asImageBitmap() }.getOrNull() }
            ?: option.imageResource?.let { resourceId ->
                runCatching {
                    // inScaled = false keeps the resource at its stored pixel size instead of
                    // scaling it for screen density.
                    BitmapFactory.decodeResource(
                        context.resources,
                        resourceId,
                        BitmapFactory.Options().apply { inScaled = false },
                    )?.asImageBitmap()
                }.getOrNull()
            }
    }
    if (bitmap != null) {
        if (rotateRight) {
            BoxWithConstraints(
                modifier = modifier.clipToBounds(),
                contentAlignment = Alignment.Center,
            ) {
                // Pins the dimension that lets the bitmap cover the box. A 1920x1080 bitmap (1.78)
                // in an 800x400 dp box (2.0) is narrower than the box, so width is pinned to 800
                // dp. The result is centred and clipped to the bounds.
                val sourceAspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
                val screenAspectRatio = maxWidth / maxHeight
                val scaledModifier = if (sourceAspectRatio >= screenAspectRatio) {
                    Modifier.height(maxHeight)
                } else {
                    Modifier.width(maxWidth)
                }
                Image(
                    bitmap = bitmap,
                    contentDescription = option.title,
                    modifier = scaledModifier,
                    contentScale = ContentScale.Fit,
                )
            }
        } else {
            // Without rotateRight the bitmap simply fills the modifier's bounds, cropping whatever
            // overflows.
            Image(
                bitmap = bitmap,
                contentDescription = option.title,
                modifier = modifier,
                contentScale = ContentScale.Crop,
            )
        }
    } else {
        // When both the file and the resource fail, a plain primary-colour box keeps the same
        // modifier, so the layout size does not change.
        Box(
            modifier = modifier.background(MaodouColors.primaryBackground),
        )
    }
}

/*
 * Lays out the navigation map card of the dashboard run screen. The card shows one of three
 * things: the live native map surface, a bitmap captured earlier, or a text placeholder on a dark
 * background. It then stacks a frame canvas, a speed-limit warning and a navigation summary on
 * top. The card's fold state comes from a composition local, and a frame state keyed on the map
 * key ties these layers together. The card's screen position is recorded on layout and later
 * handed to the summary.
 */

// Width and height are swapped because the image is rotated by 90 degrees.
@Composable
private fun BoxWithConstraintsScope.themeBackgroundImage(
    option: PageBackgroundOption,
    bitmap: ImageBitmap,
) {
    // requiredSize ignores incoming constraints, so the image can be laid out taller or wider than
    // the box. It is then rotated about its centre, and Crop fills that area without distortion.
    Image(
        bitmap = bitmap,
        contentDescription = option.title,
        modifier = Modifier
            .requiredSize(maxHeight, maxWidth)
            .graphicsLayer { rotationZ = 90f },
        contentScale = ContentScale.Crop,
    )
}

@Composable
private fun NavigationMapCard(
    state: DashboardRunUiState,
    mapDataSnapshot: ThemeDataSnapshot,
    mapKey: String,
    active: Boolean,
    overlaysActive: Boolean,
    scale: Float,
    contentScale: Float,
    modifier: Modifier,
    cornerRadius: Dp,
) {
    // Rebuilt on every recomposition from the snapshot, with the alpha argument passed exactly as
    // written.
    val mapInput = dashboardMapInput(
        mapDataSnapshot,
        verticalOffsetDp = -10f,
    )
    // Navigation readouts are only computed while the overlays are active.
    val navigationReadouts = if (overlaysActive) {
        dashboardNavigationReadouts(state.snapshot, state.speedUnit)
    } else {
        emptyList()
    }
    val folding = LocalDashboardMapFold.current
    // Keyed on mapKey, so switching to a new key starts with no captured frame, while the same key
    // keeps its frame across recompositions.
    val primaryMapFrame = remember(mapKey) { mutableStateOf<ImageBitmap?>(null) }
    // The captured frame is only used while the map is folding.
    val heldFrame = if (folding == DashboardMapFold.FOLDING) primaryMapFrame.value else null
    // Holds the card's top-left position on screen, as reported by onGloballyPositioned, not its
    // size. It is passed on as f2CaptureOffset.
    val mapCardSize = remember { mutableStateOf(Offset.Zero) }
    // A single layer kept across recompositions and shared by the canvas drawing and the summary's
    // capture.
    val liveMapFrameLayer = rememberGraphicsLayer()
    Box(
        modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(Color(0xFF123A42))
            .onGloballyPositioned { coordinates ->
                mapCardSize.value = coordinates.positionOnScreen()
            },
    ) {
        // The live map needs both active and a non-blank key. If either is missing, a held frame
        // during folding comes next, and the placeholder last.
        if (active && mapKey.isNotBlank()) {
            DashboardNativeThemeSurface {
                mapContent(
                    mapInput,
                    state,
                    folding,
                    navigationReadouts,
                    primaryMapFrame,
                )(mapKey)
            }
        } else if (heldFrame != null) {
            // FillBounds stretches the held frame to exactly fill the card, even if the aspect
            // ratios differ.
            Image(
                bitmap = heldFrame,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
        } else if (active || folding != DashboardMapFold.FOLDING) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(MaodouColors.darkBackground),
                contentAlignment = Alignment.Center,
            ) {
                MaodouText(
                    text = if (active) "请配置百度地图 Android AK" else "地图已暂停",
                    color = MaodouColors.mapOverlaySecondaryText,
                    fontSize = 14.sp,
                )
            }
        }
        // Declared after the map branch, so in Box order it draws over whichever content was
        // chosen.
        Canvas(modifier = Modifier.fillMaxSize()) {
            recordNavigationMapBackdrop(primaryMapFrame, liveMapFrameLayer)
        }
        DashboardSpeedLimitWarning(
            snapshot = state.snapshot,
            speedUnit = state.speedUnit,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp),
            active = overlaysActive,
        )
        // Declared last, so it sits above the map and canvas; scale and contentScale pass straight
        // through as f2Ready and f2Fps.
        DashboardMapNavigationSummary(
            readouts = navigationReadouts,
            active = overlaysActive,
            scale = scale,
            contentScale = contentScale,
            modifier = Modifier.align(Alignment.BottomCenter),
            // The layer is handed over only when a frame exists and the live map or the held frame is shown.
            backdrop = if (primaryMapFrame.value != null && (active || heldFrame != null)) {
                liveMapFrameLayer
            } else {
                null
            },
            backdropPosition = mapCardSize.value,

        )
    }
}

/*
 * Renders the dashboard's navigation map and a row of navigation readouts that can sit on a glass
 * card over it. mapContent returns a composable taking an access token that draws BaiduMapSurface;
 * when a capture is wanted, it passes a callback that writes each map bitmap into a shared
 * MutableState. recordNavigationMapBackdrop reads that same state and records the bitmap into a
 * GraphicsLayer, which DashboardMapNavigationSummary can receive as the backdrop for its card. The
 * summary appears only after it has stayed presentable for 300 ms while the lifecycle is resumed.
 */

// Map content of the navigation map card; hands captured map bitmaps to the given state.
private fun mapContent(
    input: DashboardMapInput,
    state: DashboardRunUiState,
    fold: DashboardMapFold,
    navigationReadouts: List<DashboardNavigationReadout>,
    navigationMapBitmap: MutableState<ImageBitmap?>,
): @Composable (String) -> Unit = { accessToken: String ->
    val coordinate = input.coordinate
    val markerCoordinate = input.markerCoordinate
    val route = input.route
    val destination = input.destination
    val speedUnit = state.speedUnit
    val onMapBitmapReady = if (fold == DashboardMapFold.DISABLED && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || navigationReadouts.isEmpty())) {
        // No capture callback is passed only when the fold is DISABLED and either the SDK is below
        // S or there are no readouts. For example, DISABLED on SDK 33 with an empty list gives
        // null, while any other fold value always gets a callback.
        null
    } else {
        // Keyed on the state object, so the same lambda is reused across recompositions and a new
        // one is built only for a different state object.
        remember(navigationMapBitmap) {
            { bitmap: Bitmap ->
                navigationMapBitmap.value = bitmap.asImageBitmap()
            }
        }
    }
    BaiduMapSurface(
        apiKey = accessToken,
        coordinate = coordinate,
        modifier = Modifier.fillMaxSize(),
        vehicleCoordinate = markerCoordinate,
        destination = destination,
        route = route,
        onBackdropSnapshot = onMapBitmapReady,
        dashboardInput = input,
        speedUnit = speedUnit,
    )
}

// Records the captured map bitmap, stretched to the canvas size, into the backdrop layer.
private fun DrawScope.recordNavigationMapBackdrop(
    navigationMapBitmap: MutableState<ImageBitmap?>,
    backdrop: GraphicsLayer,
) {
    val bitmap = navigationMapBitmap.value
    // The state is null until the first bitmap arrives, and in that case the layer is not recorded
    // at all.
    if (bitmap != null) {
        backdrop.record {
            // The bitmap is stretched to the canvas, ignoring its aspect ratio, and toInt
            // truncates, so a width of 1079.6 becomes 1079.
            drawImage(bitmap, dstSize = IntSize(size.width.toInt(), size.height.toInt()))
        }
    }
}

@Composable
fun DashboardMapNavigationSummary(
    readouts: List<DashboardNavigationReadout>,
    active: Boolean,
    scale: Float,
    contentScale: Float,
    modifier: Modifier,
    backdrop: GraphicsLayer?,
    backdropPosition: Offset = Offset.Zero,
) {
    // Collecting the lifecycle state makes a drop below RESUMED recompose and hide the summary.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    val canPresent = active && lifecycleState.isAtLeast(Lifecycle.State.RESUMED) && readouts.isNotEmpty()
    // Keyed on canPresent, so visibility resets to false whenever canPresent changes and every new
    // presentable period waits the full delay again.
    var summaryVisible by remember(canPresent) { mutableStateOf(false) }
    // Shows the summary only after it has stayed presentable for a short moment.
    LaunchedEffect(canPresent) {
        if (canPresent) {
            // If canPresent turns false within 300 ms, the effect is cancelled and visibility
            // never becomes true.
            delay(300L)
            summaryVisible = true
        }
    }
    // Checking canPresent again hides the row in the same composition in which it stops being
    // presentable, without waiting for the reset state.
    if (canPresent && summaryVisible) {
        // The radius is half the 41 dp height, so the ends are fully round; with scale 2 the row
        // is 82 dp tall with a 41 dp radius.
        val shape = RoundedCornerShape(20.5.dp * scale)
        // Dividing by the system font scale cancels the user's font size setting: with
        // contentScale 1 and fontScale 1.3, 21 sp becomes about 16.15 sp, which still renders at
        // 21 dp.
        val fontScale = contentScale / LocalDensity.current.fontScale
        Row(
            modifier = modifier
                .padding(6.dp)
                .fillMaxWidth()
                .height(41.dp * scale)
                .maodouGlassCard(shape, backdrop, backdropPosition, surface = FrostedGlassSurface.Overlay)
                .padding(horizontal = 12.dp * scale, vertical = 5.dp * scale),
            horizontalArrangement = Arrangement.spacedBy(5.dp * scale),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (readout in readouts) {
                // Equal weights give every readout the same width. Text shrinks in 0.5 sp steps
                // from 21 to 10.5 to fit on one line, and tabular figures keep digits at a fixed
                // width so changing values do not shift.
                MaodouText(
                    readout.value,
                    Modifier
                        .weight(1f)
                        .semantics { contentDescription = readout.value },
                    Color.White,
                    TextAutoSize.StepBased(
                        minFontSize = (10.5f * fontScale).sp,
                        maxFontSize = (21f * fontScale).sp,
                        stepSize = 0.5.sp,
                    ),
                    (21f * fontScale).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = TextStyle(fontFamily = MaodouFonts.text, fontFeatureSettings = "tnum"),
                )
            }
        }
    }
}

/*
 * Renders the dashboard map from a theme data snapshot and builds the spoken description for a
 * navigation readout. When active and given a non-blank key, it shows the live map surface, fed
 * with coordinates, marker, destination and route from dashboardMapInput. Otherwise it shows the
 * last captured backdrop while the fold state is FOLDING, or a configuration message if the map is
 * active. Backdrop captures are held in a bitmap state tied to mapKey and are still forwarded to
 * the caller's callback.
 */

@Composable
fun DashboardMapCanvas(
    snapshot: ThemeDataSnapshot,
    mapKey: String,
    active: Boolean,
    speedUnit: SpeedUnitPreference,
    twoThirdsAnchor: Boolean = false,
    onBackdropSnapshot: ((Bitmap) -> Unit)? = null,
    centerIndicator: Boolean = false,
) {
    val fold = LocalDashboardMapFold.current
    // Keying remember on mapKey resets the stored capture to null whenever the key changes, so a
    // backdrop captured under another key is never shown.
    var bitmap by remember(mapKey) { mutableStateOf<ImageBitmap?>(null) }
    // While the map is folding, the last captured backdrop stands in for the live surface.
    val frozenBitmap = bitmap.takeIf { fold == DashboardMapFold.FOLDING }
    val mapInput = dashboardMapInput(snapshot, twoThirdsAnchor, centerIndicator = centerIndicator)
    // A blank key skips the live map even when active.
    if (active && mapKey.isNotBlank()) {
        DashboardNativeThemeSurface {
            BaiduMapSurface(
                apiKey = mapKey,
                coordinate = mapInput.coordinate,
                modifier = Modifier.fillMaxSize(),
                vehicleCoordinate = mapInput.markerCoordinate,
                destination = mapInput.destination,
                route = mapInput.route,
                onBackdropSnapshot = if (fold == DashboardMapFold.DISABLED) {
                    onBackdropSnapshot
                } else {
                    { captured ->
                        bitmap = captured.asImageBitmap()
                        if (onBackdropSnapshot != null) onBackdropSnapshot(captured)
                    }
                },
                dashboardInput = mapInput,
                speedUnit = speedUnit,
            )
        }
    } else if (frozenBitmap != null) {
        // FillBounds stretches the frozen frame to the full area, ignoring aspect ratio.
        Image(
            bitmap = frozenBitmap,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
    } else if (active) {
        // Only reached when active, the key is blank and no frozen frame exists.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            MaodouText(text = "请配置百度地图 Android AK", color = MaodouColors.dimText)
        }
    }
}

internal fun navigationReadoutSemantics(
    readout: DashboardNavigationReadout,
    semantics: SemanticsPropertyReceiver,
) {
    // The title and value are joined by a full-width comma, so title "A" and value "3" give "A，3".
    semantics.contentDescription = buildString {
        append(readout.title)
        append("，")
        append(readout.value)
    }
}

/*
 * Renders the navigation side of the run dashboard. It first decides which maneuver, junction
 * artwork and lane guidance may appear, then feeds those decisions into an animated stack of cards
 * sized from the available height. The same visibility flags control both which frames the stack
 * lays out and what each slot draws. A remembered diagnostics recorder logs junction-image state
 * after each composition, but only for live data. Scale factors are divided by the device font
 * scale before they reach the stack content.
 */

internal fun dashboardNavigationPrompt(snapshot: ThemeDataSnapshot): DashboardNavigationPrompt {
    val navigation = snapshot.preferredNavigation
    return when {
        snapshot.navigationWaitingForFreshGps ->
            DashboardNavigationPrompt("正在定位", "等待手机定位信号", enabled = false, waitingForFreshGps = true)
        snapshot.navigationActive ->
            DashboardNavigationPrompt("导航中", navigation.destination.ifBlank { "正在前往目的地" }, enabled = true, waitingForFreshGps = false)
        else -> DashboardNavigationPrompt("去哪儿", "点击搜索目的地", enabled = true, waitingForFreshGps = false)
    }
}

@Composable
private fun NavigationInfoColumn(

    state: DashboardRunUiState,
    onAddressSearch: () -> Unit,
    scale: Float,
    contentScale: Float,
    active: Boolean,
    overlayControlsVisible: Boolean,
    modifier: Modifier,
    cornerRadius: Dp
) {
    val haptic = LocalHapticFeedback.current
    val snapshot = state.snapshot
    val prompt = dashboardNavigationPrompt(snapshot)
    val rawManeuver = snapshot.mapManeuver
    // A maneuver survives only with artwork, a finite non-negative remaining distance and a prompt
    // that is not waiting for fresh GPS; a NaN or negative distance gives null.
    val maneuver = if (rawManeuver != null &&
        !prompt.waitingForFreshGps &&
        (snapshot.navigationActive || snapshot.mapManeuver != null) &&
        rawManeuver.artwork != null &&
        rawManeuver.remainingMeters.isFinite() &&
        rawManeuver.remainingMeters >= 0
    ) {
        rawManeuver
    } else {
        null
    }
    val screenInfo = state.screenInfo
    val navigationCardVisible = navigationDashboardCardVisible(
        snapshot = snapshot,
        navigationEnabled = screenInfo.navigationCard
    )
    val artworkVisible = navigationDashboardArtworkVisible(
        snapshot = snapshot,
        active = active,
        overlayControlsVisible = overlayControlsVisible
    )
    // remember keeps one recorder across recompositions, so every SideEffect records into the same
    // instance.
    val diagnostics = remember { NavigationJunctionDiagnostics() }
    // Only live data reports junction diagnostics.
    val diagnosticsHost =
        if (snapshot.presentationSource == PresentationSource.LIVE) "navigation-dashboard" else null
    // When artwork is not visible, both sources are passed as null, so no junction image is
    // requested.
    val loadedArtwork = rememberNavigationArtwork(
        assetName = if (artworkVisible) snapshot.junctionImageAssetName else null,
        filePath = if (artworkVisible) snapshot.junctionImageFilePath else null,
        diagnosticHost = diagnosticsHost
    )
    // Drop the artwork when neither a file nor a bundled resource backs it.
    val artworkBitmap = if (artworkVisible) {
        // A blank file path still passes if the asset name resolves to a bundled guidance
        // resource.
        loadedArtwork.takeIf {
            !snapshot.junctionImageFilePath.isNullOrBlank() ||
                navigationGuidanceResource(
                    assetName = snapshot.junctionImageAssetName
                ) != null
        }
    } else {
        null
    }
    // Lane guidance also needs visible artwork, the navigation card setting and guidance that
    // passes the availability check. A null result removes the maneuver strip frame.
    val laneGuidance = snapshot.laneGuidance.takeIf {
        it != null &&
            artworkVisible &&
            screenInfo.navigationCard &&
            navigationLaneGuidanceAvailable(guidance = it)
    }
    // SideEffect runs after every successful composition. A null host, meaning non-live data,
    // returns early, so nothing is recorded.
    SideEffect {
        val host = diagnosticsHost ?: return@SideEffect
        diagnostics.record(
            stage = "junction_ui",
            fields = mapOf(
                "host" to host,
                "source_present" to !snapshot.junctionImageFilePath.isNullOrBlank(),
                "decoded" to (artworkBitmap != null),
                "can_present" to artworkVisible,
                "active" to active,
                "controls_visible" to overlayControlsVisible,
                "navigation_active" to snapshot.navigationActive,
                "waiting_for_gps" to snapshot.navigationWaitingForFreshGps
            )
        )
    }
    val fontScale = LocalDensity.current.fontScale
    // For example, scale 1.2 with font scale 1.5 gives 0.8, and inverseScale is about 0.667.
    val retainedScale = scale / fontScale
    val navigationLayoutScale = contentScale / fontScale
    val inverseScale = 1f / fontScale
    // BoxWithConstraints supplies maxHeight for the item-height calculation. The content is
    // clipped to the box bounds.
    BoxWithConstraints(
        modifier = modifier
            .clipToBounds()
            .padding(0.5.dp)
    ) {
        // Spacing grows with scale: 13 at 1.0 and 19.5 at 1.5.
        val navigationSlotSpacingValue = 13f * scale
        // The height depends on the container height, the spacing and which of the navigation and
        // music cards show. value strips the Dp unit so the height can travel as a Float.
        val regularItemHeightValue =
            navigationDashboardRegularItemHeight(
                columnHeight = maxHeight.value,
                spacing = navigationSlotSpacingValue,
                navigationVisible = navigationCardVisible,
                musicVisible = screenInfo.musicCard
            )
        // Frames mirror the content decisions: the tray appears only with decoded artwork and the
        // strip only with lane guidance. When active is false, the stack is passed visible false.
        NavigationDashboardAnimatedStack(
            frames = navigationDashboardStackFrames(
                itemHeight = regularItemHeightValue,
                spacing = navigationSlotSpacingValue,
                junctionVisible = artworkBitmap != null,
                navigationVisible = navigationCardVisible,
                lanesVisible = laneGuidance != null,
                musicVisible = screenInfo.musicCard
            ),
            active = active,
            modifier = Modifier.fillMaxSize()
        ) { item, itemModifier ->
            NavigationInfoItem(
                item,
                itemModifier,
                cornerRadius,
                artworkBitmap,
                diagnosticsHost,
                diagnostics,
                navigationCardVisible,
                prompt,
                haptic,
                onAddressSearch,
                maneuver,
                laneGuidance,
                snapshot,
                retainedScale,
                regularItemHeightValue.dp,
                state,
                active,
                overlayControlsVisible,
                contentScale,
                inverseScale,
                navigationLayoutScale,
                scale
            )
        }
    }
}

/*
 * Renders one card of the navigation dashboard stack, choosing its content from the stack item it
 * is given: speed readout, junction artwork, tappable navigation prompt, lane guidance or media.
 * NavigationInfoItem is the entry point, and the caller passes the data for every kind of item
 * even though each branch reads only part of it. Junction artwork reports its placement to the
 * diagnostics recorder after layout. Prompt taps play a haptic tick before running the caller's
 * action. Items whose data is missing (no junction bitmap, hidden prompt, no lane guidance)
 * compose nothing at all.
 */

/**
 * itemModifier and cornerRadius go on the outermost element of every branch, so the caller alone
 * decides each card's size and shape within the stack.
 */
@Composable
internal fun NavigationInfoItem(
    item: NavigationDashboardStackItem,
    itemModifier: Modifier,
    cornerRadius: Dp,
    junctionBitmap: ImageBitmap?,
    junctionHost: String?,
    junctionDiagnostics: NavigationJunctionDiagnostics,
    promptVisible: Boolean,
    prompt: DashboardNavigationPrompt,
    haptic: HapticFeedback,
    onPromptClick: () -> Unit,
    maneuver: ManeuverSnapshot?,
    laneGuidance: LaneGuidanceSnapshot?,
    snapshot: ThemeDataSnapshot,
    factor: Float,
    speedCardHeight: Dp,
    state: DashboardRunUiState,
    wrapPrompt: Boolean,
    flat: Boolean,
    progressWidth: Float,
    promptIconSize: Float,
    artworkSize: Float,
    laneMaxHeight: Float
) {
    when (item) {
        NavigationDashboardStackItem.SPEED -> {
            GlassDashboardCard(itemModifier, cornerRadius) {
                SpeedReadout(factor, snapshot, speedCardHeight, state)
            }
        }

        NavigationDashboardStackItem.JUNCTION -> {
            if (junctionBitmap != null) {
                // The onGloballyPositioned callback runs again whenever the artwork's placement
                // changes, so the same host can be recorded to diagnostics more than once.
                NavigationJunctionArtwork(
                    bitmap = junctionBitmap,
                    cornerRadius = cornerRadius,
                    modifier = itemModifier.onGloballyPositioned { coordinates ->
                        onJunctionLayoutMeasured(junctionHost, junctionDiagnostics, coordinates)
                    },
                    cropToFill = true
                )
            }
        }

        NavigationDashboardStackItem.NAVIGATION -> {
            if (promptVisible) {
                // A disabled prompt gets a plain Modifier, so the card is not clickable and a tap
                // produces neither haptic feedback nor onPromptClick.
                val clickModifier = if (prompt.enabled) {
                    Modifier.clickable { onPromptPointerUp(haptic, onPromptClick) }
                } else {
                    Modifier
                }
                GlassDashboardCard(
                    itemModifier.then(clickModifier).semantics(mergeDescendants = true) {
                        // mergeDescendants makes the card one accessibility node. Without a
                        // maneuver, the node gets an explicit description, for example title "Turn
                        // left" and subtitle "200 m" give "Turn left，200 m" with a full-width
                        // comma. With a maneuver, the merged child content speaks instead.
                        if (maneuver == null) {
                            contentDescription = "${prompt.title}，${prompt.subtitle}"
                        }
                    },
                    cornerRadius
                ) {
                    PromptBox(
                        maneuver,
                        snapshot,
                        wrapPrompt,
                        flat,
                        progressWidth,
                        prompt,
                        promptIconSize,
                        artworkSize,
                        state
                    )
                }
            }
        }

        NavigationDashboardStackItem.LANES -> {
            if (laneGuidance != null) {
                GlassDashboardCard(itemModifier, cornerRadius) {
                    navigationLaneGuidanceContent(laneGuidance, laneMaxHeight)
                }
            }
        }

        NavigationDashboardStackItem.MUSIC -> {
            // The artwork is remembered inside the MEDIA branch, so it is only kept in composition
            // while this slot shows media.
            val mediaArtworkBitmap = rememberMusicArtwork(snapshot.media)
            GlassDashboardCard(itemModifier, cornerRadius) {
                navigationMusicCardContent(snapshot, mediaArtworkBitmap, progressWidth, artworkSize)
            }
        }
    }
}

@Composable
private fun SpeedReadout(
    factor: Float,
    snapshot: ThemeDataSnapshot,
    speedCardHeight: Dp,
    state: DashboardRunUiState
) {
    // requiredHeight forces exactly speedCardHeight even when the parent's constraints differ, so
    // every speed card has the same height.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .requiredHeight(speedCardHeight),
        contentAlignment = Alignment.Center
    ) {
        // When the snapshot has no speed, the value stays null and is passed to dashboardSpeedText
        // as null rather than converted.
        val speed = snapshot.speedKilometersPerHour?.let { convertSpeed(it, state.speedUnit) }
        // Auto-size shrinks the text in 1 sp steps from 100×factor down to 40×factor until it fits
        // on one line, for example 80 sp down to 32 sp at factor 0.8. The "tnum" feature gives all
        // digits equal width, so the text does not shift as the speed changes.
        MaodouText(
            text = dashboardSpeedText(speed),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp),
            color = MaodouColors.mapOverlayPrimaryText,
            autoSize = TextAutoSize.StepBased(
                minFontSize = (40f * factor).sp,
                maxFontSize = (100f * factor).sp,
                stepSize = 1.sp
            ),
            fontSize = (100f * factor).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = dashboardSpeedFont,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                fontFeatureSettings = "tnum"
            )
        )
    }
}

@Composable
private fun PromptBox(
    maneuver: ManeuverSnapshot?,
    snapshot: ThemeDataSnapshot,
    wrapPrompt: Boolean,
    flat: Boolean,
    progressWidth: Float,
    prompt: DashboardNavigationPrompt,
    promptIconSize: Float,
    artworkSize: Float,
    state: DashboardRunUiState
) {
    // The box fills the whole prompt card and centres PromptBoxContent inside it.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        navigationInfoBoxContent(
            maneuver,
            snapshot,
            wrapPrompt,
            flat,
            prompt,
            progressWidth,
            promptIconSize,
            artworkSize,
            state,
            this
        )
    }
}

// Records whether the junction artwork got a visible, attached layout area.
private fun onJunctionLayoutMeasured(
    host: String?,
    diagnostics: NavigationJunctionDiagnostics,
    coordinates: LayoutCoordinates
) {
    // Without a host, the layout is not recorded at all.
    host ?: return
    // boundsInWindow is clipped by ancestor bounds. A positive size with zero-width or zero-height
    // window bounds therefore means the artwork was laid out but clipped out of view, and that
    // difference separates has_area from unclipped_area.
    val bounds = coordinates.boundsInWindow()
    diagnostics.record(
        "junction_layout",
        mapOf(
            "host" to host,
            "attached" to coordinates.isAttached,
            "has_area" to (coordinates.size.width > 0 && coordinates.size.height > 0),
            "unclipped_area" to (bounds.width > 0f && bounds.height > 0f)
        )
    )
}

private fun onPromptPointerUp(
    haptic: HapticFeedback,
    promptPoint: () -> Unit
) {
    // Feedback is played first, then the caller's action runs, so the tick does not depend on what
    // the action does.
    haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
    promptPoint()
}

/*
 * Renders the contents of the dashboard's navigation overlays: a maneuver or prompt row, a lane
 * guidance strip and a music card. The info box row shows maneuver artwork when a maneuver
 * snapshot exists. Otherwise it shows an arrow icon drawn on a canvas, and both are sized from the
 * enclosing box's height. Its text column falls back to the prompt's title and subtitle when the
 * maneuver yields no distance text or a blank instruction. The lane and music functions only
 * forward their arguments, and all sizes are multiplied by scale factors the caller supplies.
 */

@Composable
internal fun navigationInfoBoxContent(
    maneuver: ManeuverSnapshot?,
    speedSnapshot: ThemeDataSnapshot,
    navigationActive: Boolean,
    trafficInfoSilenced: Boolean,
    prompt: DashboardNavigationPrompt,
    iconScale: Float,
    maneuverScale: Float,
    promptScale: Float,
    uiState: DashboardRunUiState,
    boxScope: BoxWithConstraintsScope,
) {
    // Reserves 36dp of the box height for other space and clamps the result so a box shorter than
    // 36dp gives zero instead of a negative size. For example, a 100dp box gives 64dp artwork.
    val artworkSize = (boxScope.maxHeight - 36.dp).coerceAtLeast(0.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (maneuver != null) {
            // Traffic monitoring is requested only while navigation is active and traffic info is
            // not silenced.
            NavigationManeuverArtwork(
                maneuver = maneuver,
                modifier = Modifier.size(artworkSize),
                speedKilometersPerHour = speedSnapshot.speedKilometersPerHour,
                active = navigationActive && !trafficInfoSilenced,
            )
        } else {
            // The icon is 48dp times iconScale but never larger than the artwork slot, so a scale
            // of 2 in a 64dp slot gives 64dp rather than 96dp.
            NavigationPromptIcon(
                modifier = Modifier.size(minOf(48.dp * iconScale, artworkSize)),
            )
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // With a maneuver, this line shows the formatted remaining distance. If the formatter
            // returns null, it shows the prompt title instead, still at the larger maneuver font
            // size, because the size depends only on whether a maneuver exists.
            val primaryText = if (maneuver == null) {
                prompt.title
            } else {
                navigationManeuverDistanceText(maneuver.remainingMeters, uiState.speedUnit)
                    ?: prompt.title
            }
            MaodouText(
                text = primaryText,
                color = MaodouColors.mapOverlayPrimaryText,
                fontSize = (if (maneuver == null) 17f * promptScale else 36f * maneuverScale).sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaodouFonts.numericStyle,
            )
            // The instruction is used only when it is non-blank, otherwise the prompt subtitle.
            // The size and weight still follow whether a maneuver exists, not which text was
            // chosen.
            MaodouText(
                text = maneuver?.instruction?.takeIf { it.isNotBlank() } ?: prompt.subtitle,
                color = MaodouColors.mapOverlaySecondaryText,
                fontSize = (if (maneuver == null) 14f * promptScale else 19f * maneuverScale).sp,
                fontWeight = if (maneuver == null) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun navigationLaneGuidanceContent(
    snapshot: LaneGuidanceSnapshot,
    scale: Float,
) {
    // Lane width and height are fixed at 58 each, and the caller's scale is passed alongside them.
    NavigationLaneGuidanceArtwork(
        guidance = snapshot,
        contentScale = scale,
        laneWidth = 58f,
        maximumIconHeight = 58f,
    )
}

@Composable
fun navigationMusicCardContent(
    snapshot: ThemeDataSnapshot,
    coverImage: ImageBitmap?,
    coverWidth: Float,
    coverHeight: Float,
) {
    // Forwards all arguments unchanged to the shared dashboard music card.
    DashboardMusicCardContent(
        snapshot = snapshot,
        artwork = coverImage,
        contentScale = coverWidth,
        textScale = coverHeight,
    )
}

@Composable
private fun NavigationPromptIcon(
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        // Arrow outline laid out on a 48-unit grid, scaled to the canvas.
        val scale = size.minDimension / 48f
        val path = Path().apply {
            // The closed subpath outlines the arrow. The second subpath adds a line from the notch
            // at (21, 27) to the tip at (43, 5).
            moveTo(4f * scale, 21f * scale)
            lineTo(43f * scale, 5f * scale)
            lineTo(28f * scale, 44f * scale)
            lineTo(21f * scale, 27f * scale)
            close()
            moveTo(21f * scale, 27f * scale)
            lineTo(43f * scale, 5f * scale)
        }
        // Stroke width uses the same scale, so the line stays 2.5 grid units thick at any canvas
        // size.
        drawPath(
            path = path,
            color = MaodouColors.mapOverlayPrimaryText,
            style = Stroke(
                width = 2.5f * scale,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )
    }
}

/*
 * Draws a full-screen black dashboard with the current speed in large centered digits and vehicle
 * info pinned along the bottom. SimpleDashboardTheme measures its space, sizes the speed text from
 * it, converts the snapshot's km/h into the chosen unit, and passes the same snapshot and
 * preferences to the bottom info row. GlassDashboardCard wraps any content in a rounded glass-card
 * box.
 */

@Composable
private fun GlassDashboardCard(modifier: Modifier, cornerRadius: Dp, content: @Composable () -> Unit) {
    // The cornerRadius sets the card's rounded shape, and the content is centered inside it.
    Box(modifier = modifier.maodouGlassCard(RoundedCornerShape(cornerRadius)), contentAlignment = Alignment.Center) {
        content()
    }
}

@Composable
private fun SimpleDashboardTheme(snapshot: ThemeDataSnapshot, preference: SpeedUnitPreference, preferences: ScreenInfoPreferences) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        // Basing size on the shorter side keeps the text fitting in either orientation, so a
        // 900×480 landscape box gives 480·200/430 ≈ 223, capped to 200.
        val baseSize = minOf(maxWidth.value, maxHeight.value)
        // Speed text scales with the shorter side, capped at 200 in landscape and 190 in portrait.
        val speedSize = minOf(baseSize * (if (maxWidth > maxHeight) 200f else 190f) / 430f, if (maxWidth > maxHeight) 200f else 190f).sp
        // A null speed skips conversion and passes null on, and "tnum" gives digits equal widths
        // so the number doesn't shift as it changes.
        MaodouText(text = dashboardSpeedText(snapshot.speedKilometersPerHour?.let { convertSpeed(it, preference) }), color = Color.White, fontSize = speedSize, fontWeight = FontWeight.Bold, fontFamily = dashboardSpeedFont, textAlign = TextAlign.Center, style = TextStyle(fontFamily = MaodouFonts.text, fontFeatureSettings = "tnum"))
        // The padding keeps the info row clear of the screen edges and below the centered speed.
        DashboardInlineVehicleInfo(snapshot, preferences, preference, modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 60.dp, vertical = 24.dp))
    }
}

/*
 * Draws one dashboard row of vehicle info (battery or range, temperature, clock, a gear strip, or
 * brand images) from a ThemeDataSnapshot and the user's screen preferences. The composable first
 * works out display values, then builds an ordered key list from the preferences. It maps each key
 * to a DashboardInlineItem or drops it, and lays out the items that remain spaced evenly across
 * the width. Tapping the battery item switches it between percent and range. That choice is saved
 * in a private SharedPreferences file, and inlineVehicleState reads it back from the same file on
 * first composition.
 */

@Composable
private fun DashboardInlineVehicleInfo(
    snapshot: ThemeDataSnapshot,
    preferences: ScreenInfoPreferences,
    preference: SpeedUnitPreference,
    modifier: Modifier = Modifier,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val feedback = LocalHapticFeedback.current
    // Remembered per context so recomposition reuses one SharedPreferences object; the same object
    // feeds both inlineVehicleState and onBatteryItemClick, which keeps the stored toggle and the
    // shown toggle in the same file.
    val dashboardPreferences = remember(context) {
        context.getSharedPreferences("maodou_android_dashboard", Context.MODE_PRIVATE)
    }
    // The initializer runs only on first composition; after that the saveable value survives
    // recomposition and configuration changes, and only the click handler changes it.
    val batteryPercentState = rememberSaveable {
        createBatteryPercentState(dashboardPreferences) }
    var batteryPercentShown by batteryPercentState

    val presentation = dashboardVehiclePresentation(snapshot)
    // Clamped so an out-of-range reading such as 105 shows as 100; the color is critical below 10,
    // low from 10 to 19, and translucent white otherwise or when the level is unknown.
    val battery = snapshot.batteryPercent?.coerceIn(0, 100)
    val batteryColor = when {
        battery != null && battery < 10 -> MaodouColors.criticalBatteryWarning
        battery != null && battery < 20 -> MaodouColors.lowBatteryWarning
        else -> Color.White.copy(alpha = 0.8f)
    }
    // Text is 22.sp, so converting it to dp gives the battery icon the same height as the text;
    // the icon width is a fixed multiple of that height.
    val infoHeight = LocalDensity.current.run { 22.sp.toDp() }
    // NaN, infinite and negative ranges become null, which both hides the range text and disables
    // the battery toggle.
    val rangeKilometers = snapshot.rangeKilometers?.takeIf { it.isFinite() && it >= 0.0 }
    val temperatureCelsius = snapshot.weather?.temperatureCelsius?.takeIf(Double::isFinite)
    val usesMetricDistance = preference == SpeedUnitPreference.KILOMETERS_PER_HOUR
    val temperatureUnit = if (usesMetricDistance) "°C" else "°F"
    // Only kilometers-per-hour counts as metric here; e.g. 20.0°C under any other unit gives 20 ×
    // 1.8 + 32 = 68 and shows "68°F", and a missing reading shows "--°F".
    val temperature = temperatureCelsius?.let { celsius ->
        val value = if (usesMetricDistance) celsius else celsius * 1.8 + 32.0
        "%.0f%s".format(Locale.getDefault(), value, temperatureUnit)
    } ?: "--$temperatureUnit"
    val gear = snapshot.gear?.takeIf(String::isNotBlank)
    val canShowRange = battery != null && rangeKilometers != null
    // Follows the device 24-hour setting; the 12-hour pattern yields text such as "3:05pm", which
    // the clock item later uppercases to "3:05PM".
    val clockFormat = if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mma"
    // Locale and zone are remember keys so the formatter is rebuilt when either changes.
    val clockFormatter = remember(clockFormat, Locale.getDefault(), ZoneId.systemDefault()) {
        DateTimeFormatter.ofPattern(clockFormat, Locale.getDefault())
            .withZone(ZoneId.systemDefault())
    }

    val availableItems = listOf("battery", "altitude", "clock", "gear", "range_achievement")
    // User order first (known keys, no repeats), then the missing ones; temperature sits right before the clock.
    val order = remember(preferences.inlineOrder) {
        buildList {
            preferences.inlineOrder
                .forEach { if (it in availableItems && it !in this) add(it) }
            availableItems.filter { it !in this }.forEach(::add)
            // Worked trace: an inlineOrder of [clock, battery, clock, foo] gives [clock, battery],
            // then altitude, gear and range_achievement are appended, and temperature is inserted
            // at clock's index 0. indexOf always finds clock because it is in availableItems.
            add(indexOf("clock"), "temperature")
        }
    }
    // Keys with no branch, such as altitude and range_achievement, fall to else and are dropped.
    // Temperature has no preference check, so it is always present.
    val items = order.mapNotNull { key ->
        when (key) {
            "battery" -> if (!presentation.batteryDisplayEnabled
                    && !presentation.sportDecorationAssetName.isNullOrBlank()
            ) DashboardInlineItem(key = "brand_sport", text = "")
            else if (presentation.batteryDisplayEnabled && preferences.battery &&
                (battery != null || rangeKilometers != null)
            ) {
                // The battery text shows the percent when the toggle is on and a level is known;
                // otherwise it shows the range when the range is known, and falls back to the
                // percent. The item is clickable only when both values exist.
                DashboardInlineItem(
                    key = key,
                    text = if (batteryPercentShown && battery != null) {
                        "${battery}%"
                    } else {
                        rangeKilometers?.let {
                            formatVehicleRange(it, preference)
                        } ?: "${battery}%"
                    },
                    enabled = canShowRange,
                )
            } else null

            "temperature" -> DashboardInlineItem(
                key = key, text = temperature
            )

            "gear" -> if (!presentation.gearDisplayEnabled
                    && !presentation.logoAssetName.isNullOrBlank()
            ) DashboardInlineItem(key = "brand_logo", text = "")
            else if (presentation.gearDisplayEnabled && preferences.gear && gear != null) {
                // The gear is uppercased with Locale.ROOT so a lowercase "d" still matches the
                // strip letter; a value other than P, R, N or D highlights none.
                DashboardInlineItem(
                    key = key,
                    text = "P R N D",
                    activeGear = gear.uppercase(Locale.ROOT),
                )
            } else null

            "clock" -> if (!preferences.clock) null else DashboardInlineItem(
                key, clockFormatter.format(snapshot.clock)
                    .uppercase(Locale.getDefault())
            )

            else -> null
        }
    }
    // Returning before Row means an empty row never takes layout space.
    if (items.isEmpty()) return
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Dispatch order matters: the placeholder keys are checked first, then a non-null
        // activeGear marks the gear strip, and everything else is a plain text row.
        items.forEach { item ->
            if (item.key == "brand_sport") {
                DashboardBrandSport(
                    vehicle = presentation,
                    modifier = Modifier.size(BrandSportWidth, BrandSportHeight),
                )
            } else if (item.key == "brand_logo") {
                DashboardBrandLogo(
                    vehicle = presentation,

                    modifier = Modifier.size(BrandLogoSize),
                )
            } else if (item.activeGear != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The strip is drawn from its own letter list rather than from item.text, with
                    // the active gear at 0.8 alpha and the others at 0.5.
                    listOf("P", "R", "N", "D").forEach { gearText ->
                        MaodouText(
                            text = gearText,
                            color = Color.White.copy(
                                if (gearText == item.activeGear) 0.8f else 0.5f
                            ),
                            fontSize = 22.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = MaodouFonts.numeric,
                            style = MaodouFonts.numericStyle,
                        )
                    }
                }
            } else {
                val isBattery = item.key == "battery"
                // Only the battery row merges its semantics and takes clicks; onBatteryItemClick
                // returns the new toggle value, which is written back to the saveable state.
                Row(
                    modifier = if (isBattery) Modifier.semantics(mergeDescendants = true) {
                        onBatteryPercentSemantics() }
                        .clickable(enabled = item.enabled,
                            onClick = {
                                onBatteryPercentClick(
                                    dashboardPreferences, feedback, batteryPercentState
                                )
                            }) else Modifier,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (isBattery) {
                        // Receives the clamped level, which may be null when only the range is
                        // known.
                        MaodouBatteryIcon(
                            percent = battery,
                            color = batteryColor,
                            modifier = Modifier.size(
                                width = infoHeight * 2.1471665f, height = infoHeight
                            ),
                        )
                    }
                    // Only the battery text takes the warning color, so it changes color along
                    // with the icon.
                    MaodouText(
                        item.text,
                        color = if (isBattery) batteryColor else Color.White.copy(0.8f),
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = MaodouFonts.numeric,
                        style = MaodouFonts.numericStyle,
                    )
                }
            }
        }
    }
}

/**
 * Fixed sizes for the brand images that take the gear slot (logo) or the battery slot (sport
 * decoration).
 */
private val BrandLogoSize = 30.dp

private val BrandSportWidth = 90.dp

private val BrandSportHeight = 30.dp

/*
 * Keeps a boolean flag in Compose state that is seeded once from SharedPreferences, and offers a
 * click handler that flips it, saves it and gives haptic feedback. State and storage agree only
 * while every change goes through that handler. The placeholder composable shows the theme name on
 * a black full-screen box.
 */

// Helpers for the battery-percent toggle in the vehicle info panel and the
// placeholder screen shown when a theme's renderer is not yet available.

private const val PrefBatteryPercent = "vehicle_info_battery_percent"

private fun readBatteryPercent(state: MutableState<Boolean>): Boolean = state.value

private fun writeBatteryPercent(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * A missing key yields false, and preferences are read only here, so later writes made elsewhere
 * never reach this state.
 */
private fun createBatteryPercentState(preferences: SharedPreferences): MutableState<Boolean> =
    mutableStateOf(preferences.getBoolean(PrefBatteryPercent, false))

private fun SemanticsPropertyReceiver.onBatteryPercentSemantics() = Unit

private fun onBatteryPercentClick(
    preferences: SharedPreferences,
    hapticFeedback: HapticFeedback,
    state: MutableState<Boolean>,
) {
    // The flip must come before the save so that the next line reads the new value: true flips to
    // false and false is stored.
    writeBatteryPercent(state, !readBatteryPercent(state))
    // apply() commits the edit asynchronously, so the click handler does not wait on disk.
    preferences.edit().putBoolean(PrefBatteryPercent, readBatteryPercent(state)).apply()
    hapticFeedback.performHapticFeedback(HapticFeedbackType.ContextClick)
}

@Composable
private fun UnsupportedRendererState(theme: DashboardTheme) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // The two text lines sit centered as a group with 8dp between them.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MaodouText(
                theme.displayName,
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // At 0.62 alpha the notice reads as secondary to the full-white theme name above it.
            MaodouText(
                "该主题的 Android 渲染器尚未完成",
                color = Color.White.copy(alpha = 0.62f),
                fontSize = 14.sp,
            )
        }
    }
}

/*
 * Draws a full-width row of floating dashboard controls, with one slot at the start and one or two
 * slots at the end, pushed apart by SpaceBetween. Each slot is a fixed 44 dp box whose content
 * fades in and out over 250 ms as controlsVisible changes. The background picker slot exists only
 * when its callback is non-null. onAction is handed to the first and last slots' content.
 */

@Composable
private fun FloatingDashboardControls(
    controlsVisible: Boolean,
    demoEnabled: Boolean,
    usePortraitInsets: Boolean,
    onOpenBackgroundPicker: (() -> Unit)?,
    onAction: (DashboardRunAction) -> Unit,
) {
    // Read once here because only the first slot's content takes it as a parameter.
    val hapticFeedback = LocalHapticFeedback.current
    // Portrait layouts keep clear of the status bar; landscape uses wider side margins.
    val rowModifier = if (usePortraitInsets)
        Modifier
            .statusBarsPadding()
            .padding(start = 12.dp, top = 12.dp, end = 16.dp)
    else
        Modifier.padding(start = 56.dp, top = 20.dp, end = 56.dp)
    Row(
        modifier = Modifier.fillMaxWidth().then(rowModifier),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The box keeps its 44 dp size while its content is faded out, so the slots do not
            // shift when the controls hide.
            Box(
                modifier = Modifier.size(44.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The same 250 ms tween is used in every slot, so all controls fade together when
                // controlsVisible flips.
                androidx.compose.animation.AnimatedVisibility(
                    visible = controlsVisible,
                    enter = fadeIn(tween(250)),
                    exit = fadeOut(tween(250)),
                ) {
                    floatingDashboardBackButton(
                        feedback = hapticFeedback,
                        onAction = onAction,
                    )
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // When no picker callback is given, the slot is left out entirely and the end group
            // shrinks by 44 dp plus the 12 dp gap.
            if (onOpenBackgroundPicker != null) {
                Box(
                    modifier = Modifier.size(44.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    androidx.compose.animation.AnimatedVisibility(
                        visible = controlsVisible,
                        enter = fadeIn(tween(250)),
                        exit = fadeOut(tween(250)),
                    ) {
                        floatingDashboardBackgroundButton(
                            onNext = onOpenBackgroundPicker,
                        )
                    }
                }
            }

            // This slot is always present, so it stays at the far end whether or not the picker
            // slot is shown.
            Box(
                modifier = Modifier.size(44.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                androidx.compose.animation.AnimatedVisibility(
                    visible = controlsVisible,
                    enter = fadeIn(tween(250)),
                    exit = fadeOut(tween(250)),
                ) {
                    floatingDashboardThemeButton(
                        onAction = onAction,
                    )

                }
            }
        }
    }
}

/*
 * Builds the floating controls of the dashboard run screen and turns each tap into a
 * DashboardRunAction passed to the caller's onAction callback, so these functions keep no state of
 * their own. The tap handlers here fire a ContextClick haptic before the callback runs. The back,
 * background and theme buttons are extensions on AnimatedVisibilityScope, so they can only be
 * called inside an animated visibility block.
 */

// Floating dashboard controls: back button, demo toggle, background picker and theme picker.

@Composable
private fun AnimatedVisibilityScope.floatingDashboardBackButton(
    feedback: HapticFeedback,
    onAction: (DashboardRunAction) -> Unit
) {
    // An icon-only back button: the haptic fires first, then Exit is sent.
    MaodouBackButton(

        onClick = {
            feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
            onAction(DashboardRunAction.Exit)
        }
    )
}

/**
 * A plain function, not a composable, so any click handler can call it; it adds no haptic of its
 * own.
 */
private fun toggleDemoPlayback(
    onAction: (DashboardRunAction) -> Unit
) {
    onAction(DashboardRunAction.ToggleDemoPlayback)
}

@Composable
private fun AnimatedVisibilityScope.floatingDashboardBackgroundButton(
    onNext: () -> Unit
) {
    // onNext is passed straight through, so the background button decides when it runs.
    NavigationDashboardBackgroundButton(onNext)
}

@Composable
private fun AnimatedVisibilityScope.floatingDashboardThemeButton(
    onAction: (DashboardRunAction) -> Unit
) {
    // Wraps OpenThemeCatalog in the no-argument onClick that the picker button expects.
    DashboardThemePickerButton(
        onClick = { onAction(DashboardRunAction.OpenThemeCatalog) }
    )
}

@Composable
private fun DashboardThemePickerButton(
    onClick: () -> Unit
) {
    // Read during composition, because the click lambda runs later, outside composition, where
    // composition locals cannot be read.
    val feedback = LocalHapticFeedback.current
    // Clip comes before border and clickable, so the ripple and the touch area follow the 44dp
    // circle rather than a square.
    MaodouFrostedGlass(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .border(0.5.dp, MaodouColors.subtleBorder, CircleShape)
            .clickable(role = Role.Button, onClick = {
                feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                onClick()
            })
            .semantics { contentDescription = "选择主题" },
        null,
        contentAlignment = Alignment.Center
    ) {
        // The description is null because the semantics on the circle already give the button its
        // label, so the label is not announced twice.
        Icon(
            Icons.Filled.Tune,
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier.size(24.dp)
        )
    }
}

@Composable
private fun DashboardControlLabel(
    text: String,
    onClick: () -> Unit
) {
    val feedback = LocalHapticFeedback.current
    // A pill shape: a 22dp radius is half of the 44dp height, so both ends are full semicircles.
    Box(
        modifier = Modifier
            .height(44.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Color.Black.copy(alpha = 0.36f))
            .border(1.dp, Color.White.copy(alpha = 0.22f), RoundedCornerShape(22.dp))
            .clickable {
                // The haptic fires before onClick, so feedback comes even if the action changes
                // the screen.
                feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                onClick()
            }
            .padding(horizontal = 17.dp),
        contentAlignment = Alignment.Center
    ) {
        MaodouText(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/*
 * Draws two dashboard overlays from a ThemeDataSnapshot: a small dot whose colour fades to match
 * the resolved vehicle Bluetooth status, and turn-signal effects that blink while either signal is
 * on. Each turn-signal entry point keeps a bright flag that a coroutine flips every 367 ms, keyed
 * on the two signal flags. It passes that flag to a shared layer composable. That composable sizes
 * edge gradient bars from a 1042:260 box and places one arrow marker per side, with smaller arrows
 * and padding in compact preview mode.
 */

@Composable
private fun ConnectionStatusDot(snapshot: ThemeDataSnapshot, modifier: Modifier = Modifier) {
    val status = resolveDashboardBluetoothStatus(snapshot)
    val targetColor =
        when (status) {
            DashboardBluetoothStatus.CONNECTED -> MaodouColors.greenAccent
            // Stale reuses the connected green at half alpha, so it reads as weaker than a live
            // connection.
            DashboardBluetoothStatus.STALE -> MaodouColors.greenAccent.copy(alpha = 0.5f)
            DashboardBluetoothStatus.CONNECTING -> MaodouColors.orangeAccent
            DashboardBluetoothStatus.DISCONNECTED -> MaodouColors.danger
        }
    // The colour moves toward the new target over 300 ms rather than jumping, and reading
    // color.value in background redraws the dot on each animation frame.
    val color = animateColorAsState(targetColor, tween(300), label = "vehicleBluetoothStatus")
    Box(
        modifier
            .size(8.dp)
            .clip(CircleShape)
            .background(color.value)
            .semantics(mergeDescendants = false) {
                contentDescription = "车辆蓝牙状态"
                stateDescription = status.description
            },
    )
}

@Composable
private fun DashboardTurnSignalEffects(snapshot: ThemeDataSnapshot) {
    // A null flag counts as off.
    val leftActive = snapshot.leftTurnSignalActive == true
    val rightActive = snapshot.rightTurnSignalActive == true
    // When both signals are off, no state or effect is created, so the next activation starts
    // again from bright.
    if (!leftActive && !rightActive) return
    // Keying on both flags resets to bright whenever either signal turns on or off.
    val bright = remember(leftActive, rightActive) { mutableStateOf(true) }
    LaunchedEffect(leftActive, rightActive) {
        // The captured flags cannot change inside this effect, and at least one is true here, so
        // the loop runs until the effect is cancelled by a key change or by leaving composition.
        while (leftActive || rightActive) {
            // Each 367 ms wait is half a blink, so one full on/off cycle takes 734 ms.
            delay(367L)
            bright.value = !bright.value
        }
    }
    DashboardTurnSignalLayers(
        leftActive = leftActive,
        rightActive = rightActive,
        bright = bright.value,
        compactPreview = false,
    )
}

@Composable
internal fun DashboardTurnSignalPreviewEffects(snapshot: ThemeDataSnapshot) {
    val leftActive = snapshot.leftTurnSignalActive == true
    val rightActive = snapshot.rightTurnSignalActive == true
    if (!leftActive && !rightActive) return
    val bright = remember(leftActive, rightActive) { mutableStateOf(true) }
    LaunchedEffect(leftActive, rightActive) {
        // This loop runs until the coroutine is cancelled.
        while (isActive) {
            delay(367L)
            bright.value = !bright.value
        }
    }
    DashboardTurnSignalLayers(
        leftActive = leftActive,
        rightActive = rightActive,
        bright = bright.value,
        compactPreview = true,
    )
}

@Composable
private fun DashboardTurnSignalLayers(leftActive: Boolean, rightActive: Boolean, bright: Boolean, compactPreview: Boolean) {
    val colors = MaodouColors
    val color = if (bright) colors.dashboardTurnSignalBright else colors.dashboardTurnSignalDim
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The width is maxWidth capped at maxHeight / ratio, the widest 1042:260 box that fits.
        // For example, a 200 dp height caps the width at about 801.5 dp, giving 288.5 dp side
        // bars.
        val ratio = 260f / 1042f
        val width = if (maxWidth > maxHeight / ratio) maxHeight / ratio else maxWidth
        val side = width * 0.36f
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            // The left bar fades from the 74% alpha colour to transparent toward the centre and
            // rounds its inner corners. The right bar mirrors it.
            Box(Modifier.height(width * 0.42f).width(side).background(Brush.horizontalGradient(listOf(color.copy(alpha = 0.74f), Color.Transparent)), RoundedCornerShape(topEnd = 18.dp, bottomEnd = 18.dp)))
            // The weighted spacer pushes the two bars to opposite edges.
            Spacer(Modifier.weight(1f))
            Box(Modifier.height(width * 0.42f).width(side).background(Brush.horizontalGradient(listOf(Color.Transparent, color.copy(alpha = 0.74f))), RoundedCornerShape(topStart = 18.dp, bottomStart = 18.dp)))
        }
        // Both bars blink whenever either signal is on, and only the arrows show the direction.
        DashboardTurnSignalMarker(leftActive, Icons.Filled.KeyboardArrowLeft, color, Alignment.CenterStart, compactPreview)
        DashboardTurnSignalMarker(rightActive, Icons.Filled.KeyboardArrowRight, color, Alignment.CenterEnd, compactPreview)
    }
}

@Composable
private fun BoxScope.DashboardTurnSignalMarker(active: Boolean, icon: androidx.compose.ui.graphics.vector.ImageVector, color: Color, alignment: Alignment, compactPreview: Boolean) {
    // Both markers share one test tag, and AnimatedVisibility animates each arrow in or out as its
    // side's flag changes.
    androidx.compose.animation.AnimatedVisibility(active, Modifier.align(alignment).padding(horizontal = if (compactPreview) 7.dp else 34.dp).testTag(DASHBOARD_TURN_SIGNAL_MARKER_TAG)) {
        Icon(icon, "转向方向", tint = color, modifier = Modifier.size(if (compactPreview) 14.dp else 32.dp))
    }
}

/*
 * Draws two dashboard overlays: turn-signal glows along the left and right edges, and a swipe hint
 * that shows a hand image with two curved arrows above it. The hint's visibility, its arrow
 * visibility and the hand's vertical offset are state that dashboardThemeSwipeHintLoop drives
 * through callbacks and an Animatable, and the composable only reads that state. A
 * shared-preferences flag records that the hint has been shown.
 */

/**
 * Each side's strip is drawn only while its flag is set, so both strips can show at once, and they
 * share one width and one accent colour.
 */
@Composable
private fun DashboardTurnSignalLayers(
  narrowWindow: Boolean,
  leftOn: Boolean,
  accent: Color,
  rightOn: Boolean,
  modifier: Modifier = Modifier
) {
  BoxWithConstraints(modifier = modifier) {
    // Edge glow width scales with the shorter side of the available space.
    val minSide = min(maxWidth.value, maxHeight.value)
    // For example, if the shorter side is 400, a narrow window gives 400*0.12=48, under the 56
    // cap, so 48dp. A wide window gives 400*0.14=56, inside 48..88, so 56dp. A shorter side of 800
    // in a wide window gives 112, which is clamped to 88dp.
    val width =
      if (narrowWindow) {
        min(minSide * 0.12f, 56f).dp
      } else {
        (minSide * 0.14f).coerceIn(48f, 88f).dp
      }
    // The gradient runs from the accent colour at the screen edge to transparent toward the
    // centre, so the glow fades inward.
    if (leftOn) {
      Box(
        modifier =
          Modifier
            .fillMaxHeight()
            .width(width)
            .align(Alignment.CenterStart)
            .background(
              brush =
                Brush.horizontalGradient(
                  colors =
                    listOf(
                      accent,
                      Color.Transparent
                    )
                )
            )
      )
    }
    // The colours are reversed from the left strip so this glow also starts at the outer edge and
    // fades toward the centre.
    if (rightOn) {
      Box(
        modifier =
          Modifier
            .fillMaxHeight()
            .width(width)
            .align(Alignment.CenterEnd)
            .background(
              brush =
                Brush.horizontalGradient(
                  colors =
                    listOf(
                      Color.Transparent,
                      accent
                    )
                )
            )
      )
    }
  }
}

private const val THEME_SWIPE_HINT_SHOWN_KEY = "theme_swipe_hint_shown"

/**
 * Writes the flag only when it is not already true, so repeat calls cause no extra writes; apply()
 * stores the value asynchronously.
 */
internal fun SharedPreferences.recordThemeSwipeHintShown() {
  if (!getBoolean(THEME_SWIPE_HINT_SHOWN_KEY, false)) {
    edit().putBoolean(THEME_SWIPE_HINT_SHOWN_KEY, true).apply()
  }
}

@Composable
private fun DashboardThemeSwipeHint(
  preferences: SharedPreferences,
  modifier: Modifier = Modifier
) {
  val visibleState = remember { mutableStateOf(false) }
  val arrowVisibleState = remember { mutableStateOf(true) }
  val visible by visibleState
  val arrowVisible by arrowVisibleState
  // The initial value of 16 is read as dp in the offset below, so the hand starts 16dp lower than
  // its layout position.
  val handYOffset = remember { Animatable(16f) }
  val lifecycle = LocalLifecycleOwner.current.lifecycle

  // repeatOnLifecycle starts the loop each time the screen reaches RESUMED and cancels it when the
  // screen drops below that state. A new preferences or lifecycle object restarts the effect.
  LaunchedEffect(preferences, lifecycle) {
    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
      dashboardThemeSwipeHint(
        preferences = preferences,
        translation = handYOffset,
        visible = visibleState,
        arrowVisible = arrowVisibleState
      )

    }
  }

  // handYOffset.value is read here, so every animation frame of the Animatable moves the whole
  // hint, arrows included.
  AnimatedVisibility(
    visible = visible,
    modifier = modifier
      .offset(y = handYOffset.value.dp)
      .testTag("dashboard-theme-swipe-hint")
  ) {
    Box(modifier = Modifier.size(200.dp)) {
      Image(
        painter = painterResource(R.drawable.theme_swipe_hand),
        contentDescription = null,
        modifier = Modifier
          .size(168.dp)
          .align(Alignment.BottomCenter),
        contentScale = ContentScale.Fit
      )
      AnimatedVisibility(
        visible = arrowVisible,
        modifier = Modifier
          .align(Alignment.TopStart)
          .offset(x = 13.dp, y = (-8).dp)
      ) {
        Canvas(
          modifier = Modifier.size(58.dp)
        ) {
          val cx = size.width / 2f
          val cy = size.height / 2f
          // The radius is 36% of the 58dp canvas, so the arcs and arrowheads stay inside the
          // canvas with margin.
          val r = size.minDimension * 0.36f
          val oval = Size(r * 2f, r * 2f)
          // Builds a triangle pointing away from the centre at the given angle. Its tip sits at
          // 0.72r, its base is 0.38r closer to the centre, and the base spans 0.14r on each side
          // of the radial line. Angles follow the canvas convention: degrees clockwise from the
          // positive x-axis, with y pointing down.
          fun arrowTriangle(angleDeg: Float): Path {
            val rad = Math.toRadians(angleDeg.toDouble())
            val tipX = cx + (r * 0.72f) * cos(rad).toFloat()
            val tipY = cy + (r * 0.72f) * sin(rad).toFloat()
            val len = r * 0.38f
            val ax = tipX - len * cos(rad).toFloat()
            val ay = tipY - len * sin(rad).toFloat()
            val perp = rad + PI / 2.0
            val hw = r * 0.14f
            val bx1 = ax + hw * cos(perp).toFloat()
            val by1 = ay + hw * sin(perp).toFloat()
            val bx2 = ax - hw * cos(perp).toFloat()
            val by2 = ay - hw * sin(perp).toFloat()
            return Path().apply {
              moveTo(tipX, tipY)
              lineTo(bx1, by1)
              lineTo(bx2, by2)
              close()
            }
          }

          // The two arcs each sweep 45 degrees and sit opposite each other, at 240–285 and 60–105.
          // The arrowheads at 285 and 75 fall within these angle ranges.
          drawArc(
            color = Color.White.copy(alpha = 0.9f),
            startAngle = 240f,
            sweepAngle = 45f,
            useCenter = false,
            topLeft = Offset(cx - r, cy - r),
            size = oval,
            style = Stroke(width = 3.5f.dp.toPx(), cap = StrokeCap.Round)
          )
          drawArc(
            color = Color.White.copy(alpha = 0.9f),
            startAngle = 60f,
            sweepAngle = 45f,
            useCenter = false,
            topLeft = Offset(cx - r, cy - r),
            size = oval,
            style = Stroke(width = 3.5f.dp.toPx(), cap = StrokeCap.Round)
          )
          drawPath(
            path = arrowTriangle(285f),
            color = Color.White.copy(alpha = 0.9f)
          )
          drawPath(
            path = arrowTriangle(75f),
            color = Color.White.copy(alpha = 0.9f)
          )
        }
      }
    }
  }
}

/*
 * Renders the full-screen black overlay that covers the dashboard while it is loading, waiting for
 * location permission, failed or empty. The access prompt is checked first, then the overlay hides
 * itself whenever the theme is visible, and only otherwise does the run phase pick the content.
 * Buttons never change state themselves: each reports a DashboardRunAction through onAction, so
 * the caller owns every transition.
 */

// Overlay drawn over the dashboard for phases that are not showing a theme.
@Composable
private fun DashboardPhaseOverlay(
    state: DashboardRunUiState,
    onAction: (DashboardRunAction) -> Unit,
) {
    // The access prompt replaces the overlay completely, and the early return keeps the black box
    // from also being drawn over it.
    if (dashboardAccessPromptVisible(state.phase)) {
        DashboardAccessPrompt(state, onAction)
        return
    }
    // Nothing is drawn while the theme is visible, so the live dashboard stays uncovered;
    // visibility depends on both the phase and the snapshot's presentation source.
    if (dashboardThemeVisible(state.phase, state.snapshot.presentationSource)) {
        return
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (state.phase) {
                DashboardRunPhase.LOADING -> DashboardDrivingLoadingIndicator()
                DashboardRunPhase.LOCATION_PERMISSION_REQUIRED -> {
                    OverlayTitle("需要定位权限", state.message)
                    OverlayAction("允许定位") { onAction(DashboardRunAction.RequestLocationPermission) }
                    OverlayAction("退出") { onAction(DashboardRunAction.Exit) }
                }

                DashboardRunPhase.ERROR -> {
                    OverlayTitle("仪表加载失败", state.message)
                    OverlayAction("重试") { onAction(DashboardRunAction.Retry) }
                    OverlayAction("选择主题") { onAction(DashboardRunAction.OpenThemeCatalog) }
                }

                DashboardRunPhase.EMPTY -> {
                    OverlayTitle("暂无仪表数据", state.message)
                    // Retry appears only when the state marks the failure as retryable, while exit
                    // is always offered so this screen never leaves the user without a button.
                    if (state.retryable) {
                        OverlayAction("重试") { onAction(DashboardRunAction.Retry) }
                    }
                    OverlayAction("退出") { onAction(DashboardRunAction.Exit) }
                }

                // If one of these phases reaches this point, the user sees only a black screen
                // with no text or buttons.
                DashboardRunPhase.AUTHORIZATION_REQUIRED,
                DashboardRunPhase.MEMBERSHIP_REQUIRED,
                DashboardRunPhase.READY -> Unit
            }
        }
    }
}

/**
 * The spinner and caption are emitted as siblings, so the caller's Column stacks them with its 14
 * dp spacing.
 */
@Composable
private fun DashboardDrivingLoadingIndicator() {
    CircularProgressIndicator(
        modifier = Modifier.size(28.dp),
        color = Color.White,
        strokeWidth = 2.dp,
    )
    MaodouText(
        text = "正在准备驾驶仪表",
        color = Color.White,
        fontSize = 16.sp,
    )
}

/*
 * Draws two pieces of the dashboard run screen: a tappable pill at the bottom that asks the user
 * to get access, and a title with an optional softer subtitle. The pill reads a
 * DashboardRunUiState and turns a tap into one DashboardRunAction through the onAction callback.
 * It never changes state itself.
 */

/**
 * Only state.phase, state.offerAuthorizationBenefit and state.message are read, so changes to
 * other state fields do not change what the pill does.
 */
@Composable
private fun DashboardAccessPrompt(
    state: DashboardRunUiState,
    onAction: (DashboardRunAction) -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    // The Box fills the screen, stays above the navigation bar and pins the pill to the bottom
    // center.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 30.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // widthIn before fillMaxWidth caps the pill at 500dp, so on a 900dp-wide screen it is
        // 500dp wide and centered. clickable comes before the inner 24dp padding, so taps on the
        // padded edges also count.
        Row(
            modifier = Modifier
                .widthIn(max = 500.dp)
                .fillMaxWidth()
                .height(50.dp)
                .maodouGlassCard(shape = RoundedCornerShape(25.dp))
                .clickable(
                    role = Role.Button,
                    onClick = remember(haptic, onAction, state) {
                        {
                            // The haptic tick fires before the action is sent, so the user still
                            // feels the tap if the callback leaves the screen.
                            haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                            // Missing authorization opens the authorization flow, otherwise membership.
                            onAction(
                                if (state.phase == DashboardRunPhase.AUTHORIZATION_REQUIRED) {
                                    // The benefit flag from the state is passed with the action as
                                    // it is.
                                    DashboardRunAction.OpenAuthorization(state.offerAuthorizationBenefit)
                                } else {
                                    DashboardRunAction.OpenMembership
                                },
                            )
                        }
                    },
                )
                .padding(horizontal = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // contentDescription is null because the icon is only decoration next to the text.
            Image(
                painter = painterResource(R.drawable.vehicle_control_lock_vector),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                colorFilter = ColorFilter.tint(Color.White),
            )
            // A null message falls back to fixed text. Long text is cut to one line with an
            // ellipsis so the 50dp pill keeps its height.
            MaodouText(
                text = state.message ?: "请先完成授权",
                color = Color.White,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * Emits its texts without a container, so the caller's layout places them.
 */
@Composable
private fun OverlayTitle(
    title: String,
    message: String?,
) {
    MaodouText(
        text = title,
        color = Color.White,
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
    )
    // A null message shows the title alone, with no empty gap.
    if (message != null) {
        MaodouText(
            text = message,
            color = Color.White.copy(alpha = 0.68f),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/*
 * Composables for a full-screen dashboard run. A pill-shaped overlay button gives haptic feedback
 * and then runs its action. While active, the host effect keeps the screen on, darkens and hides
 * the system bars, and releases the lease and restores the navigation-bar appearance on dispose.
 * The runtime effect calls an activation callback on each resume when analytics conditions hold,
 * and hands data-lease setup and teardown to runtimeEffectsDisposable.
 */

@Composable
private fun OverlayAction(label: String, onClick: () -> Unit) {
    val haptic = LocalHapticFeedback.current
    val modifier = Modifier
        .width(180.dp)
        .height(44.dp)
        .clip(RoundedCornerShape(22.dp))
        .background(Color.White.copy(alpha = 0.14f))
        .border(1.dp, Color.White.copy(alpha = 0.22f), RoundedCornerShape(22.dp))
        .clickable {
            // The feedback is issued before the callback runs.
            haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
            onClick()
        }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        MaodouText(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun DashboardHostEffects(active: Boolean, showStatusBar: Boolean = false) {
    val context = LocalContext.current
    // Keyed on context so the lookup reruns only when the context changes; a null result makes the
    // effect below do nothing.
    val activity = remember(context) { context.findDashboardActivity() }
    // A change in any key disposes the previous setup, releasing the lease and restoring the
    // appearance, before applying it again.
    DisposableEffect(activity, active, showStatusBar) {
        if (active && activity != null) {
            val window = activity.window
            val keepScreenOn = KeepScreenOnWindowLease.acquire(window)
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)
            // Captured before the overrides below so onDispose can put it back.
            val previousAppearance = insetsController.isAppearanceLightNavigationBars
            // Hidden bars reappear briefly on a swipe instead of staying shown.
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            insetsController.isAppearanceLightStatusBars = false
            insetsController.isAppearanceLightNavigationBars = false
            // Optionally keep the status bar; navigation bars are always hidden.
            if (showStatusBar) {
                insetsController.show(WindowInsetsCompat.Type.statusBars())
                insetsController.hide(WindowInsetsCompat.Type.navigationBars())
            } else {
                insetsController.hide(WindowInsetsCompat.Type.systemBars())
            }
            // Runs when the screen becomes inactive, leaves composition or gets new keys.
            onDispose {
                keepScreenOn.close()
                insetsController.isAppearanceLightNavigationBars = previousAppearance
            }
        } else {
            // Nothing was acquired, so there is nothing to undo.
            onDispose {}
        }
    }
}

@Composable
private fun DashboardRuntimeEffects(
    themeId: String?,
    active: Boolean,
    dataLeaseEnabled: Boolean,
    requirements: Set<ThemeDataRequirement>,
    analyticsHostVisible: Boolean,
    onLiveRuntimeActivated: () -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The running coroutine always calls the latest lambda, and a new lambda from the caller does
    // not restart it.
    val currentActivation = rememberUpdatedState(onLiveRuntimeActivated)
    // All four must hold; for example, an empty requirements set keeps it false, so no activation
    // happens.
    val analyticsOwnerActive = active &&
        analyticsHostVisible &&
        dataLeaseEnabled &&
        requirements.isNotEmpty()
    // While analytics is active, activation runs each time the lifecycle reaches RESUMED.
    LaunchedEffect(lifecycleOwner, analyticsOwnerActive, themeId) {
        if (analyticsOwnerActive) {
            // Suspends until the effect is cancelled. The block runs each time the lifecycle
            // reaches RESUMED, so returning from a pause calls activation again.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                currentActivation.value()
            }
        }
    }
    DisposableEffect(lifecycleOwner, active, dataLeaseEnabled, requirements, themeId) {
        // Passes the DisposableEffectScope so the helper can build the onDispose result itself.
        runtimeEffectsDisposable(active, dataLeaseEnabled, requirements, lifecycleOwner, themeId, this)
    }
}

// Holds a theme data subscription for the requirements while the screen is resumed.
private fun runtimeEffectsDisposable(
    active: Boolean,
    dataLeaseEnabled: Boolean,
    requirements: Set<ThemeDataRequirement>,
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    themeId: String?,
    scope: androidx.compose.runtime.DisposableEffectScope,
): androidx.compose.runtime.DisposableEffectResult {
    if (!active || !dataLeaseEnabled || requirements.isEmpty()) return scope.onDispose {}
    var subscription: com.telnovel.tesla.data.ThemeDataSubscription? = null
    fun startLease() {
        if (subscription == null) subscription = DashboardThemeDataSubscriptions.coordinator.subscribe(requirements)
    }
    fun stopLease() {
        subscription?.close()
        subscription = null
    }
    val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> startLease()
            Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> stopLease()
            else -> Unit
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) startLease()
    return scope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        stopLease()
    }
}


/*
 * Works out which kinds of live data a dashboard theme needs, tracks the system battery saver
 * state for Compose, and converts speeds and ranges between kilometres and miles.
 * dashboardRequirements turns a theme id and the user's screen-info toggles into a set of data
 * requirements. dashboardRuntimeRequirements builds on that set, always adding signals and adding
 * navigation while phone navigation is active. The composable helpers keep their state in
 * remembered objects keyed on the application context. The preview feeds a fixed demo snapshot
 * into the run content.
 */

/**
 * Known ids map to fixed or toggle-driven sets. A null or unknown id falls to the else branch,
 * which takes every requirement except LOCATION_LOCALITY and PHONE_BATTERY.
 */
fun dashboardRequirements(themeId: String?, screenInfo: ScreenInfoPreferences): Set<ThemeDataRequirement> {
    val requirements = mutableSetOf<ThemeDataRequirement>()
    when (themeId) {
        "simple" -> {
            requirements += SPEED
            requirements += SIGNALS
            requirements += WEATHER
            // One vehicle feed serves all three toggles. For example, battery off, range
            // achievement off and gear on still adds VEHICLE, and all three off leaves it out.
            if (screenInfo.battery || screenInfo.rangeAchievement || screenInfo.gear) {
                requirements += VEHICLE
            }
            if (screenInfo.clock) {
                requirements += CLOCK
            }
            if (screenInfo.altitude) {
                requirements += LOCATION
            }
        }
        "red-ring-dashboard" -> requirements += getRedRingDashboardRequirements()
        "blue-orbit-dashboard" -> requirements += BlueOrbitDashboardRequirements
        "golden-dunes" -> requirements += GoldenDunesDashboardRequirements
        "ivory-scale" -> requirements += IvoryScaleDashboardRequirements
        "ravine" -> requirements += RavineDashboardRequirements
        "dual-dial-dashboard" -> requirements += setOf(SPEED, VEHICLE, CURRENT_TRIP, LOCATION, NAVIGATION)
        "lunar-rover" -> requirements += setOf(SPEED, VEHICLE, LOCATION, NAVIGATION)
        "navigation-dashboard" -> {
            requirements += setOf(SPEED, LOCATION, VEHICLE, NAVIGATION, SIGNALS)
            // The music card is the only optional extra for this theme. With it off, no media data
            // is requested.
            if (screenInfo.musicCard) {
                requirements += MEDIA
            }
        }
        "neon-horizon" -> requirements += NeonHorizonRequirements
        "neon-terrain" -> requirements += NeonTerrainRequirements
        "lightspeed" -> requirements += LightspeedDashboardRequirements
        "music-dual-dial-dashboard" -> requirements += MusicDualDialDashboardRequirements
        "native-music" -> requirements += NativeMusicDashboardRequirements
        else -> requirements += ThemeDataRequirement.entries - ThemeDataRequirement.LOCATION_LOCALITY - ThemeDataRequirement.PHONE_BATTERY
    }
    // Because the result is a set, a requirement added twice appears only once.
    return requirements
}

fun dashboardRuntimeRequirements(
    themeId: String?,
    screenInfo: ScreenInfoPreferences,
    phoneNavigationActive: Boolean = false
): Set<ThemeDataRequirement> = buildSet {
    // The theme's own set is the base, so every theme-specific rule above still applies at
    // runtime.
    addAll(dashboardRequirements(themeId, screenInfo))
    // SIGNALS is added for every theme, even ones whose base set lacks it. For example,
    // "lunar-rover" becomes SPEED, VEHICLE, LOCATION, NAVIGATION, SIGNALS.
    add(ThemeDataRequirement.SIGNALS)
    if (phoneNavigationActive) add(ThemeDataRequirement.NAVIGATION)
}

@Composable
private fun rememberDashboardPowerSaveMode(): Boolean {
    val context = LocalContext.current.applicationContext
    val powerManager = remember(context) { context.getSystemService(PowerManager::class.java) }
    // The initial value is read right away, so the first frame is correct before any broadcast
    // arrives. A missing PowerManager counts as saver off.
    val active = remember(powerManager) { mutableStateOf(powerManager?.isPowerSaveMode == true) }
    DisposableEffect(context, powerManager) {
        // Without a manager there is nothing to watch, so no receiver is registered and disposal
        // does nothing.
        if (powerManager == null) return@DisposableEffect onDispose { }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The current mode is re-read from the manager on each broadcast, so the state
                // always matches the system value.
                active.value = powerManager.isPowerSaveMode
            }
        }
        // The ContextCompat call chooses the right registration form for the API level. The
        // power-save broadcast comes from the system, so it still arrives with the not-exported
        // flag.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Unregistering when the effect leaves or its keys change stops the receiver from
        // outliving the composition.
        onDispose { context.unregisterReceiver(receiver) }
    }
    return active.value
}

/**
 * Follows the baseContext chain until it reaches an Activity. It returns null when the chain ends
 * in a context that is neither an Activity nor a ContextWrapper.
 */
private tailrec fun Context.findDashboardActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findDashboardActivity()
    else -> null
}

fun convertSpeed(kilometersPerHour: Double, speedUnit: SpeedUnitPreference): Double = when (speedUnit) {
    SpeedUnitPreference.KILOMETERS_PER_HOUR -> kilometersPerHour
    // Multiplies by the km-to-mile factor, so 100 km/h becomes about 62.14 mph.
    SpeedUnitPreference.MILES_PER_HOUR -> kilometersPerHour * KILOMETERS_TO_MILES
}

private fun speedUnitLabel(speedUnit: SpeedUnitPreference): String = when (speedUnit) {
    SpeedUnitPreference.KILOMETERS_PER_HOUR -> "km/h"
    SpeedUnitPreference.MILES_PER_HOUR -> "mph"
}

private fun formatVehicleRange(kilometers: Double, unit: SpeedUnitPreference): String = when (unit) {
    SpeedUnitPreference.KILOMETERS_PER_HOUR -> "${kilometers.roundToInt()} km"
    // For example, 386 km × 0.6213711922 ≈ 239.85, which is shown as "240 mi". roundToInt throws
    // on NaN input.
    SpeedUnitPreference.MILES_PER_HOUR -> "${(kilometers * KILOMETERS_TO_MILES).roundToInt()} mi"
}

@Composable
private fun DashboardRunPreview() {
    // remember keeps the demo snapshot the same across recompositions. Its fixed instants keep the
    // displayed time steady.
    val snapshot = remember {
        PreviewThemeDataRepository().themeData.value.copy(
            presentationSource = PresentationSource.DEMO,
            vehicleDataAvailable = true,
            vehicleBluetoothConnected = true,
            batteryPercent = 78,
            rangeKilometers = 386.0,
            gear = "D",
            media = MediaSnapshot("告白气球", "周杰伦", playing = true),
            updatedAt = Instant.parse("2026-09-22T06:28:00Z"),
            clock = Instant.parse("2026-09-22T06:28:00Z")
        )
    }
    MaodouTheme {
        // The READY phase with every screen-info toggle on shows the navigation dashboard with all
        // optional cards. Only the first built-in theme is passed in the themes list.
        DashboardRunContent(
            state = DashboardRunUiState(
                phase = DashboardRunPhase.READY,
                requestedThemeId = "navigation-dashboard",
                themes = listOf(BuiltInDashboardThemes.all.first()),
                snapshot = snapshot,

                speedUnit = SpeedUnitPreference.KILOMETERS_PER_HOUR,
                screenInfo = ScreenInfoPreferences(
                    true,
                    true,
                    true,
                    true,
                    true,
                    true,
                    true,
                    listOf("altitude", "battery", "gear", "clock", "range_achievement")
                )
            ),
            onAction = {}
        )
    }
}

/*
 * Connects dashboard run state to the map, web and navigation dashboard renderers. Each composable
 * reads fields from DashboardRunUiState and passes them on, adding remembered callbacks: one
 * stores reported map bitmaps in state owned by the caller, and one logs web runtime errors and
 * then exits. The navigation dashboard gets a background repository, observes its state, loads the
 * selected background, and then lays out its content inside a full-size BoxWithConstraints.
 */

/**
 * Draws the map canvas and stores each reported bitmap as an ImageBitmap in mapImageBitmap, so the
 * caller can read it.
 */
@Composable
private fun BoxScope.dashboardMapContent(
    snapshot: ThemeDataSnapshot,
    mapKey: String,
    active: Boolean,
    state: DashboardRunUiState,
    mapImageBitmap: MutableState<ImageBitmap?>,
) {
    val speedUnit = state.speedUnit

    DashboardMapCanvas(
        snapshot,
        mapKey,
        active,
        speedUnit,
        // The map bitmap is only captured on API 31 and newer.
        onBackdropSnapshot = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Keying on mapImageBitmap keeps one callback instance across recompositions, and a
            // new state object gets a new callback.
            remember(mapImageBitmap) {
                { bitmap: Bitmap ->
                    mapImageBitmap.value = bitmap.asImageBitmap()
                }
            }
        } else {
            // With no callback below API 31, mapImageBitmap keeps its previous value.
            null
        },
    )
}

@Composable
private fun webV2DashboardContent(
    state: DashboardRunUiState,
    theme: DashboardTheme,
    active: Boolean,
    onAction: (DashboardRunAction) -> Unit,
    mapKey: String,
    mapSnapshot: ThemeDataSnapshot,
    mapActive: Boolean,
    direction: DashboardDirection,
) {
    // This is null when no package is mapped to the theme id.
    val webPackage = state.webPackages[theme.id]
    // The null check stops a theme without a package key from matching a null default key.
    val isDefaultWebPackage = state.defaultWebPackageKey == theme.webV2PackageKey && theme.webV2PackageKey != null
    val onInstalledWebReleaseMissing = state.onInstalledWebReleaseMissing
    val resolvedSnapshot = state.snapshot
    val speedUnit = state.speedUnit
    val dataIdentity = state.dataIdentity
    // Any web runtime error is logged as a warning and ends the run with Exit.
    val onRuntimeError = remember(onAction) {
        { message: String ->
            Log.w("WebDashboardV2", message)
            onAction(DashboardRunAction.Exit)
        }
    }
    WebV2DashboardTheme(
        theme = theme,
        snapshot = resolvedSnapshot,
        speedUnit = speedUnit,
        active = active,
        onFailure = onRuntimeError,
        identityKey = dataIdentity,
        mapKey = mapKey,
        mapSnapshot = mapSnapshot,
        packageDescriptor = webPackage,
        selectedForDriving = mapActive,
        drivingDirection = direction,
        requiresCurrentRelease = isDefaultWebPackage,
        onInstalledReleaseMissing = onInstalledWebReleaseMissing,

    )
}

/**
 * mapActive and mapSnapshot default to active and state.snapshot, so the map follows the dashboard
 * unless the caller overrides them.
 */
@Composable
fun NavigationDashboardTheme(
    state: DashboardRunUiState,
    mapKey: String,
    active: Boolean,
    overlayControlsVisible: Boolean,
    selectedBackgroundId: String,
    onAddressSearch: () -> Unit,
    mapActive: Boolean = active,
    mapSnapshot: ThemeDataSnapshot = state.snapshot,
) {
    val context = LocalContext.current
    // Keyed on the application context, so one repository instance survives recompositions.
    val backgroundRepository = remember(context.applicationContext) {
        PageBackgroundRuntime.repository(context.applicationContext)
    }
    val backgroundState by backgroundRepository.state.collectAsState()
    // refresh runs once per repository, while prepare below runs again whenever
    // selectedBackgroundId changes.
    LaunchedEffect(backgroundRepository) {
        backgroundRepository.refresh(selectedBackgroundId)
    }
    LaunchedEffect(backgroundRepository, selectedBackgroundId) {
        backgroundRepository.prepare(selectedBackgroundId)
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        navigationDashboardContent(
            selectedBackgroundId = selectedBackgroundId,
            backgroundRepository = backgroundRepository,
            backgroundState = backgroundState,
            state = state,
            mapSnapshot = mapSnapshot,
            mapKey = mapKey,
            mapActive = mapActive,
            active = active,
            overlayControlsVisible = overlayControlsVisible,
            onAddressSearch = onAddressSearch,
        )
    }
}

/*
 * Each function reads or assigns the value of a Compose state holder. A caller that reads through
 * one of these inside a composable or snapshot observer subscribes to that holder and re-runs when
 * it changes, and each write notifies those readers.
 */

// Small readers and writers that unwrap Compose state holders for the run screen's store, theme,
// map, arrival and control values.

private fun readStoreCatalog(state: State<DashboardStoreCatalog>): DashboardStoreCatalog = state.value

private fun readFavorites(state: State<DashboardFavorites>): DashboardFavorites = state.value

private fun readWebPackagePhases(
    state: State<Map<WebV2PackageKey, WebThemePackagePhase>>,
): Map<WebV2PackageKey, WebThemePackagePhase> = state.value

private fun readWebDashboards(
    state: State<Map<String, Map<DashboardDirection, WebV2Dashboard>>>,
): Map<String, Map<DashboardDirection, WebV2Dashboard>> = state.value

private fun readStoreEntry(state: State<DashboardStoreEntry>): DashboardStoreEntry = state.value

private fun readBoolean(state: State<Boolean>): Boolean = state.value

private fun readString(state: State<String>): String = state.value

private fun readLong(state: State<Long>): Long = state.value

private fun writeString(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readThemeSnapshot(state: State<ThemeDataSnapshot>): ThemeDataSnapshot = state.value

private fun readArrivalLifecycleState(state: State<Lifecycle.State>): Lifecycle.State = state.value

/**
 * The callback itself is kept in state, so this returns whichever lambda was stored most recently.
 * A caller that reads it at invocation time runs the latest callback rather than one captured
 * earlier.
 */
private fun readArrivalCallback(state: State<(String) -> Unit>): (String) -> Unit = state.value

private fun readArrivalHost(state: State<DashboardArrivalHost?>): DashboardArrivalHost? = state.value

private fun readUnavailableLifecycleState(state: State<Lifecycle.State>): Lifecycle.State = state.value

/**
 * A null result means no handler is stored, so callers must check before invoking it.
 */
private fun readUnavailableActionHandler(
    state: State<((DashboardRunAction) -> Unit)?>,
): ((DashboardRunAction) -> Unit)? = state.value

private fun readRunContentLifecycleState(state: State<Lifecycle.State?>): Lifecycle.State? = state.value

private fun readRunActionHandler(
    state: State<((DashboardRunAction) -> Unit)?>,
): ((DashboardRunAction) -> Unit)? = state.value

private fun readRunContentString(state: State<String?>): String? = state.value

private fun readRunContentCallback(state: State<(() -> Unit)?>): (() -> Unit)? = state.value

/**
 * The holder's type is non-nullable, so unlike readRunContentCallback this always returns a
 * callable.
 */
private fun readRunContentBackCallback(state: State<(() -> Unit)>): () -> Unit = state.value

private fun readPagingSelection(
    state: State<DashboardPagingSelection?>,
): DashboardPagingSelection? = state.value

private fun readSwipeToExitCallback(state: State<(() -> Unit)?>): (() -> Unit)? = state.value

/**
 * Passing null clears the stored bitmap, and readers of the holder see that change like any other
 * write.
 */
private fun writeThemeBitmap(state: MutableState<ImageBitmap?>, value: ImageBitmap?) {
    state.value = value
}

private fun readRepositorySnapshot(
    state: State<PageBackgroundRepositorySnapshot?>,
): PageBackgroundRepositorySnapshot? = state.value

private fun writeMapCardBitmap(state: MutableState<ImageBitmap?>, value: ImageBitmap?) {
    state.value = value
}

/**
 * Null is a valid stored value here, so a null result does not mean the holder is missing.
 */
private fun readSummaryLifecycleState(state: State<Lifecycle.State?>): Lifecycle.State? = state.value

private fun writeMapCanvasBitmap(state: MutableState<ImageBitmap?>, value: ImageBitmap?) {
    state.value = value
}

/**
 * If called from a draw lambda, a change to the colour invalidates only drawing rather than
 * recomposition.
 */
private fun readStatusDotColor(state: State<Color>): Color = state.value

/**
 * A null contentDescription keeps this icon out of accessibility. The tint recolours the
 * drawable with the navigation back-icon colour.
 */
@Composable
private fun BoxScope.ThemeCameraFiltersIcon() {
    Image(
        painter = painterResource(R.drawable.theme_camera_filters),
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        colorFilter = ColorFilter.tint(MaodouColors.navigationBackIcon),
    )
}

/**
 * Runs inside AnimatedVisibility. Fit scales the maneuver drawable into 84dp without cropping.
 */
@Composable
private fun AnimatedVisibilityScope.StraightManeuverImage() {
    Image(
        painter = painterResource(R.drawable.navigation_maneuver_straight),
        contentDescription = null,
        modifier = Modifier.size(84.dp),
        contentScale = ContentScale.Fit,
    )
}
