/*
 * Maps each metric icon choice to a drawable resource id, which callers read through resourceId.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.R

/**
 * Each of the four constants carries exactly one drawable id.
 */
internal enum class BlueOrbitMetricIcon(val resourceId: Int) {
    PROJECT_DISTANCE_ASSET(R.drawable.blue_orbit_distance_vector),
    PROJECT_TRIP_ASSET(R.drawable.blue_orbit_trip),
    PROJECT_REMAINING_DISTANCE_ASSET(R.drawable.blue_orbit_remaining_distance_vector),
    PROJECT_REMAINING_TIME_ASSET(R.drawable.blue_orbit_remaining_time_vector),
}
