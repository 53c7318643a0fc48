/*
 * Turns control unavailability codes into Chinese messages, and answers membership, wake recovery,
 * active and executing checks for control cells.
 */
package com.telnovel.tesla.app

internal fun isMembershipRequired(reason: String?): Boolean =
    reason == "membership_required" || reason == "membership_expired"

internal fun vehicleControlReason(reason: String?): String = when (reason) {
    // Null, empty and unknown codes all give the same generic text.
    null, "" -> "暂不可用"
    "membership_required", "membership_expired" -> "需要会员"
    "vehicle_asleep" -> "车辆休眠中"
    "vehicle_unavailable" -> "车辆暂不可用"
    VehicleWakeUnconfirmed -> "车辆未确认唤醒，请稍后重试"
    "outcome_unknown" -> "结果待确认，请稍后查看车辆状态"
    "state_unknown_refreshing" -> "正在刷新车辆状态"
    "missing_scope", "scope_required" -> "授权后可用"
    else -> "暂不可用"
}

/**
 * Without the JvmName, this extension and the function above would both compile to the same JVM
 * signature.
 */
@JvmName("vehicleControlReasonOf")
internal fun String?.vehicleControlReason(): String = vehicleControlReason(this)

/**
 * Example: a blank reason with requiresWake true gives true. "membership_required" gives false
 * even when a wake is required.
 */
internal fun canRecoverThroughWake(control: RenderedVehicleControl): Boolean =
    control.unavailableReason in setOf("vehicle_asleep", "vehicle_unavailable") ||
        (control.unavailableReason.isNullOrBlank() && control.requiresWake)

internal fun isActiveControlState(state: Any?, identifier: String): Boolean =
    if (identifier == "charging") state?.toString()?.lowercase() in setOf("charging", "starting")
    else state.asVehicleControlBoolean() == true

internal fun isVehicleControlExecuting(identifier: String, state: VehicleControlExecutionState): Boolean =
    state is VehicleControlExecutionState.Executing && state.action == identifier
