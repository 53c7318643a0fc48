/*
 * Wraps a navigation callback as a function object; each call hands the route, haptics and an
 * analytics tracker to navigate.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.hapticfeedback.HapticFeedback

private class OtherVehicleNavigateRef(
    private val onNavigate: (AppRoute) -> Unit,
    private val haptics: HapticFeedback,
) : (AppRoute) -> Unit {
    override fun invoke(route: AppRoute) =
        navigate({ event, fields -> AnalyticsRuntime.trackEvent(event, fields) }, onNavigate, haptics, route)
}
