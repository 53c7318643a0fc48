/*
 * Checks three navigation snapshot derivations: which artwork a maneuver picks, which coordinate a
 * vehicle location navigates to, and how route traffic is split at the car's position.
 */
package com.telnovel.tesla.model

import com.telnovel.tesla.app.baiduRouteTrafficAlignedToPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NavigationSnapshotsTest {
    /**
     * Only the type, icon name and icon file vary; the other maneuver fields are fixed.
     */
    private fun maneuver(type: String, iconName: String?, iconFile: String? = null) =
        ManeuverSnapshot(type, 120.0, "左转进入长安街", "长安街", 3, iconName, "baidu_live", iconFile)

    @Test
    fun maneuverArtworkPrefersTheHudIconOverTheIconFile() {
        val artwork = maneuver("turn_left", "nsdk_drawable_rg_ic_turn_left.png", "/tmp/icon.png").artwork!!
        // A known icon name maps to the asset hud_turn_left and drops the file path; the fallback
        // asset comes from the type.
        assertEquals("hud_turn_left", artwork.assetName)
        assertNull(artwork.filePath)
        assertEquals("navigation_maneuver_turn_left", artwork.fallbackAssetName)
        // An unknown icon name falls back to the icon file, trimmed of spaces.
        val unknownIcon = maneuver("turn_left", "something_else", " /tmp/icon.png ").artwork!!
        assertNull(unknownIcon.assetName)
        assertEquals("/tmp/icon.png", unknownIcon.filePath)
        // An unknown type gives no artwork even with an icon name.
        assertNull(maneuver("unknown", "turn_left").artwork)
    }

    @Test
    fun vehicleLocationNavigatesToTheCorrectedCoordinate() {
        val raw = MapCoordinate(39.9042, 116.4074, CoordinateSystem.WGS84)
        val corrected = MapCoordinate(39.9056, 116.4136, CoordinateSystem.GCJ02)
        fun location(gcj: MapCoordinate?) =
            VehicleLocationSnapshot("VIN", null, raw, gcj, null, null, null, "tesla", false, false, null)
        // The corrected GCJ02 coordinate is used when present, otherwise the raw one.
        assertEquals(corrected, location(corrected).navigationCoordinate)
        assertEquals(raw, location(null).navigationCoordinate)
    }

    @Test
    fun routeTrafficIsDrivenUpToThePositionBesideANorthboundSegment() {
        val start = MapCoordinate(31.0, 121.0, CoordinateSystem.GCJ02)
        val end = MapCoordinate(31.01, 121.001, CoordinateSystem.GCJ02)
        val length = RouteTrafficGeometry.distance(start, end)
        // 10 m east of the segment's middle: about half the route lies behind.
        val position = MapCoordinate(31.005, 121.0006, CoordinateSystem.GCJ02)
        // One segment with condition 1 spanning 0 to length; after alignment the part behind the
        // position carries condition 5 and the rest keeps 1.
        val aligned = baiduRouteTrafficAlignedToPosition(RouteTrafficSnapshot(listOf(start, end), listOf(1), listOf(0.0, length)), null, position)!!
        assertEquals(listOf(5, 1), aligned.conditions)
        // The split point lies within 5 m of half the segment length.
        assertEquals(length / 2, aligned.distances[1], 5.0)
    }
}
