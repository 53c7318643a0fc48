/*
 * Holds the state for editing one saved place: its draft, chosen map point, a resolving flag, and
 * callbacks for finishing, map long-press and Baidu point selection.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.MapCoordinate

/**
 * cameraCoordinate defaults to selectionCoordinate, and hasSelectedMapPoint defaults to whether
 * cameraCoordinate is non-null.
 */
internal data class AddressSavedPlaceEditing(
    val title: String,
    val draft: AddressPlace?,
    val selectionCoordinate: MapCoordinate?,
    val resolving: Boolean,
    val onDone: () -> Unit,
    val onMapLongPress: (MapCoordinate) -> Unit,
    internal val baiduPointSelectionOwner: Any,
    internal val beginBaiduPointSelection: () -> ((MapCoordinate) -> Unit)?,
    internal val cameraCoordinate: MapCoordinate? = selectionCoordinate,
    internal val hasSelectedMapPoint: Boolean = cameraCoordinate != null
)
