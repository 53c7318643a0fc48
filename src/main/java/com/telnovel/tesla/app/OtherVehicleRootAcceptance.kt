/*
 * Bundles the model, paint and plate repositories, saved places, media preferences and callbacks
 * that the composition local in OtherVehicleRootAcceptanceKt carries down the tree.
 */
package com.telnovel.tesla.app

import android.content.SharedPreferences
import androidx.compose.ui.geometry.Rect

/**
 * onBounds receives an element name and its window-space rectangle from
 * otherVehicleAcceptanceBounds; the last three fields default to legacy landscape on, a no-op page
 * callback and no snapshot cache.
 */
internal data class OtherVehicleRootAcceptance(
    val models: GenericVehicleModelRepository,
    val paint: GenericVehiclePaintRepository,
    val plates: GenericVehicleLicensePlateRepository,
    val savedPlaces: AddressSavedPlaceStore,
    val mediaPreferences: SharedPreferences,
    val mapNoFix: Boolean,
    val onRenderStatus: (OtherVehicleRenderStatus) -> Unit,
    val onHomeState: (Int, Boolean, Boolean) -> Unit,
    val onBounds: (String, Rect) -> Unit,
    val onExternalAction: (String) -> Unit,
    val legacyLandscape: Boolean = true,
    val onDrivingCardPage: (Int, Boolean) -> Unit = { _, _ -> },
    val portraitSnapshots: VehicleAppearanceSnapshotCache? = null,
)
