package com.telnovel.tesla.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NavigationSnapshotsTest {
    private fun maneuver(type: String, iconName: String?, iconFile: String? = null) =
        ManeuverSnapshot(type, 120.0, "左转进入长安街", "长安街", 3, iconName, "baidu_live", iconFile)

    @Test
    fun maneuverArtworkPrefersTheHudIconOverTheIconFile() {
        val artwork = maneuver("turn_left", "nsdk_drawable_rg_ic_turn_left.png", "/tmp/icon.png").artwork!!
        assertEquals("hud_turn_left", artwork.assetName)
        assertNull(artwork.filePath)
        assertEquals("navigation_maneuver_turn_left", artwork.fallbackAssetName)
        val unknownIcon = maneuver("turn_left", "something_else", " /tmp/icon.png ").artwork!!
        assertNull(unknownIcon.assetName)
        assertEquals("/tmp/icon.png", unknownIcon.filePath)
        assertNull(maneuver("unknown", "turn_left").artwork)
    }

    @Test
    fun vehicleLocationNavigatesToTheCorrectedCoordinate() {
        val raw = MapCoordinate(39.9042, 116.4074, CoordinateSystem.WGS84)
        val corrected = MapCoordinate(39.9056, 116.4136, CoordinateSystem.GCJ02)
        fun location(gcj: MapCoordinate?) =
            VehicleLocationSnapshot("VIN", null, raw, gcj, null, null, null, "tesla", false, false, null)
        assertEquals(corrected, location(corrected).navigationCoordinate)
        assertEquals(raw, location(null).navigationCoordinate)
    }
}
