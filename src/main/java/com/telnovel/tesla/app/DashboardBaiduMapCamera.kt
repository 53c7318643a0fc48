/*
 * Provides an optional map camera session through composition and computes the screen anchor point
 * for the dashboard map.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import kotlin.ranges.coerceIn

/**
 * Defaults to null, so readers with no provider above them get no session.
 */
internal val LocalDashboardMapCameraSession: ProvidableCompositionLocal<DashboardMapCameraSession?> =
    staticCompositionLocalOf<DashboardMapCameraSession?> { null }

/**
 * For example, height 1000, anchorFraction 0.6, verticalOffsetDp -20 and density 2 give y = 560; y
 * is truncated, then clamped into 0..height.
 */
internal fun dashboardMapAnchor(
    input: DashboardMapInput,
    width: Int,
    height: Int,
    density: Float
): android.graphics.Point =
    android.graphics.Point(
        width / 2,
        (
            height * input.anchorFraction +
                input.verticalOffsetDp * density
        ).toInt().coerceIn(0, height)
    )
