/*
 * Decides how a dashboard theme run screen presents itself, based on account, membership,
 * authorization, location and snapshot inputs. resolveDashboardThemeRunState applies the bypass
 * rules and passes the adjusted flags to resolveDashboardRunPhase. That function walks an ordered
 * chain of gates and returns the first phase that applies. The predicates below turn a phase into
 * decisions: whether the runtime runs, whether a theme or an access prompt is visible, whether
 * paging is enabled, and whether live data or map location is leased. Snapshot helpers drop live
 * data from another vehicle session and choose what a map may see.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.DashboardTheme
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.ThemeAccess
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.model.ThemeRenderer

private const val KILOMETERS_TO_MILES = 0.6213711922

private const val ThemeSwipeHintShown = "theme_swipe_hint_shown"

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
