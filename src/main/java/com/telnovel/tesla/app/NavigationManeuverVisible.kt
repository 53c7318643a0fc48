/*
 * A distance of zero or less hides the maneuver.
 */
package com.telnovel.tesla.app

internal fun navigationManeuverVisible(metersToTurn: Float): Boolean =
    metersToTurn > 0f
