/*
 * Detects horizontal drags on the trip history screen and turns a long or fast enough swipe into
 * navigation to a neighbouring trip period. While the drag runs, the accumulated offset and a
 * velocity tracker are kept in caller-owned state, and both are checked against fixed thresholds
 * when the finger lifts. A leftward swipe moves to the following period and a rightward swipe to
 * the preceding one, each with a haptic tick. Nothing happens when moving forward from TOTAL or
 * back from DAY.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.dp

import com.telnovel.tesla.model.TripPeriod

internal class TripHorizontalSwipeHandler(
    private val horizontalDrag: MutableFloatState,
    private val horizontalVelocityTracker: MutableState<VelocityTracker>,
    private val state: TripHistoryFeatureState,
    private val haptic: HapticFeedback,
    private val onNavigate: (AppRoute) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Thresholds are in dp, so they scale with screen density. At density 2, 44dp becomes
        // 88px, so a drag of -100px counts as a next swipe.
        val dragThresholdPx = 44.dp.toPx()
        val velocityThresholdPx = 350.dp.toPx()
        detectHorizontalDragGestures(
            onDragStart = {
                horizontalDrag.floatValue = 0f
                horizontalVelocityTracker.value = VelocityTracker()
            },
            onDragEnd = {
                val velocity = horizontalVelocityTracker.value.calculateVelocity().x
                val nextVisible = horizontalDrag.floatValue <= -dragThresholdPx ||
                        velocity <= -velocityThresholdPx
                val previousVisible = horizontalDrag.floatValue >= dragThresholdPx ||
                        velocity >= velocityThresholdPx
                // A swipe to the left opens the next period, a swipe to the right the previous one.
                when {
                    // This case is checked first, so it wins when offset and velocity disagree.
                    // For example, at density 2 an offset of -100px with a velocity of +800px/s
                    // satisfies both cases, and the next period is chosen.
                    nextVisible && state.period != TripPeriod.TOTAL -> {
                        haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                        onNavigate(AppRoute.Trips(next(state.period), 0))
                    }

                    previousVisible && state.period != TripPeriod.DAY -> {
                        haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                        onNavigate(AppRoute.Trips(previous(state.period), 0))
                    }
                }
            },
            onHorizontalDrag = { change, dragAmount ->
                horizontalDrag.floatValue += dragAmount
                horizontalVelocityTracker.value.addPosition(
                    timeMillis = change.uptimeMillis,
                    position = change.position,
                )
                change.consume()
            },
        )
    }
}

/**
 * The index is clamped at the last entry, so the last period maps to itself.
 */
private fun next(period: TripPeriod): TripPeriod = TripPeriod.entries[(period.ordinal + 1).coerceAtMost(TripPeriod.entries.lastIndex)]

/**
 * The index is clamped at 0, so the first period maps to itself.
 */
private fun previous(period: TripPeriod): TripPeriod = TripPeriod.entries[(period.ordinal - 1).coerceAtLeast(0)]
