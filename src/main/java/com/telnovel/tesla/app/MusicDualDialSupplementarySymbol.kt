/*
 * Pairs each supplementary dual-dial symbol with the drawable resource used to draw it, checked as
 * a drawable id by the annotation.
 */
package com.telnovel.tesla.app

import androidx.annotation.DrawableRes
import com.telnovel.tesla.R

internal enum class MusicDualDialSupplementarySymbol(
    @DrawableRes val resource: Int,
) {
    ROUTE_VECTOR(R.drawable.blue_orbit_distance_vector),
    DESTINATION_FLAG_VECTOR(R.drawable.blue_orbit_remaining_distance_vector),
}
