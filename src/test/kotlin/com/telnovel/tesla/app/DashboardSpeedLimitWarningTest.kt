/*
 * Checks the dashboard's speed-limit helpers with fixed inputs: the sign shows only for a valid
 * limit in range, breathing grows from none at the limit to LOW just above it and HIGH at one and
 * a half times it, a NaN speed gives none, and speed text rounds 12.5 up and clamps negatives to
 * "0".
 */
package com.telnovel.tesla.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DashboardSpeedLimitWarningTest {
    @Test
    fun signShowsForValidLimitsAndBreathesHarderPastOneAndAHalfTimesTheLimit() {
        assertTrue(dashboardSpeedLimitWarningVisible(60, valid = true))
        assertFalse(dashboardSpeedLimitWarningVisible(60, valid = false))
        assertFalse(dashboardSpeedLimitWarningVisible(301, valid = true))
        assertEquals(DashboardSpeedLimitBreathingMode.NONE, dashboardSpeedLimitBreathingMode(60.0, 60))
        assertEquals(DashboardSpeedLimitBreathingMode.LOW, dashboardSpeedLimitBreathingMode(61.0, 60))
        // 90 is exactly 1.5 × 60, and it already counts as HIGH.
        assertEquals(DashboardSpeedLimitBreathingMode.HIGH, dashboardSpeedLimitBreathingMode(90.0, 60))
        assertEquals(DashboardSpeedLimitBreathingMode.NONE, dashboardSpeedLimitBreathingMode(Double.NaN, 60))
        assertEquals("13", dashboardSpeedText(12.5))
        assertEquals("0", dashboardSpeedText(-4.0))
    }
}
