/*
 * Holds a stored appearance selection, with an optional retained wrap that defaults to null.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleAppearanceSelection
import com.telnovel.tesla.model.VehicleWrap

data class VehicleAppearanceSavedSelection(
    val selection: VehicleAppearanceSelection,
    val retainedWrap: VehicleWrap? = null
)
