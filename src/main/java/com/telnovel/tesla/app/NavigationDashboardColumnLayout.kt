/*
 * Lays out a column of up to five stacked dashboard items and decides when the card and its
 * artwork show. Each item's height is either zero or a value derived from the column height, so
 * every stack frame has a top and a height. The junction slot spans two regular items plus the gap
 * between them. Two predicates read a ThemeDataSnapshot to decide visibility.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.ThemeDataSnapshot
import kotlin.math.max

internal fun navigationDashboardStackFrames(
    itemHeight: Float,
    spacing: Float,
    junctionVisible: Boolean,
    navigationVisible: Boolean,
    lanesVisible: Boolean,
    musicVisible: Boolean
): List<NavigationDashboardStackFrame> {
    // The first slot and the junction slot exclude each other. With itemHeight 100, spacing 10,
    // the junction, navigation and music visible and lanes hidden, the heights are [0, 210, 100,
    // 0, 100] and the frame tops are 0, 0, 220, 330, 330.
    val heights = floatArrayOf(
        if (junctionVisible) 0f else itemHeight,
        if (junctionVisible) navigationDashboardJunctionHeight(itemHeight, spacing) else 0f,
        if (navigationVisible) itemHeight else 0f,
        if (lanesVisible) itemHeight else 0f,
        if (musicVisible) itemHeight else 0f
    )
    var top = 0f
    var hasPrevious = false
    return heights.map { height ->
        // Hidden items get a frame but do not advance the running top.
        val frameTop = if (hasPrevious) top + spacing else top
        val frame = NavigationDashboardStackFrame(top = frameTop, height = height)
        if (height > 0f) {
            top = frameTop + height
            hasPrevious = true
        }
        frame
    }
}

/**
 * NaN, infinite or non-positive item heights and negative spacing give 0, which leaves the
 * junction frame invisible.
 */
internal fun navigationDashboardJunctionHeight(itemHeight: Float, spacing: Float): Float =
    if (itemHeight.isFinite() && itemHeight > 0f && spacing.isFinite() && spacing >= 0f) {
        itemHeight * 2f + spacing
    } else {
        0f
    }

internal fun navigationDashboardRegularItemHeight(
    columnHeight: Float,
    spacing: Float,
    navigationVisible: Boolean,
    musicVisible: Boolean
): Float {
    if (!columnHeight.isFinite() || columnHeight <= 0f || !spacing.isFinite() || spacing < 0f) {
        return 0f
    }
    // The leading 1 is an item that is always counted; lanes are never counted. A 430 column with
    // spacing 10 and both flags set gives (430 - 20) / 3 ≈ 136.7.
    val regularItems = 1 + (if (navigationVisible) 1 else 0) + (if (musicVisible) 1 else 0)
    // max stops total spacing that exceeds the column from giving a negative height.
    return max(0f, (columnHeight - spacing * (regularItems - 1).toFloat()) / regularItems.toFloat())
}

internal fun navigationDashboardCardVisible(
    snapshot: ThemeDataSnapshot,
    navigationEnabled: Boolean
): Boolean {
    if (!navigationEnabled) return false
    // A null navigationMap counts as guidance not active, because of `!= true`.
    return snapshot.presentationSource == PresentationSource.DEMO ||
        snapshot.navigationWaitingForFreshGps ||
        snapshot.navigationMap?.baiduGuidanceActive != true ||
        snapshot.mapManeuver != null
}

/**
 * All four conditions must hold, so overlay controls or a wait for fresh GPS hide the artwork.
 */
internal fun navigationDashboardArtworkVisible(
    snapshot: ThemeDataSnapshot,
    active: Boolean,
    overlayControlsVisible: Boolean
): Boolean =
    active &&
        !overlayControlsVisible &&
        snapshot.navigationActive &&
        !snapshot.navigationWaitingForFreshGps
