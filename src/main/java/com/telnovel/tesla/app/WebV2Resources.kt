package com.telnovel.tesla.app

internal const val WebV2Origin = "https://app-origin.example"
internal const val WebV2EntryUrl = "$WebV2Origin/bundle/index.html"

/** Maps a maneuver name or numeric code to its numeric maneuver type; unknown names map to 0. */
internal fun webV2ManeuverType(type: String): Int = when (val number = type.toIntOrNull()) {
    // Hyphens become underscores, so "turn-left" and "turn_left" match. Numeric strings pass
    // through unchanged without a range check. "roundabout" and "roundabout_enter" share 12, and
    // no name maps to 34.
    null -> when (type.replace('-', '_')) {
        "straight" -> 2
        "turn_left" -> 3
        "turn_right" -> 4
        "slight_left" -> 5
        "slight_right" -> 6
        "sharp_left" -> 7
        "sharp_right" -> 8
        "uturn", "u_turn" -> 9
        "keep_left" -> 10
        "keep_right" -> 11
        "roundabout" -> 12
        "roundabout_enter" -> 12
        "roundabout_exit" -> 13
        "slow" -> 14
        "ramp" -> 15
        "tunnel" -> 16
        "toll_gate" -> 17
        "ferry" -> 18
        "ferry_leave" -> 19
        "service_area" -> 20
        "fork_middle" -> 21
        "waypoint" -> 22
        "destination" -> 23
        "fork_left" -> 24
        "fork_right" -> 25
        "middle_road" -> 26
        "dedicated_left" -> 27
        "dedicated_right" -> 28
        "left_road" -> 29
        "right_road" -> 30
        "main_road" -> 31
        "side_road" -> 32
        "exit" -> 33
        "complex_intersection" -> 35
        "continue" -> 36
        "main_road_keep_left" -> 37
        "main_road_keep_right" -> 38
        else -> 0
    }
    else -> number
}
