package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.DashboardNavigationPhase
import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.ThemeDataRequirement
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * NAVIGATION wins over NAVIGATION_STEPS when both are required; null when neither is.
 */
fun dashboardRoutePlanningMode(requirements: Set<ThemeDataRequirement>): DashboardRoutePlanningMode? = when {
  ThemeDataRequirement.NAVIGATION in requirements -> DashboardRoutePlanningMode.LIVE
  ThemeDataRequirement.NAVIGATION_STEPS in requirements -> DashboardRoutePlanningMode.STEPS_ONLY
  else -> null
}

fun dashboardRouteCanPlan(
  mode: DashboardRoutePlanningMode?,
  serverReady: Boolean,
  phase: DashboardNavigationPhase?,
  accurateGps: Boolean
): Boolean = serverReady && when (mode) {
  DashboardRoutePlanningMode.STEPS_ONLY -> true
  // Live planning needs both the FOLLOWING phase and accurate GPS; steps-only ignores both.
  DashboardRoutePlanningMode.LIVE -> phase == DashboardNavigationPhase.FOLLOWING && accurateGps
  null -> false
}

fun isDomesticPhoneDrivingRoute(route: DrivingRouteCandidate): Boolean =
  (route.provider.equals("baidu", ignoreCase = true) || route.provider.equals("amap", ignoreCase = true)) &&
    route.hasValidGcj02Geometry()

internal fun DrivingRouteCandidate.hasValidGcj02Geometry(): Boolean =
  coordinateSystem == CoordinateSystem.GCJ02 &&
    points.size >= 2 &&
    points.all { point -> point.isValid && point.system == CoordinateSystem.GCJ02 } &&
    points.any { point -> point.latitude != points.first().latitude || point.longitude != points.first().longitude }

/**
 * Routes with a start backtrack or a non-finite rank are never chosen; null when none remain.
 */
internal fun List<EvaluatedRoute>.bestEndpointRoute(): EvaluatedRoute? =
  filter { item -> item.match.startBacktrack == null && item.match.rank.isFinite() }
    .minByOrNull { item -> item.match.rank }

// Start from the lowest-ranked route, then move on to any route whose prefix lies more than 50 m
// past the current selection, or within 50 m of it with a lower rank
internal fun refinementRoute(evaluated: List<EvaluatedRoute>): EvaluatedRoute? {
  // Fallback when no item passes the test below; null only for an empty list.
  var selected = evaluated.minByOrNull { it.match.rank }
  var selectedPrefix = 0.0
  // Infinite rank lets the first item with a positive prefix within 50 m be taken.
  var selectedRank = Double.POSITIVE_INFINITY
  evaluated.forEach { item ->
    if (item.prefix > selectedPrefix + 50 ||
      (item.prefix > 0 && abs(item.prefix - selectedPrefix) <= 50 && item.match.rank < selectedRank)
    ) {
      selectedPrefix = item.prefix
      selectedRank = item.match.rank
      selected = item
    }
  }
  return selected
}

internal fun bestEffortRoute(evaluated: List<EvaluatedRoute>) = evaluated
    .filter {
      // Same as bestEndpointRoute, but the route end must also lie within 100 m.
      it.match.startBacktrack == null &&
        it.match.endDistance.isFinite() &&
        it.match.endDistance <= 100 &&
        it.match.rank.isFinite()
    }
    .minByOrNull { it.match.rank }

internal fun sdkSegmentPlan(points: List<MapCoordinate>, desiredMeters: Double): SegmentPlan? {
  if (points.size < 2) return null
  val line = RouteLine(points)
  val total = line.total
  if (total < 50) return null
  // Short routes, or a target within 300 m of the end, keep every point.
  val appendFullRoute = total <= 1_500 || desiredMeters >= total - 300
  // 默认截到路由终点
  var end = points.lastIndex
  if (!appendFullRoute) {
    // 评分最佳转弯点：距 desiredMeters 回退不超过 500m，转角越小、距离越近越好
    var bestScore = Double.POSITIVE_INFINITY
    for (index in 1 until points.lastIndex) {
      val distance = line.lengths[index]
      // A cut point must be 500 m or more from the start, 350 m or more before the end, and at
      // most 500 m short of the target.
      if (distance < 500 || total - distance < 350 || distance > desiredMeters || desiredMeters - distance > 500) continue
      val a = points[index - 1]
      val b = points[index]
      val c = points[index + 1]
      // Scales longitude by cos(latitude) so headings come out roughly true at this latitude.
      val k = cos(b.latitude * PI / 180)
      val inbound = atan2(b.latitude - a.latitude, (b.longitude - a.longitude) * k)
      val delta = atan2(c.latitude - b.latitude, (c.longitude - b.longitude) * k) - inbound
      val turn = abs(atan2(sin(delta), cos(delta)))
      // 100 m short with a 90° turn scores 100 + 1.571 × 250 ≈ 493; straight and 300 m short
      // scores 300 and wins.
      val score = abs(distance - desiredMeters) + turn * 250
      if (score < bestScore) {
        bestScore = score
        end = index
      }
    }
    // 未找到转弯点时窗口放宽到 2000m，取最后一个符合条件的点
    if (end == points.lastIndex) {
      for (index in 1 until points.lastIndex) {
        val distance = line.lengths[index]
        if (distance >= 500 && total - distance >= 350 && distance <= desiredMeters && desiredMeters - distance <= 2_000) {
          end = index
        }
      }
    }
    if (end == points.lastIndex) return null
  }
  // The cut includes the end point; the last value is its distance along the line.
  return SegmentPlan(points.take(end + 1), appendFullRoute, line.lengths[end])
}
