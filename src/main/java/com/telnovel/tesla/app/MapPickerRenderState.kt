/*
 * Immutable snapshot of map picker inputs, where both the user and the selected coordinates may be
 * null. Unset fields default to a 500 ms long press, a dark appearance and an active page.
 */
package com.telnovel.tesla.app

internal data class MapPickerRenderState(
    val centerCoordinate: MapPickerCoordinate,
    val visibleDistanceMeters: Double,
    val userCoordinate: MapPickerCoordinate?,
    val selectedCoordinate: MapPickerCoordinate?,
    val showUserLocation: Boolean,
    val longPressMinimumDurationMillis: Long = 500L,
    val selectedLocationTitle: String = "选定位置",
    val darkAppearance: Boolean = true,
    val isPageActive: Boolean = true
)
