/*
 * Holds one live guidance reading; the flags default to false and the next-turn fields to empty.
 */
package com.telnovel.tesla.app

data class BaiduLiveGuide(
    val meters: Int,
    val road: String,
    val iconName: String,
    val alongRoad: Boolean = false,
    val nextRoad: String = "",
    val nextIconName: String = "",
    val waypoint: Boolean = false,
    val nativeSnapshot: Boolean = false,
)
