/*
 * Supplies the acceptance bundle through a composition local whose default is null, and adds a
 * modifier that passes a named element's window bounds to that bundle's onBounds callback.
 */
@file:JvmName("OtherVehicleRootAcceptanceKt")

package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

internal val LocalOtherVehicleRootAcceptance: ProvidableCompositionLocal<OtherVehicleRootAcceptance?> =
    compositionLocalOf<OtherVehicleRootAcceptance?> { null }

// The provided value is read but never handed out; callers always get null.
@Composable
internal fun otherVehicleRootAcceptance(): OtherVehicleRootAcceptance? {
    LocalOtherVehicleRootAcceptance.current
    return null
}

internal fun Modifier.otherVehicleAcceptanceBounds(
    acceptance: OtherVehicleRootAcceptance?,
    name: String,
): Modifier {
    // A null bundle returns the modifier chain unchanged, so no layout callback is attached.
    if (acceptance == null) return this
    // Runs whenever the element's global position may have changed, so onBounds can be called
    // repeatedly for one name with new rectangles.
    return onGloballyPositioned { coordinates ->
        acceptance.onBounds(name, coordinates.boundsInWindow())
    }
}
