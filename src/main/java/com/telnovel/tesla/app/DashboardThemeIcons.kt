/*
 * Maps navigation maneuver artwork to bundled drawable resources and marks which drawables are
 * vectors. A maneuver type string goes through navigationManeuverArtwork, and the fallback asset
 * name it returns is matched against a fixed list of names. An unknown name or a null artwork
 * gives null. The vector check compares a resource id with five specific drawables, so callers can
 * decide how to render it.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.R
import com.telnovel.tesla.model.ManeuverArtworkSnapshot
import com.telnovel.tesla.model.navigationManeuverArtwork

/**
 * Maps an artwork's fallback asset name to its bundled drawable resource.
 */
fun ManeuverArtworkSnapshot?.navigationManeuverFallbackResource(): Int? = when (this?.fallbackAssetName) {
    "navigation_maneuver_sharp_right" -> R.drawable.navigation_maneuver_sharp_right
    "blue_orbit_remaining_distance_vector" -> R.drawable.blue_orbit_remaining_distance_vector
    "navigation_maneuver_straight" -> R.drawable.navigation_maneuver_straight
    "navigation_maneuver_roundabout_enter" -> R.drawable.navigation_maneuver_roundabout_enter
    "navigation_maneuver_turn_left" -> R.drawable.navigation_maneuver_turn_left
    "navigation_maneuver_slight_right" -> R.drawable.navigation_maneuver_slight_right
    "navigation_maneuver_roundabout_exit" -> R.drawable.navigation_maneuver_roundabout_exit
    "navigation_maneuver_sharp_left" -> R.drawable.navigation_maneuver_sharp_left
    "navigation_maneuver_service_area" -> R.drawable.navigation_maneuver_service_area
    "navigation_maneuver_main_road_keep_right" -> R.drawable.navigation_maneuver_main_road_keep_right
    "navigation_maneuver_main_road_keep_left" -> R.drawable.navigation_maneuver_main_road_keep_left
    "navigation_maneuver_toll_gate" -> R.drawable.navigation_maneuver_toll_gate
    "navigation_maneuver_slight_left" -> R.drawable.navigation_maneuver_slight_left
    "navigation_maneuver_continue" -> R.drawable.navigation_maneuver_continue
    "navigation_maneuver_ferry" -> R.drawable.navigation_maneuver_ferry
    "navigation_maneuver_turn_right" -> R.drawable.navigation_maneuver_turn_right
    "dashboard_navigation_slow_vector" -> R.drawable.dashboard_navigation_slow_vector
    "navigation_maneuver_waypoint" -> R.drawable.navigation_maneuver_waypoint
    "navigation_maneuver_tunnel" -> R.drawable.navigation_maneuver_tunnel
    "navigation_maneuver_u_turn" -> R.drawable.navigation_maneuver_u_turn
    else -> null
}

/**
 * This gives null when the artwork for the type has a fallback name that is not in the mapping
 * above.
 */
fun dashboardManeuverFallbackIcon(type: String): Int? =
    navigationManeuverArtwork(type).navigationManeuverFallbackResource()

/**
 * Two of these five ids can also come from the fallback mapping. Any other id, such as
 * navigation_maneuver_turn_left, returns false.
 */
fun Int.dashboardUsesVectorIcon(): Boolean =
    this == R.drawable.blue_orbit_distance_vector ||
        this == R.drawable.blue_orbit_remaining_distance_vector ||
        this == R.drawable.dashboard_navigation_slow_vector ||
        this == R.drawable.navigation_prompt_paperplane_vector ||
        this == R.drawable.dashboard_navigation_preparing_vector
