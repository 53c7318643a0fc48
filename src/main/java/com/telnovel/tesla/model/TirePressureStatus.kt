/*
 * Holds one snapshot of per-wheel tire pressure in bar, the recommended front and rear values,
 * per-wheel soft and hard warning flags, and an optional timestamp.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class TirePressureStatus(
    val frontLeftPressureBar: Double?,
    val frontRightPressureBar: Double?,
    val rearLeftPressureBar: Double?,
    val rearRightPressureBar: Double?,
    val recommendedFrontPressureBar: Double?,
    val recommendedRearPressureBar: Double?,
    val frontLeftSoftWarning: Boolean,
    val frontRightSoftWarning: Boolean,
    val rearLeftSoftWarning: Boolean,
    val rearRightSoftWarning: Boolean,
    val frontLeftHardWarning: Boolean,
    val frontRightHardWarning: Boolean,
    val rearLeftHardWarning: Boolean,
    val rearRightHardWarning: Boolean,
    val updatedAt: Instant?
) {
    /**
     * True if any of the four wheel readings is non-null; recommended values and warning flags are
     * ignored, so all-null readings give false.
     */
    val hasUsablePressure: Boolean
        get() = listOf(
            frontLeftPressureBar,
            frontRightPressureBar,
            rearLeftPressureBar,
            rearRightPressureBar
        ).any { it != null }
}
