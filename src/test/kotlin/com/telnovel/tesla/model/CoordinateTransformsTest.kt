/*
 * Checks conversions between WGS84, GCJ02 and BD09. A point in China is shifted and comes back
 * within 1e-6 degrees, and BD09 agrees with a direct GCJ02 conversion. A point tagged with another
 * country code only changes its system, and an out-of-range coordinate is refused even when no
 * conversion is needed.
 */
package com.telnovel.tesla.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CoordinateTransformsTest {
    private val beijing = MapCoordinate(39.9042, 116.4074, CoordinateSystem.WGS84)

    @Test
    fun wgs84PointInChinaIsOffsetAndComesBack() {
        val gcj = CoordinateTransforms.convert(beijing, CoordinateSystem.GCJ02)
        assertEquals(CoordinateSystem.GCJ02, gcj.system)
        // Near this point the shift is 0.001 to 0.002 degrees north and 0.005 to 0.007 degrees
        // east.
        assertTrue(gcj.latitude - beijing.latitude in 0.001..0.002)
        assertTrue(gcj.longitude - beijing.longitude in 0.005..0.007)
        val back = CoordinateTransforms.convert(gcj, CoordinateSystem.WGS84)
        assertEquals(beijing.latitude, back.latitude, 1e-6)
        assertEquals(beijing.longitude, back.longitude, 1e-6)
    }

    @Test
    fun bd09ChainsThroughGcj02() {
        val bd = CoordinateTransforms.convert(beijing, CoordinateSystem.BD09)
        val gcj = CoordinateTransforms.convert(beijing, CoordinateSystem.GCJ02)
        // Converting the BD09 result back to GCJ02 matches the direct WGS84 to GCJ02 result within
        // 1e-5.
        assertEquals(gcj.latitude, CoordinateTransforms.convert(bd, CoordinateSystem.GCJ02).latitude, 1e-5)
        assertEquals(gcj.longitude, CoordinateTransforms.convert(bd, CoordinateSystem.GCJ02).longitude, 1e-5)
    }

    @Test
    fun outsideChinaOnlyTheSystemChanges() {
        val paris = MapCoordinate(48.8566, 2.3522, CoordinateSystem.WGS84, countryCode = "FR")
        // With countryCode FR the numbers are kept and only the system changes; converting to the
        // same system returns the very same instance.
        assertEquals(paris.copy(system = CoordinateSystem.GCJ02), CoordinateTransforms.convert(paris, CoordinateSystem.GCJ02))
        assertSame(paris, CoordinateTransforms.convert(paris, CoordinateSystem.WGS84))
    }

    @Test(expected = IllegalArgumentException::class)
    fun invalidCoordinateIsRefusedEvenWithoutConversion() {
        val outOfRange = MapCoordinate(91.0, 0.0, CoordinateSystem.WGS84)
        // A latitude above 90 or a NaN latitude makes isValid false.
        assertFalse(outOfRange.isValid)
        assertFalse(MapCoordinate(Double.NaN, 0.0, CoordinateSystem.WGS84).isValid)
        // A same-system conversion still validates and throws IllegalArgumentException, which the
        // annotation expects.
        CoordinateTransforms.convert(outOfRange, CoordinateSystem.WGS84)
    }
}
