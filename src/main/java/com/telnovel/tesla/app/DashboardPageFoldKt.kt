/*
 * Turns a paging phase into a fold frame. The page rotates up to 81 degrees, fades by the square
 * of the cosine, and shifts vertically by how much its perspective-projected half height shrinks.
 * LocalDashboardMapFold defaults to DISABLED.
 */
@file:JvmName("DashboardPageFoldKt")

package com.telnovel.tesla.app

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import kotlin.math.cos
import kotlin.math.sin

private const val AndroidCameraPixelsPerUnit = 72f

internal val LocalDashboardMapFold: ProvidableCompositionLocal<DashboardMapFold> =
    compositionLocalOf { DashboardMapFold.DISABLED }

fun dashboardPageFold(phase: Float, width: Float, height: Float): DashboardPageFold {
    // A non-finite phase, a phase within 0.0001 of zero, or a non-positive size gives Rest.
    if (!phase.isFinite() || kotlin.math.abs(phase) <= .0001f || width <= 0f || height <= 0f) {
        return DashboardPageFold.Rest
    }
    val progress = phase.coerceIn(-1f, 1f)
    val rotation = 81f * progress
    val radians = Math.toRadians(rotation.toDouble())
    val cosine = cos(radians)
    val halfHeight = height * .5
    val distance = maxOf(width, height) * 2.5f
    // For example, phase 1 with width 500 and height 1000 gives distance 2500 and rotation 81°.
    // That makes 500 − 500·0.156/1.198 ≈ 434.7, negated to about −434.7, with alpha ≈ 0.024.
    val translation = -Math.copySign(
        halfHeight - halfHeight * cosine /
            (1.0 + kotlin.math.abs(sin(radians)) * halfHeight / distance),
        progress.toDouble(),
    )
    return DashboardPageFold(
        rotationDegrees = rotation,
        perspectiveDistancePixels = distance,
        translationY = translation.toFloat(),
        alpha = (cosine * cosine).toFloat(),
    )
}
