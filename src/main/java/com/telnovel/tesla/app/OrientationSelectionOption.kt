/*
 * Pairs an orientation preference with a function that picks its label from the page copy.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.OrientationPreference

internal data class OrientationSelectionOption(
    val preference: OrientationPreference,
    val title: (OrientationSelectionCopy) -> String,
)
