/*
 * Pure angle math for a direction arrow: the bearing is made relative to the magnetic heading
 * corrected by declination, alignment uses hysteresis, and small offsets are eased. Results wrap
 * through finderSignedAngle into [-180, 180).
 */
package com.telnovel.tesla.app

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow

internal fun finderRelativeDirection(
    bearingDegrees: Double,
    magneticHeadingDegrees: Double,
    declinationDegrees: Double,
): Double = finderSignedAngle(
    bearingDegrees - magneticHeadingDegrees - declinationDegrees,
)

internal fun finderDirectionAligned(
    wasAligned: Boolean,
    relativeDegrees: Double,
): Boolean {
    if (!relativeDegrees.isFinite()) return false
    // Hysteresis means reaching alignment needs 6° or less, but once aligned it holds until 12°,
    // so 9° keeps whichever state came before.
    return if (wasAligned) abs(relativeDegrees) < 12.0 else abs(relativeDegrees) <= 6.0
}

internal fun finderArrowTarget(
    relativeDegrees: Double,
    aligned: Boolean,
): Double {
    if (aligned) return 0.0
    val signed = finderSignedAngle(relativeDegrees)
    val magnitude = abs(signed)
    if (magnitude >= 18.0) return signed
    // Below 18° the angle is shrunk; 9° gives ratio 0.5^1.6≈0.33 and 9×(0.18+0.27)≈4.05°, while
    // the factor reaches 1 at 18° so there is no jump.
    val ratio = (magnitude / 18.0).pow(1.6)
    return signed * (0.18 + ratio * 0.82)
}

/**
 * Adds only the shortest wrapped step, so from 350 toward -170 it returns 190 rather than turning
 * the long way.
 */
internal fun finderNextRotation(
    currentDegrees: Double,
    targetDegrees: Double,
): Double = currentDegrees + finderSignedAngle(targetDegrees - currentDegrees)

internal fun finderSmoothedHeading(
    currentDegrees: Double,
    incomingDegrees: Double,
    elapsedNanoseconds: Long,
): Double {
    if (!incomingDegrees.isFinite()) return currentDegrees
    if (elapsedNanoseconds <= 0L) return currentDegrees
    val elapsedSeconds = minOf(elapsedNanoseconds, 1_000_000_000L) / 1_000_000_000.0
    val time = 0.15
    // Exponential smoothing with a 0.15 s time constant and elapsed time capped at 1 s, so after
    // 150 ms the heading moves about 63% of the way.
    val factor = 1.0 - exp(-elapsedSeconds / time)
    val delta = finderSignedAngle(incomingDegrees - currentDegrees)
    return finderSignedAngle(currentDegrees + delta * factor)
}

internal fun finderHeadingChanged(
    currentDegrees: Double,
    incomingDegrees: Double,
): Boolean =
    abs(
        finderSignedAngle(incomingDegrees - currentDegrees),
    ) >= 1.0

internal fun finderSignedAngle(degrees: Double): Double =
    ((degrees + 180.0) % 360.0 + 360.0) % 360.0 - 180.0

internal fun finderUseCompassFallback(
    rotationReliable: Boolean,
    rotationAgeNanoseconds: Long,
): Boolean = !rotationReliable ||
    rotationAgeNanoseconds < 0L ||
    rotationAgeNanoseconds > 1_000_000_000L
