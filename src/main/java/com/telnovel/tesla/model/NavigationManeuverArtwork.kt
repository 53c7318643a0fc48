/*
 * Picks the artwork for a navigation maneuver from its type code and an optional icon name or file
 * path. navigationManeuverArtwork needs a fallback asset from the type first, then tries to turn
 * the icon name into a known HUD turn name. A matched HUD name becomes the asset and drops the
 * file path; otherwise a non-blank path is kept.
 */
package com.telnovel.tesla.model

import java.util.Locale

fun navigationManeuverArtwork(
    type: String,
    iconName: String? = null,
    preferredIconFilePath: String? = null,
): ManeuverArtworkSnapshot? {
    // Types that map to null, such as "0", "1", "none", "unknown" or blank, give no artwork,
    // whatever the icon or path.
    val fallbackAsset = navigationManeuverFallbackAsset(type) ?: return null
    val hudTurnName = navigationHudTurnName(iconName)?.takeIf { it in navigationHudAssetNames }
    return ManeuverArtworkSnapshot(
        assetName = hudTurnName?.let { "hud_$it" },
        filePath = preferredIconFilePath?.trim()?.takeIf { it.isNotEmpty() }.takeIf { hudTurnName == null },
        fallbackAssetName = fallbackAsset,
    )
}

fun navigationHudTurnName(iconName: String?): String? {
    val rawName = iconName?.trim()?.lowercase(Locale.ROOT)?.substringAfterLast('/') ?: return null
    // Suffixes and prefixes are stripped in this order, at most once each.
    val normalized = rawName
        .removeSuffix(".png")
        .removeSuffix("@1x")
        .removeSuffix("@2x")
        .removeSuffix("@3x")
        .removePrefix("hud_")
        .removePrefix("nsdk_drawable_rg_ic_")
        .removePrefix("map_route_")
    // Besides the four aliases, only names starting with "turn_" survive; anything else yields
    // null.
    return when (normalized) {
        "turn_right_side" -> "turn_right_side_ic"
        "turn_left_straight" -> "turn_left_side_main"
        "icon_route_st" -> "turn_front"
        "icon_route_end" -> "turn_dest"
        else -> normalized.takeIf { it.startsWith("turn_") }
    }
}

fun navigationManeuverFallbackAsset(type: String): String? {
    // For example, " Turn-Left" becomes "turn_left".
    val normalized = type.trim().lowercase(Locale.ROOT).replace('-', '_')
    // Numeric codes and word names share branches, and unlisted values fall through to the
    // straight asset.
    return when (normalized) {
        "1", "unknown" -> null
        "0", "none", "" -> null
        "3", "turn_left", "27" -> "navigation_maneuver_turn_left"
        "4", "turn_right" -> "navigation_maneuver_turn_right"
        "5", "slight_left", "10", "24", "29", "keep_left", "left_road", "fork_left" -> "navigation_maneuver_slight_left"
        "6", "slight_right", "11", "25", "30", "keep_right", "right_road", "fork_right" -> "navigation_maneuver_slight_right"
        "9", "u_turn", "uturn" -> "navigation_maneuver_u_turn"
        "7", "sharp_left" -> "navigation_maneuver_sharp_left"
        "8", "sharp_right" -> "navigation_maneuver_sharp_right"
        "12", "34", "roundabout_enter", "roundabout" -> "navigation_maneuver_roundabout_enter"
        "13", "roundabout_exit" -> "navigation_maneuver_roundabout_exit"
        "14", "slow" -> "dashboard_navigation_slow_vector"
        "16", "tunnel" -> "navigation_maneuver_tunnel"
        "17", "toll_gate" -> "navigation_maneuver_toll_gate"
        "18", "19", "ferry", "ferry_leave" -> "navigation_maneuver_ferry"
        "20", "service_area" -> "navigation_maneuver_service_area"
        "22", "waypoint" -> "navigation_maneuver_waypoint"
        "23", "destination" -> "blue_orbit_remaining_distance_vector"
        "28", "dedicated_right" -> "navigation_maneuver_turn_right"
        "dedicated_left" -> "navigation_maneuver_turn_left"
        "38", "main_road_keep_right" -> "navigation_maneuver_main_road_keep_right"
        "36", "continue" -> "navigation_maneuver_continue"
        "37", "main_road_keep_left" -> "navigation_maneuver_main_road_keep_left"

        "2", "15", "21", "26", "31", "32", "33", "35", "straight", "complex_intersection", "middle_road", "side_road", "main_road", "exit", "ramp", "fork_middle",
        -> "navigation_maneuver_straight"

        else -> "navigation_maneuver_straight"
    }
}
