/*
 * Pairs a speed unit preference with the title shown for it.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.SpeedUnitPreference

data class UnitSelectionOption(
    val preference: SpeedUnitPreference,
    val title: String,
)
