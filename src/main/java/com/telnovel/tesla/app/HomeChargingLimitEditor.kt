/*
 * Tracks a charge-limit slider's shown, confirmed and in-flight percentages, all kept within
 * 50–100. update feeds in the vehicle's reported limit and the latest control outcome, change
 * moves the shown value during a drag, and finish submits it through a callback. While a request
 * is pending, drags and finishes are ignored until update sees a set_charge_limit success, which
 * keeps the value, or failure, which reverts and returns the reason code.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.roundToInt

internal class HomeChargingLimitEditor {
    var displayPercent by mutableStateOf<Int?>(null)
        private set
    var pendingPercent by mutableStateOf<Int?>(null)
        private set
    private var committedPercent: Int? = null
    private var sourcePercent: Int? = null
    private var editing = false

    fun update(limit: Double?, execution: VehicleControlExecutionState): String? {
        // Null or non-finite limits become null; for example 80.6 rounds to 81 and 120.0 clamps to
        // 100.
        val sourceLimit = limit?.takeIf(Double::isFinite)?.roundToInt()?.coerceIn(50, 100)
        if (sourceLimit != sourcePercent) {
            sourcePercent = sourceLimit
            // A new vehicle value never overrides an active drag or an in-flight request; only
            // sourcePercent is updated then.
            if (pendingPercent == null && !editing) {
                displayPercent = sourceLimit
                committedPercent = sourceLimit
            }
        }
        // With no pending request, outcomes are ignored and null is returned.
        val attempt = pendingPercent ?: return null
        return when (execution) {
            is VehicleControlExecutionState.Succeeded -> {
                if (execution.action == "set_charge_limit") {
                    committedPercent = attempt
                    displayPercent = attempt
                    pendingPercent = null
                }
                null
            }
            is VehicleControlExecutionState.Failed -> {
                if (execution.action == "set_charge_limit") {
                    displayPercent = committedPercent
                    pendingPercent = null
                    execution.reasonCode
                } else {
                    null
                }
            }
            else -> null
        }
    }

    fun change(value: Float) {
        // Drags are ignored until a committed value exists, so editing starts from a known limit.
        if (pendingPercent == null && committedPercent != null && value.isFinite()) {
            editing = true
            displayPercent = value.roundToInt().coerceIn(50, 100)
        }
    }

    fun finish(onSetLimit: (Int) -> Boolean) {
        if (pendingPercent != null) return
        editing = false
        val target = displayPercent ?: return
        val changed = committedPercent == null || target != committedPercent
        if (changed && onSetLimit(target)) {
            pendingPercent = target
        } else {
            displayPercent = committedPercent
        }
    }
}
