package com.telnovel.tesla.app

/**
 * First match wins and checks are substrings, so specific icons must stay above their prefixes:
 * "turn_ring_out" before "turn_ring_" before "turn_ring", "_main" variants before
 * "turn_left_side", "turn_left_back" before "turn_left", "outferry" before "ferry". Waypoint text
 * is tested before destination. Unmatched icons give "unknown".
 */
fun baiduRouteDetailManeuver(icon: String, instruction: String): String =
    when {
        "途经点" in instruction || "途径点" in instruction || "via" in icon -> "waypoint"
        "end_point" in icon || icon.endsWith("route_end") || "turn_dest" in icon || "目的地" in instruction -> "destination"
        "turn_left_side_main" in icon || "turn_branch_left_main" in icon -> "main_road_keep_left"
        "turn_right_side_main" in icon || "turn_branch_right_main" in icon -> "main_road_keep_right"
        "turn_center_main" in icon -> "main_road"
        "turn_left_side" in icon || "turn_left_straight" in icon || "turn_front_2branch_left" in icon -> "keep_left"
        "turn_right_side" in icon || "turn_front_2branch_right" in icon -> "keep_right"
        "turn_front_3branch_left" in icon -> "fork_left"
        "turn_front_3branch_right" in icon -> "fork_right"
        "turn_front_3branch_center" in icon || "turn_front_3branch_middle" in icon -> "fork_middle"
        "turn_branch_left" in icon -> "fork_left"
        "turn_branch_right" in icon -> "fork_right"
        "turn_branch_center" in icon -> "fork_middle"
        "turn_left_back" in icon || "turn_lb_" in icon -> "sharp_left"
        "turn_right_back" in icon || "turn_rb_" in icon -> "sharp_right"
        "turn_back" in icon || "uturn" in icon -> "u_turn"
        "turn_ring_out" in icon -> "roundabout_exit"
        "turn_ring_" in icon -> "roundabout"
        "turn_ring" in icon -> "roundabout_enter"
        "turn_left_front" in icon || "turn_lf_" in icon -> "slight_left"
        "turn_right_front" in icon || "turn_rf_" in icon || "turn_near_right_front" in icon -> "slight_right"
        "turn_left" in icon -> "turn_left"
        "turn_right" in icon -> "turn_right"
        "turn_straight" in icon || "turn_front" in icon -> "straight"
        "turn_along" in icon ||
            "turn_continue" in icon ||
            icon.endsWith("icon_route_st") ||
            icon.endsWith("map_route_start") ||
            "turn_start" in icon -> "continue"
        "outferry" in icon -> "ferry_leave"
        "ferry" in icon -> "ferry"
        "turn_toll" in icon -> "toll_gate"
        "turn_multi" in icon -> "complex_intersection"
        else -> "unknown"
    }
