/*
 * Turns a route polyline and its per-segment traffic conditions into a denser polyline with one
 * palette index per segment. Cumulative distances give a style for each segment. Wherever the
 * style changes, except next to the traveled style, a short blend zone adds nine extra sample
 * distances. The merged distances are turned into interpolated points. Each new sub-segment then
 * takes its color from its midpoint: a solid style index, or a blended index inside a zone.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.RouteTrafficGeometry
import com.telnovel.tesla.ui.theme.MaodouColors

internal const val BaiduRouteGradientColorCount = 5
internal const val BaiduRouteGradientSteps = 8
internal const val BaiduRouteGradientHalfLengthMeters = 15.0

/**
 * The palette holds the 5 solid colors first, then 8 blends for each ordered pair of colors,
 * giving 5 + 5*5*8 = 205 entries.
 */
internal val baiduRouteGradientPalette: List<Int> by lazy {
    val endpoints = listOf(
        MaodouColors.mapNavigationRoute,
        MaodouColors.mapNavigationSlowTraffic,
        MaodouColors.mapNavigationCongestedTraffic,
        MaodouColors.mapNavigationSevereTraffic,
        MaodouColors.mapNavigationTraveledRoute,
    )
    buildList {
        addAll(endpoints.map(Color::toArgb))
        for (first in endpoints) for (second in endpoints) {
            repeat(BaiduRouteGradientSteps) { step ->
                val progress = (step + .5f) / BaiduRouteGradientSteps
                add(
                    Color(
                        red = first.red + (second.red - first.red) * progress,
                        green = first.green + (second.green - first.green) * progress,
                        blue = first.blue + (second.blue - first.blue) * progress,
                        alpha = first.alpha + (second.alpha - first.alpha) * progress,
                    ).toArgb(),
                )
            }
        }
    }
}

/**
 * For example, from 0, to 2 and step 3 gives 5 + (0*5 + 2)*8 + 3 = 24.
 */
internal fun baiduRouteGradientIndex(from: Int, to: Int, step: Int): Int =
    BaiduRouteGradientColorCount + (from * BaiduRouteGradientColorCount + to) *
        BaiduRouteGradientSteps + step

/**
 * Conditions 2, 3 and 4 map to styles 1, 2 and 3, and 5 maps to 4. Any other value, including 0
 * and 1, maps to style 0.
 */
internal fun baiduRouteGradientStyle(condition: Int): Int =
    when (condition) {
        5 -> 4
        in 2..4 -> condition - 1
        else -> 0
    }

internal fun baiduRouteGradientGeometry(
    points: List<MapCoordinate>,
    conditions: List<Int>,
): BaiduRouteGradientGeometry? {
    // The route needs at least two valid points, all in the coordinate system of the first point.
    if (
        points.size < 2 ||
        points.any { !it.isValid || it.system != points.first().system }
    ) return null
    val distances = mutableListOf(0.0)
    val styles = mutableListOf<Int>()
    var total = 0.0
    for (index in 1 until points.size) {
        total += RouteTrafficGeometry.distance(points[index - 1], points[index])
        distances += total
        // A segment with no condition entry defaults to condition 0, which gives style 0.
        styles += baiduRouteGradientStyle(conditions.getOrElse(index - 1) { 0 })
    }
    // A route with zero length or a non-finite length gets no gradient.
    if (!total.isFinite() || total <= 0.0) return null

    // A divider is the vertex index where one segment's style differs from the next. Vertices at
    // distance 0 or at the full length are excluded.
    val dividers = (1 until styles.size).filter {
        styles[it - 1] != styles[it] &&
            distances[it] > 0.0 &&
            distances[it] < total
    }
    val boundaries = mutableListOf<RouteGradientBoundary>()
    // The list starts from the original vertex distances, so every vertex is kept in the output.
    val overlays = distances.toMutableList()
    for (divider in dividers.indices) {
        // No blending next to the traveled-route style.
        if (styles[dividers[divider] - 1] == 4 || styles[dividers[divider]] == 4) continue
        val distance = distances[dividers[divider]]
        val previous = if (divider > 0) distances[dividers[divider - 1]] else 0.0
        val next = if (divider + 1 < dividers.size) {
            distances[dividers[divider + 1]]
        } else total
        // The radius is capped at 15 m and at 40% of the gap to each neighbouring divider or route
        // end. For example, a divider at 100 with neighbours at 80 and 300 gives min(15, 8, 80) =
        // 8.
        val radius = minOf(
            BaiduRouteGradientHalfLengthMeters,
            (distance - previous) * .4,
            (next - distance) * .4,
        )
        if (radius <= .01) continue
        boundaries += RouteGradientBoundary(
            center = distance,
            radius = radius,
            from = styles[dividers[divider] - 1],
            to = styles[dividers[divider]],
        )
        // Adds 9 evenly spaced distances across the zone. A radius of 8 around 100 gives 92, 94,
        // and so on up to 108.
        repeat(BaiduRouteGradientSteps + 1) { step ->
            overlays += distance - radius + radius * 2 * step / BaiduRouteGradientSteps
        }
    }
    overlays.sort()

    // After sorting, any distance within 0.01 m of the previous kept one is dropped.
    val unique = buildList<Double> {
        overlays.forEach { distance ->
            if (isEmpty() || distance - last() > .01) add(distance)
        }
    }
    if (unique.size < 2) return null

    val gradientPoints = mutableListOf<MapCoordinate>()
    val colors = mutableListOf<Int>()
    var overlaySegment = 0
    // Advances to the segment holding the target and skips zero-length segments, but never past
    // the last segment, so a target at the full length gives fraction 1.
    unique.forEach { target ->
        while (overlaySegment + 2 < distances.size &&
            distances[overlaySegment + 1] < target - .01
        ) overlaySegment++
        while (overlaySegment + 2 < distances.size &&
            distances[overlaySegment + 1] <= distances[overlaySegment]
        ) overlaySegment++
        val start = distances[overlaySegment]
        val end = distances[overlaySegment + 1]
        val fraction = if (end > start) {
            ((target - start) / (end - start)).coerceIn(0.0, 1.0)
        } else 0.0
        gradientPoints += RouteTrafficGeometry.interpolate(
            points[overlaySegment],
            points[overlaySegment + 1],
            fraction,
        )
    }
    var colorSegment = 0
    var boundary = 0
    // Each color covers the stretch between two adjacent unique distances, so there is one fewer
    // color than points.
    for (index in 1 until unique.size) {
        val center = (unique[index - 1] + unique[index]) * .5
        while (colorSegment + 1 < styles.size &&
            distances[colorSegment + 1] < center
        ) colorSegment++
        var colorIndex = styles[colorSegment]
        // The boundaries follow the ascending divider order, so any zone that ends before this
        // midpoint is skipped for good.
        while (boundary < boundaries.size &&
            center > boundaries[boundary].center + boundaries[boundary].radius
        ) boundary++
        if (boundary < boundaries.size) {
            val value = boundaries[boundary]
            val min = value.center - value.radius
            val max = value.center + value.radius
            if (center >= min && center <= max) {
                // The step is the midpoint's position across the zone, scaled to 0..8 and clamped
                // to 7. With radius 8 around 100, a midpoint of 101 gives 9/16*8 = 4.5, which
                // floors to step 4.
                val step = kotlin.math.floor(
                    (center - value.center + value.radius) / (value.radius * 2.0) * BaiduRouteGradientSteps,
                ).toInt().coerceAtMost(BaiduRouteGradientSteps - 1)
                colorIndex = baiduRouteGradientIndex(value.from, value.to, step)
            }
        }
        colors += colorIndex
    }
    return BaiduRouteGradientGeometry(gradientPoints.toList(), colors.toList())
}
