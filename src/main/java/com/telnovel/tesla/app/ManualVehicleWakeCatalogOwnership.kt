/*
 * Wraps stillOwnsWake in a lambda, so ownership is rechecked on each call.
 */
package com.telnovel.tesla.app

internal fun MainViewModel.manualVehicleWakeStillOwns(
    wake: MainViewModel.ManualVehicleWake,
    claim: VehicleControlExecutionState.Executing,
): () -> Boolean = { stillOwnsWake(wake, claim) }
