/*
 * Ties Umeng page timing to the host lifecycle, starting the named page on resume and ending it on
 * pause, destroy or disposal. It also sends one internal page_view event per effect instance. The
 * helper functions turn routes, destinations and language tags into the name strings used in
 * reporting.
 */
@file:JvmName("UmengAnalyticsRuntimeKt")

package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
internal fun UmengAnalyticsPageEffect(
    name: String?,
    pageKey: Any?,
    enabled: Boolean,
    attributes: Map<String, String> = emptyMap(),
    vin: String? = null,
) {
    val context = LocalContext.current.applicationContext
    val lifecycleOwner = LocalLifecycleOwner.current
    // These states let the running effect read the latest attributes and VIN at resume time
    // without restarting when they change.
    val currentAttributes = rememberUpdatedState(attributes)
    val currentVin = rememberUpdatedState(vin)

    // A change in any key disposes the effect, ending an open page, and starts a new one with
    // fresh flags, so page_view is sent again.
    DisposableEffect(context, lifecycleOwner, name, pageKey, enabled) {
        var started = false
        // Keeps page_view to once per effect instance, even when the lifecycle resumes many times.
        var internalViewTracked = false

        fun resumeUmeng() {
            if (!enabled || name == null || started) return
            UmengAnalyticsRuntime.updateCommonContext(context, currentVin.value)
            // Whether the page counts as started comes from AnalyticsRuntime.canReport, not from
            // startPage's result. When it is false, neither the page start nor page_view happens,
            // and the next resume tries again.
            started = AnalyticsRuntime.canReport()
            if (started) {
                UmengAnalyticsRuntime.startPage(context, name)
            }
            if (started && !internalViewTracked) {
                AnalyticsRuntime.trackEvent(
                    context,
                    "page_view",
                    currentAttributes.value + ("page" to name),
                )
                internalViewTracked = true
            }
        }

        fun pauseUmeng() {
            // Ends only a page this effect started, so pause followed by dispose ends it once.
            if (started && name != null) {
                UmengAnalyticsRuntime.endPage(context, name)
                started = false
            }
        }

        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> resumeUmeng()
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_DESTROY -> pauseUmeng()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // If adding the observer already delivered ON_RESUME, the started guard makes this call do
        // nothing when started is true.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            resumeUmeng()
        }
        onDispose {
            // The page is ended before the observer is removed, so a resumed screen that leaves
            // composition still closes its page.
            pauseUmeng()
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}

/**
 * A null route falls back to the bottom destination, and HOME maps to null so no page is tracked.
 * Listed routes get fixed names, and any other route gives null. For example, a TripDetail route
 * gives "trip_detail_native" whatever its destination.
 */
internal fun umengPageName(route: AppRoute?, destination: AppDestination): String? = when (route) {
    null -> when (destination) {
        AppDestination.HOME -> null
        AppDestination.DATA -> "data_center"
        AppDestination.DASHBOARD_THEMES -> "dashboard_themes"
        AppDestination.PROFILE -> "settings"
    }
    AppRoute.Trips, is AppRoute.TripsRequest -> "trip_list_native"
    is AppRoute.TripDetail -> "trip_detail_native"
    AppRoute.ChargingHistory, is AppRoute.ChargingHistoryRequest -> "charging_history"
    AppRoute.VehicleManagement, is AppRoute.VehicleAuthorization -> "vehicle_manage"
    AppRoute.VehiclePairing -> "vehicle_auth"
    AppRoute.Membership -> "membership"
    AppRoute.CarOwnerGroup -> "car_owner_group"
    AppRoute.GeneralSettings -> "vehicle_settings"
    AppRoute.LanguageSelection -> "language_selection"
    AppRoute.UnitSelection -> "unit_selection"
    AppRoute.OrientationSelection -> "orientation"
    AppRoute.ScreenInfoDisplay -> "screen_info_display"
    AppRoute.VehicleAppearance -> "vehicle_appearance"
    AppRoute.AiWrap -> "ai_wrap"
    AppRoute.VehicleAppearanceClassic -> "vehicle_appearance_classic"
    AppRoute.VehicleWrapSubmission -> "vehicle_wrap_submission"
    AppRoute.VehicleControls -> "vehicle_controls"
    AppRoute.VehicleFinder -> "vehicle_finder"
    AppRoute.EngineSounds -> "engine_sounds"
    AppRoute.ShareMembership -> "share_membership"
    AppRoute.NewUserBenefit -> "new_user_benefit"
    AppRoute.PageBackground -> "page_background"
    AppRoute.About -> "about"
    AppRoute.ContactDeveloper -> "contact_dev"
    is AppRoute.WebDocument -> "web_document"
    AppRoute.AccelerationTest -> "acceleration_test"
    AppRoute.ThemeCatalog -> "dashboard_theme_picker"
    is AppRoute.DashboardRun -> "dashboard"
    else -> null
}

/**
 * Maps each bottom destination to a fixed button name; DATA gives "data" here but "data_center" in
 * umengPageName.
 */
internal fun iosHomeTabButton(destination: AppDestination): String = when (destination) {
    AppDestination.HOME -> "home"
    AppDestination.DATA -> "data"
    AppDestination.DASHBOARD_THEMES -> "dashboard_themes"
    AppDestination.PROFILE -> "settings"
}

/**
 * Lowercases the tag and swaps hyphens for underscores, so "zh-Hans" becomes "zh_hans"; a null tag
 * gives "follow_system".
 */
internal fun iosLanguageOption(tag: String?): String =
    tag?.lowercase()?.replace('-', '_') ?: "follow_system"
