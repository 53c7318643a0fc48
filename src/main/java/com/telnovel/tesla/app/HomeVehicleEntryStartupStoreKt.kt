/*
 * Before account restoration, a saved entry state wins when present; otherwise the current state
 * does.
 */
@file:JvmName("HomeVehicleEntryStartupStoreKt")

package com.telnovel.tesla.app

internal fun resolveHomeVehicleEntryPresentation(
    accountRestored: Boolean,
    current: HomeVehicleEntryState,
    saved: HomeVehicleEntryState?,
): HomeVehicleEntryState = if (!accountRestored && saved != null) saved else current
